package com.fennedor.MotionDetectorPlus;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.Arrays;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's part under Robolectric: starts the launcher activity, gives the shadow camera a
 * phone's sizes, creates the preview surface and delivers preview frames.
 */
public class Uredjaj
{
    public static final int SIRINA = 320;
    public static final int VISINA = 240;

    public static final String VELICINE = "2592x1944,2048x1536,1600x1200,1280x960,640x480";

    public static ActivityController<GlavniActivity> pokreni()
    {
        return pokreni(VELICINE);
    }

    /** The launcher activity on a camera with these picture sizes. */
    public static ActivityController<GlavniActivity> pokreni(String velicineSlika)
    {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.fennedor.MotionDetectorPlus");
        ActivityController<GlavniActivity> c = Robolectric.buildActivity(GlavniActivity.class, launcher).setup();
        povezi(c.get(), velicineSlika);
        return c;
    }

    /** The camera as a phone has it, then the surface callbacks that bind it. */
    public static void povezi(GlavniActivity a, String velicineSlika)
    {
        Camera camera = kamera();
        Camera.Parameters p = camera.getParameters();
        p.set("picture-size-values", velicineSlika);
        p.set("preview-size-values", "1280x720,640x480,320x240,176x144");
        p.set("focus-mode-values", "auto,continuous-picture");
        camera.setParameters(p);
        SurfaceView preview = (SurfaceView) a.findViewById(R.id.preview);
        SurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback c : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
        {
            c.surfaceCreated(holder);
            c.surfaceChanged(holder, PixelFormat.OPAQUE, preview.getWidth(), preview.getHeight());
        }
    }

    /** The app's statics as a new process has them, for tests that share one. */
    public static void ocisti()
    {
        ReflectionHelpers.setStaticField(Detektovanje.class, "mPrevious", null);
        ReflectionHelpers.setStaticField(GlavniActivity.class, "mReferenceTime", 0L);
        GlavniActivity.activate = -1;
    }

    public static Camera kamera()
    {
        return ReflectionHelpers.getStaticField(GlavniActivity.class, "camera");
    }

    /** Delivers a preview frame and waits until its detection has shown on the screen. */
    public static void kadar(byte[] nv21) throws InterruptedException
    {
        shadowOf(kamera()).invokePreviewCallback(nv21);
        for (Thread t : Thread.getAllStackTraces().keySet())
        {
            if (t.getClass().getName().endsWith("DetectionThread"))
                t.join();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An NV21 frame, black but for its first rows, which are white. */
    public static byte[] slika(int belihRedova)
    {
        byte[] nv21 = new byte[SIRINA * VISINA * 3 / 2];
        Arrays.fill(nv21, 0, SIRINA * VISINA, (byte) 16);
        Arrays.fill(nv21, 0, SIRINA * belihRedova, (byte) 235);
        Arrays.fill(nv21, SIRINA * VISINA, nv21.length, (byte) 128);
        return nv21;
    }
}
