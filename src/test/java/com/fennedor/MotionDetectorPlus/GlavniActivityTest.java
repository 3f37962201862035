/*
 * Drives GlavniActivity end to end under Robolectric. Each test resets the app's statics and
 * stores settings in the one-key preference files the app reads. It then launches the activity on
 * the shadow camera through Uredjaj and feeds NV21 frames whose share of white rows sets the
 * changed percentage. Results are read back from the static views, the shadow camera, the content
 * resolver's inserts, external storage, toasts and the shadow SMS manager.
 */
package com.fennedor.MotionDetectorPlus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.WindowManager;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.Permission;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GlavniActivityTest
{
    /**
     * Statics such as the reference frame and activate survive between tests in one process, so
     * they are reset before each test.
     */
    @Before
    public void ocisti()
    {
        Uredjaj.ocisti();
    }

    /**
     * Writes to a preference file named after the key, under that same key. The value's type picks
     * the putter, so a setting read as a long must be passed as a Long, and any other type writes
     * nothing.
     */
    static void sacuvaj(String kljuc, Object vrednost)
    {
        android.content.SharedPreferences.Editor e = RuntimeEnvironment.getApplication().getSharedPreferences(kljuc, Context.MODE_PRIVATE).edit();
        if (vrednost instanceof Integer) e.putInt(kljuc, (Integer) vrednost);
        if (vrednost instanceof Long) e.putLong(kljuc, (Long) vrednost);
        if (vrednost instanceof Boolean) e.putBoolean(kljuc, (Boolean) vrednost);
        if (vrednost instanceof String) e.putString(kljuc, (String) vrednost);
        e.commit();
    }

    /**
     * The indicator's expected tint, for comparing with the view's color filter.
     */
    static PorterDuffColorFilter filter(int a, int r, int g, int b)
    {
        return new PorterDuffColorFilter(Color.argb(a, r, g, b), PorterDuff.Mode.SRC_ATOP);
    }

    /** Start, then a frame and a different one: one detection. */
    static void pokreniIDetektuj() throws Exception
    {
        Uredjaj.pokreni();
        GlavniActivity.start.performClick();
        // All black, then the top 120 of 240 rows white: 120 * 320 of 76800 pixels, 50 %, differ.
        Uredjaj.kadar(Uredjaj.slika(0));
        Uredjaj.kadar(Uredjaj.slika(120));
    }

    static int slikaUGaleriji()
    {
        // Each insert into the resolver is one picture added to the gallery.
        return shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements().size();
    }

    @Test
    public void otvaraSeSaKamerom()
    {
        GlavniActivity a = Uredjaj.pokreni().get();
        assertFalse(GlavniActivity.sens.isEnabled());
        assertEquals("Start", GlavniActivity.startStop.getText().toString());
        Camera camera = Uredjaj.kamera();
        Camera.Parameters p = camera.getParameters();
        // With nothing stored and five sizes, the fourth, 1280x960, is chosen.
        assertEquals(1280, p.getPictureSize().width);
        // The preview takes 320x240 from the preview sizes Uredjaj gives the camera.
        assertEquals(Uredjaj.SIRINA, p.getPreviewSize().width);
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, p.getFocusMode());
        assertTrue(shadowOf(camera).isPreviewing());
        assertTrue(a.findViewById(R.id.adView).isShown());
        // With nothing stored and fewer than four sizes, the last one
        Uredjaj.pokreni("1600x1200,1280x960,640x480");
        assertEquals(640, Uredjaj.kamera().getParameters().getPictureSize().width);
    }

    @Test
    public void procenatIIndikatorPrateSvakiKadar() throws Exception
    {
        sacuvaj("seek", 25);
        Uredjaj.pokreni();
        // Start is never clicked here, yet the label and indicator still follow every frame.
        Uredjaj.kadar(Uredjaj.slika(0));
        Uredjaj.kadar(Uredjaj.slika(60));
        // 60 of 240 rows changed gives 25 %; with seek at 25, this equal value already gets the
        // alert tint.
        assertEquals("25 %", GlavniActivity.perc.getText().toString());
        assertEquals(filter(250, 200, 50, 120), GlavniActivity.procenat.getColorFilter());
        // Against the previous frame, rows 12 to 59 turn black: 48 of 240 rows, 20 %, below 25, so
        // the tint goes transparent.
        Uredjaj.kadar(Uredjaj.slika(12));
        assertEquals("20 %", GlavniActivity.perc.getText().toString());
        assertEquals(filter(0, 0, 0, 120), GlavniActivity.procenat.getColorFilter());
    }

    @Test
    public void startICitaPodesavanjaStopZaustavlja()
    {
        GlavniActivity a = Uredjaj.pokreni().get();
        // Stored after the launch, so sensLevel reading 30 shows the settings are read on Start.
        sacuvaj("seek", 30);
        GlavniActivity.start.performClick();
        assertEquals("Stop", GlavniActivity.startStop.getText().toString());
        assertEquals(filter(50, 200, 50, 60), GlavniActivity.start.getColorFilter());
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(30, GlavniActivity.sensLevel);
        GlavniActivity.start.performClick();
        assertEquals("Start", GlavniActivity.startStop.getText().toString());
        // A second click stops capture and restores the label.
        assertFalse(a.startCaptureMotion);
    }

    @Test
    public void pokretSnimaUGalerijuBezSmsaNaNovojInstalaciji() throws Exception
    {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Whatever the app writes to the first gallery item's URI lands in this stream.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), jpeg);
        pokreniIDetektuj();
        // The picture is the frame with the motion: its top rows are white
        assertTrue((ImageIO.read(new ByteArrayInputStream(jpeg.toByteArray())).getRGB(0, 0) & 0xFF) > 200);
        // Going back to black is another 50 % change: a second picture is saved, while the toast
        // count stays at one.
        Uredjaj.kadar(Uredjaj.slika(0));
        assertEquals("motion has been detected!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(2, slikaUGaleriji());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements().get(0).getUri());
        // No SMS is sent when the sms setting was never stored.
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
    }

    @Test
    public void saSdOpcijomKadroviIduUJpegDatoteke() throws Exception
    {
        sacuvaj("SD", true);
        pokreniIDetektuj();
        // SavePhotoTask runs on AsyncTask's serial executor: a task queued after it ends after it
        CountDownLatch posle = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(posle::countDown);
        assertTrue(posle.await(10, TimeUnit.SECONDS));
        // Two non-empty JPEG files are expected in external storage, and no gallery insert.
        File[] slike = Environment.getExternalStorageDirectory().listFiles((d, ime) -> ime.endsWith(".jpg"));
        assertEquals(2, slike.length);
        assertTrue(slike[0].length() > 0 && slike[1].length() > 0);
        assertEquals(0, slikaUGaleriji());
    }

    @Test
    public void smsJednomPoStartu() throws Exception
    {
        sacuvaj("sms", true);
        sacuvaj("smsBroj", "0641234567");
        pokreniIDetektuj();
        assertEquals("0641234567", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        // Cleared so the next assertion sees only what the next motion frame sends.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        Uredjaj.kadar(Uredjaj.slika(0));
        // A second motion frame within the same Start sends no SMS.
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
    }

    @Test
    public void smsBezBrojaNeSprecavaSliku() throws Exception
    {
        sacuvaj("sms", true);
        pokreniIDetektuj();
        // SMS turned on with no number stored still lets the picture be saved.
        assertEquals(1, slikaUGaleriji());
    }

    @Test
    public void pauzaOslobadjaKameruNastavakJeOtvara()
    {
        ActivityController<GlavniActivity> c = Uredjaj.pokreni();
        GlavniActivity.start.performClick();
        Camera camera = Uredjaj.kamera();
        c.pause();
        // Pausing releases the camera and stops capture, so the label is back to Start.
        assertTrue(shadowOf(camera).isReleased());
        assertFalse(c.get().startCaptureMotion);
        assertEquals("Start", GlavniActivity.startStop.getText().toString());
        c.resume();
        // Resuming opens a new Camera rather than reusing the released one.
        assertNotSame(camera, Uredjaj.kamera());
        assertFalse(shadowOf(Uredjaj.kamera()).isReleased());
    }

    @Test
    public void nazadIspodNuleIdeNaPocetniEkranIIzlazi()
    {
        GlavniActivity a = Uredjaj.pokreni().get();
        // With activate at 1, the first Back press leaves the activity running and the second
        // leads to exit.
        GlavniActivity.activate = 1;
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(a.isFinishing());
        // System.exit would end the test JVM, so checkExit throws instead and carries the status;
        // checkPermission is empty so every other check passes.
        System.setSecurityManager(new SecurityManager()
        {
            public void checkPermission(Permission p)
            {
            }

            public void checkExit(int status)
            {
                throw new SecurityException("exit " + status);
            }
        });
        try
        {
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            fail("the app did not exit");
        }
        catch (SecurityException e)
        {
            assertEquals("exit 0", e.getMessage());
        }
        finally
        {
            // Removed even on failure so the manager does not stay for later tests.
            System.setSecurityManager(null);
        }
        // Before exiting, the app starts the home screen and finishes.
        assertTrue(shadowOf(a).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(a.isFinishing());
    }

    @Test
    public void brojSlikaSeIstrosi() throws Exception
    {
        sacuvaj("brSlika", 1);
        // brSlika 1 lets the first motion picture through and not the second.
        pokreniIDetektuj();
        Uredjaj.kadar(Uredjaj.slika(0));
        assertEquals(1, slikaUGaleriji());
    }

    @Test
    public void slikeNeBrzeOdPauze() throws Exception
    {
        sacuvaj("delay", 60000);
        // A 60000 ms delay between pictures blocks the second one within this test.
        pokreniIDetektuj();
        Uredjaj.kadar(Uredjaj.slika(0));
        assertEquals(1, slikaUGaleriji());
    }

    @Test
    public void nistaPreOdlozenogAktiviranja() throws Exception
    {
        // act is read as a long; a 60000 ms activation delay means these frames neither toast nor
        // save.
        sacuvaj("act", 60000L);
        pokreniIDetektuj();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(0, slikaUGaleriji());
    }

    @Test
    public void sacuvanaNulaZnaciPetSlikaI500ms()
    {
        // A stored zero for picture count and delay falls back to 5 pictures and 500 ms.
        sacuvaj("brSlika", 0);
        sacuvaj("delay", 0);
        GlavniActivity a = Uredjaj.pokreni().get();
        GlavniActivity.start.performClick();
        assertEquals(5, GlavniActivity.brojSlika);
        assertEquals(500, a.delay);
    }
}
