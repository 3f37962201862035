/*
 * Runs a camera motion detector. The surface callback sets up the camera and registers a preview
 * callback, and each preview frame starts a DetectionThread that decodes it, compares it with the
 * previous frame through the shared detector and colours the indicator button. Once capture is
 * armed with the start button and both the activation delay and the gap between captures have
 * passed, it lowers the remaining-capture count, can send one SMS and one email, and saves frames
 * to external storage or the media store. Settings come from several SharedPreferences files each
 * time capture starts. The processing flag lets only one frame at a time through detection.
 */
package com.fennedor.MotionDetectorPlus;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

public class GlavniActivity  extends ActionBarActivity
{
    private StartAppAd startAppAd = new StartAppAd(this);
    private GoogleApiClient client;
    /**
     * Shared by every DetectionThread; the frame it compares against lives in Detektovanje's
     * static fields, so recreating it in onCreate keeps that history.
     */
    private static Detektovanje detector = null;
    /**
     * Set by the start button and cleared by the second press or by onPause; DetectionThread
     * captures only while it is true.
     */
    boolean startCaptureMotion=false;
    public static TextView perc;

    public boolean sendMail=false;
    public String email;

    public static String brojTelefona;
    public static ImageButton start;
    static ImageButton procenat;
    static ImageButton settings;


    public static List<Camera.Size> velicine;
    /**
     * Remaining captures; read again from preferences each time capture starts.
     */
    public static int brojSlika = 5;



    private static SurfaceView preview = null;
    private static SurfaceHolder previewHolder = null;
    private static Camera camera = null;
    private static boolean inPreview = false;
    public static SeekBar sens;
    public static TextView startStop;
    /**
     * Time of the last capture, in milliseconds; delay is measured from it.
     */
    private static long mReferenceTime = 0;

    private boolean frontCamera=false;
    public boolean ispis=false;
    public static boolean sdCard = false;
    public static boolean sendSms = false;
    /**
     * Starts at -1 and rises by one per visit to the settings screen; onKeyDown lowers it on each
     * back press and exits once it drops below zero.
     */
    public static int activate=-1;

    /**
     * Minimum percentage of changed pixels; read by Detektovanje.isDifferent as well as by
     * DetectionThread.
     */
    public static int sensLevel = 1;
    /**
     * compareAndSet in DetectionThread lets one thread process while frames arriving meanwhile are
     * dropped.
     */
    private static volatile AtomicBoolean processing = new AtomicBoolean(
            false);

    private PowerManager mPowerManager;
    private PowerManager.WakeLock mWakeLock;
    long startTime;
    /**
     * Milliseconds that must pass between two captures.
     */
    int delay=0;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Window features have to be requested before setContentView, so this runs first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", true);
        // nextInt(2) yields 0 or 1, so the full-screen ad is loaded on about half the launches.
        int randomValue = new Random().nextInt(2);

        System.out.println("Radonm: " + randomValue);
        if(randomValue==1) {
            startAppAd.loadAd(new AdEventListener() {

                public void onReceiveAd(Ad ad) {
                    startAppAd.showAd();
                }

                public void onFailedToReceiveAd(Ad ad) {
                }
            });
        }


        setContentView(R.layout.home);
        detector=new Detektovanje();
        sens = (SeekBar)findViewById(R.id.seekBar2);
        sens.setMax(100);
        // Only written to: DetectionThread resets it to 0 when nothing is detected.
        sens.setEnabled(false);


        preview = (SurfaceView) findViewById(R.id.preview);

        previewHolder = preview.getHolder();
        previewHolder.addCallback(surfaceCallback);

        // Before Honeycomb a camera preview surface needs push buffers; later versions set this on
        // their own.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
        {
            previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        startStop = (TextView)findViewById(R.id.start);
        startStop.setText("Start");

        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        brojSlika = getSharedPreferences("brSlika", MODE_PRIVATE).getInt("brSlika",-1);



        procenat = (ImageButton)findViewById(R.id.procenat);

        procenat.setAlpha(120);

        settings=(ImageButton)findViewById(R.id.podesavanja);
        perc = (TextView)findViewById(R.id.textView3);
        settings.setAlpha(120);
        settings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Counted so that the back key returns from settings without exiting the app.
                activate++;
                Intent settings = new Intent(GlavniActivity.this, Podesavanja.class);
                startActivity(settings);
            }
        });


        sensLevel = getSharedPreferences("seek", MODE_PRIVATE).getInt("seek", 1);

        start = (ImageButton)findViewById(R.id.imageButton);
        start.setAlpha(130);



        start.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {


                // The first press arms capture and loads all settings; the next press only
                // disarms.
                if(startCaptureMotion==false)
                {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                        start.setColorFilter(Color.argb(50, 200, 50, 60));
                        ispis=false;
                        startCaptureMotion = true;
                        // Base time for timer(), which holds captures back until the activation
                        // delay has passed.
                        startTime = System.currentTimeMillis();

                        startStop.setText("Stop");


                        sensLevel = getSharedPreferences("seek", MODE_PRIVATE).getInt("seek", 1);


                        SharedPreferences prefs1 = getSharedPreferences("brSlika", MODE_PRIVATE);

                    // A stored 0 falls back to 5 captures; any other value, including -1 for a
                    // missing key, is used as is.
                    if(prefs1.getInt("brSlika", -1) !=0)
                        brojSlika = prefs1.getInt("brSlika", -1);
                    else
                        brojSlika=5;



                    SharedPreferences pref = getSharedPreferences("delay", MODE_PRIVATE);

                    // A stored 0 falls back to 500 ms; a missing key gives -1, which removes any
                    // wait between captures.
                    if(pref.getInt("delay", -1) !=0)
                        delay = pref.getInt("delay", -1);
                    else
                        delay=500;

                    sdCard = getSharedPreferences("SD", MODE_PRIVATE).getBoolean("SD", false);
                    sendSms = getSharedPreferences("sms", MODE_PRIVATE).getBoolean("sms", false);

                    frontCamera=getSharedPreferences("front_camera", MODE_PRIVATE).getBoolean("front_camera",false);


                    brojTelefona = getSharedPreferences("smsBroj", MODE_PRIVATE).getString("smsBroj","");

                    email=getSharedPreferences("mail", MODE_PRIVATE).getString("mail","");

                    sendMail = getSharedPreferences("email", MODE_PRIVATE).getBoolean("email", false);

                    }

                    else
                    {

                        // Stopping clears only the flag; the settings read on start keep their
                        // values until the next start.
                        startCaptureMotion=false;
                        startStop.setText("Start");
                        start.setColorFilter(Color.argb(0, 0, 0, 120));

                    }
           }});



        // Used by onStart and onStop to report this screen to app indexing.
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        startAppAd.onPause();
        // The callback is removed before the camera is released so no frame arrives for a released
        // camera.
        camera.setPreviewCallback(null);
        if (inPreview)
        {
            camera.stopPreview();

        }



        inPreview = false;
        // Releasing frees the camera for other apps; it stays null until onResume opens it again.
        camera.release();
        camera = null;
        startCaptureMotion=false;
        startStop.setText("Start");
        // Hiding the SurfaceView destroys its surface; onResume shows it again, which recreates
        // the surface and runs surfaceCallback for the newly opened camera.
        preview.setVisibility(View.INVISIBLE);

    }

    @Override
    public void onResume()
    {
        super.onResume();
        startAppAd.onResume();
        // Camera.open() with no argument opens the first back-facing camera.
        camera = Camera.open();

        preview.setVisibility(View.INVISIBLE);
        // Going from invisible to visible forces surfaceCreated and surfaceChanged, which attach
        // and configure the camera just opened.
        preview.setVisibility(View.VISIBLE);

    }

    private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback()
    {
        // Runs for each preview frame and starts a new thread per frame; the processing flag in
        // that thread decides whether the frame is actually examined.
        public void onPreviewFrame(byte[] data, Camera camera)
        {
            if(data != null)
            {
                // The frame carries no size, so the current preview size is read from the camera
                // to decode it.
                Camera.Parameters params = camera.getParameters();
                if(params.getPreviewSize() != null)
                {
                    Camera.Size size = camera.getParameters().getPreviewSize();
                        if(size != null)
                        {
                            DetectionThread thread = new DetectionThread(data, size.width, size.height);
                            thread.start();
                        }

                }
            }
        }
    };

    private final class DetectionThread extends Thread
    {
        private byte[] data;
        private int width;
        private int height;

        public DetectionThread(byte[] data, int width, int height)
        {
            this.data = data;
            this.width = width;
            this.height = height;
        }

        @Override
        public void run()
        {
            // Shows the last computed percentage before the guard, so the text refreshes even for
            // frames that are then dropped.
            proc();

            // Only the thread that turns the flag from false to true continues; others return and
            // their frame is discarded.
            if (!processing.compareAndSet( false, true))
                return;




            try
            {

                // Previous frame
                int[] pre = detector.getPrevious();

                // Current frame (with changes)

                // Decode Yuv data to integer array
                int[] img = Slika.decodeYUV420SPtoRGB(data, width, height);

                // Make a copy
                int[] org = null;
                    // The copy is made before detect, because isDifferent paints changed pixels
                    // red in img; org keeps the unmarked frame.
                    if(img != null)
                    {
                        org = img.clone();
                    }


                // detect returns false for the first frame, which it only stores; afterwards it
                // stores this frame for the next comparison.
                if(img != null && detector.detect(img, width, height))
                {


                    // The percentage from this comparison decides whether the indicator is lit.
                    if(  detector.getDif()>= sensLevel) {

                        detektovano();
                    }
                    else
                    {

                        nijeDetektovano();
                    }



                    // brojSlika counts the captures left and drops by one per capture. A value of -1
                    // from a missing preference keeps falling and never reaches 0.
                    if(startCaptureMotion==true && brojSlika!=0 && timer()==true) {


                        long now = System.currentTimeMillis();

                        // The toast is shown once per start, since ispis is reset only by the
                        // start button.
                        if (ispis==false) {
                            poruka();
                            ispis=true;
                        }


                        // With delay 500 and the last capture at 10,000 ms, the next capture
                        // happens once now exceeds 10,500.
                        if (now > mReferenceTime + delay) {


                            mReferenceTime = now;

                            Bitmap previous = null;

                            if (pre != null) {
                                // Frames are turned into bitmaps only when a capture is actually
                                // due.
                                previous = Slika.rgbToBitmap(pre, width, height);
                            }


                            Bitmap original = null;

                            if (org != null) {
                                original = Slika.rgbToBitmap(org, width, height);
                            }


                            // current stays null, and SavePhotoTask skips null bitmaps, so at most
                            // the previous and original frames are written.
                            Bitmap current = null;
                            brojSlika--;
                            // Gives this worker thread a Looper, which the Toast in posaljiEmail's
                            // error path needs off the UI thread; each DetectionThread is a fresh
                            // thread and reaches this point at most once.
                            Looper.prepare();

                            // SMS and email go out once per start: each flag is cleared after
                            // sending and read again only on the next start.
                            if(sendSms==true)
                            {
                               posaljiSms();
                                sendSms=false;
                            }

                            if(sendMail==true)
                            {
                              posaljiEmail();
                                sendMail=false;
                            }

                            // Either both frames go to external storage in the background, or only
                            // the unmarked frame is added to the media store.
                            if (sdCard == true) {
                                // Output to SD-card
                                new SavePhotoTask().execute(previous, original, current);
                            }
                            else
                            MediaStore.Images.Media.insertImage(getContentResolver(), original ,"slika" ,"slicica");


                        }
                    }
                }else {
                    // Also reached on the first frame, clearing the indicator and zeroing the seek
                    // bar.
                    nijeDetektovano();
                    sens.setProgress(0);

                }
            }
            catch (Exception e)
            {
                // Errors are only printed; the finally block still releases the flag so later
                // frames are processed.
                e.printStackTrace();
            }
            finally
            {
                processing.set(false);

            }
        }
    };

    public void posaljiEmail()
    {
        // ACTION_SEND with the message/rfc822 type makes the chooser offer mail apps, addressed to
        // the saved email.
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_EMAIL  , new String[]{email});
        i.putExtra(Intent.EXTRA_SUBJECT, "PhotoSpy");
        i.putExtra(Intent.EXTRA_TEXT, "Motion has been decteted");
        try {
            startActivity(Intent.createChooser(i, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "error", Toast.LENGTH_SHORT).show();
        }

    }

    public void posaljiSms()
    {
        // The number is read from preferences again, and nothing is sent when it is empty.
        String broj=getSharedPreferences("smsBroj", MODE_PRIVATE).getString("smsBroj","");
        SmsManager smsManager = SmsManager.getDefault();
        if(!broj.equals(""))
            smsManager.sendTextMessage(broj, null, "motion has been decteted", null, null);
    }

    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback()
    {
        public void surfaceCreated(SurfaceHolder holder)
        {
            try
            {
                // Any error here is swallowed, leaving the camera without a preview display or
                // frame callback.
                camera.setPreviewDisplay(previewHolder);
                camera.setPreviewCallback(previewCallback);

            }
            catch(Throwable t){}
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
        {
            if(camera.getParameters() != null)
            {
                Camera.Parameters params = camera.getParameters();
                velicine = params.getSupportedPictureSizes();
                // Default index is min(3, count - 1): six supported sizes give index 3, two give
                // index 1; a stored index is used as is.
                int indeks = getSharedPreferences("velSlike", MODE_PRIVATE).getInt("velSlike", Math.min(3, velicine.size() - 1));
                Camera.Size size1 = velicine.get(indeks);
                params.setPictureSize(size1.width, size1.height);
                // Preview size is chosen to fit the surface that was just sized.
                Camera.Size size = getBestPreviewSize(width, height, params);

                if(size != null)
                {
                    params.setPreviewSize(size.width, size.height);
                }

                List<String> modes = params.getSupportedFocusModes();
                // Continuous picture focus is set only when the camera lists it.
                if(modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                }

                // Parameters must be applied before the preview starts to take effect for it.
                camera.setParameters(params);
                camera.startPreview();

                // Rotates only the displayed preview; the frame data passed to onPreviewFrame is
                // not rotated.
                camera.setDisplayOrientation(90);

                // Lets onPause call stopPreview only when a preview was started.
                inPreview = true;
            }
        }


        @Override
        public void surfaceDestroyed(SurfaceHolder holder)
        {
        }
    };

    /**
     * Picks the largest-area preview size whose width and height both fit; for a 1080x1920 surface
     * with 1280x720, 640x480 and 320x240 offered, 1280 is too wide and 640x480 wins. Ties keep the
     * first size, and null comes back when none fits.
     */
    private static Camera.Size getBestPreviewSize(int width, int height, Camera.Parameters parameters)
    {
        Camera.Size result = null;

        for (Camera.Size size : parameters.getSupportedPreviewSizes())
        {
            if (size.width <= width && size.height <= height)
            {
                if (result == null)
                {
                    result = size;
                }
                else
                {
                    int resultArea = result.width * result.height;
                    int newArea = size.width * size.height;

                    if (newArea > resultArea) result = size;
                }
            }
        }

        return result;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The client is connected before the view action starts; onStop ends the action and then
        // disconnects.
        client.connect();
        Action viewAction = Action.newAction(Action.TYPE_VIEW, "Glavni Page", Uri.parse("http://host/path"), Uri.parse("android-app://com.fennedor.MotionDetectorPlus/http/host/path"));
       AppIndex.AppIndexApi.start(client, viewAction);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "Glavni Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://com.fennedor.MotionDetectorPlus/http/host/path")
        );
        AppIndex.AppIndexApi.end(client, viewAction);
        client.disconnect();
    }

    /**
     * Returns true once the activation delay in milliseconds has passed since capture started:
     * with 5000 stored, 3000 ms after start it is false and from 5000 ms on it is true. A stored 0
     * sets both values to 0, and a missing key gives -1, so both return true at once.
     */
    public boolean timer(){

        boolean izvrsi;
        izvrsi=false;
        SharedPreferences pref=getSharedPreferences("act", MODE_PRIVATE);
        long pr =0;
        long trenutno =0;

        if(pref.getLong("act",-1) !=0)
        {
            pr = pref.getLong("act", -1);
             trenutno =System.currentTimeMillis() - startTime;
        }

        if(pr <= trenutno) {
            izvrsi = true;
        }

        return izvrsi;
    }


    /**
     * Worker threads call this, so the toast is posted to the UI thread.
     */
    public void poruka()
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                Toast.makeText(getBaseContext(), "motion has been detected!", Toast.LENGTH_LONG).show();
            }
        });
    }
    /**
     * Posts the detector's last percentage to the UI thread.
     */
    public void proc()
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                perc.setText(detector.getDif() + " %");
            }
        });
    }
    /**
     * Lights the indicator from any thread by posting to the UI thread.
     */
    public void detektovano()
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                procenat.setColorFilter(Color.argb(250, 200, 50, 120));
                }
        });
    }

    /**
     * Clears the indicator colour, again through the UI thread.
     */
    public void nijeDetektovano()
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                procenat.setColorFilter(Color.argb(0, 0, 0, 120));
            }
        });
    }


    /**
     * Once the counter is below zero, back opens the home screen, finishes this activity and ends
     * the process.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event){
        if (keyCode == KeyEvent.KEYCODE_BACK){
            activate--;
            if(activate<0) {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                System.exit(0);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Writes each non-null bitmap as a JPEG in the external storage root, named after the current
     * milliseconds and its index in the batch.
     */
    private static final class SavePhotoTask  extends AsyncTask<Bitmap, Integer, Integer>
    {
        protected Integer doInBackground(Bitmap... data)
        {
            for (int i = 0; i < data.length; i++)
            {
                Bitmap b = data[i];
                // The index keeps frames saved in the same millisecond apart
                String name = String.valueOf(System.currentTimeMillis()) + "_" + i;
                if(b != null)
                {
                    save(name, b);
                }
            }
            return 1;
        }

        private void save(String name, Bitmap bitmap)
        {
            // A file with the same name is deleted first; an IOException is ignored, leaving no
            // file or a partly written one.
            File photo = new File(Environment.getExternalStorageDirectory(), name + ".jpg");
            if(photo.exists()) photo.delete();
            try
            {
                FileOutputStream fos = new FileOutputStream(photo.getPath());
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.close();
            }
            catch (IOException e){}
        }
    }
}
