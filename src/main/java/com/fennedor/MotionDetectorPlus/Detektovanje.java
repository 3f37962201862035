package com.fennedor.MotionDetectorPlus;

import android.graphics.Color;

// This class exists just to keep track of the previous
// image that came before. We'll use this one to compare
// the current image to

public class Detektovanje
{
    /**
     * A pixel counts as changed when its low 8 bits differ by at least this much between frames,
     * e.g. 120 against 60 differs by 60.
     */
    private static final int mPixelThreshold = 50;
    /**
     * These fields are static, so every Detektovanje instance shares one previous frame and one
     * result.
     */
    private static int[] mPrevious = null;
    private static int mPreviousWidth = 0;
    private static int mPreviousHeight = 0;
    public static int totDifferentPixels = 0;
    public static int percent=0;

    /**
     * Retrieve the previous frame
     */
    public int[] getPrevious()
    {
        // The caller gets a copy, so changing it cannot alter the stored frame.
        return mPrevious != null ? mPrevious.clone() : null;
    }

    /**
     * Compares the frame to the previous one, marks the changed pixels
     * in red and stores the share of changed pixels in percent.
     *
     * @param rgb The frame to compare
     * @param w The width of the frame
     * @param h The height of the frame
     * @return false if there is no previous frame or the changed share is below the sensitivity level, true otherwise
     */
     protected static boolean isDifferent(int[] rgb, int w, int h)
    {
        // When the size differs from the stored frame, no comparison runs and the result stays
        // true.
        boolean different = true;
        if(rgb == null)
            throw new NullPointerException();

        // Previous frame is null
        if(mPrevious == null)
            different = false;

        // Compare only when the resolution matches
        else if(rgb.length == mPrevious.length && mPreviousWidth == w && mPreviousHeight == h) {
            totDifferentPixels = 0;
            int idx = 0;
            for (int y=0; y<h; ++y)
            {
                for (int x=0; x<w; ++x, ++idx)
                {
                    // Only the lowest 8 bits of each pixel are compared.
                    int thisGray = rgb[idx] & 0xff;
                    int prevGray = mPrevious[idx] & 0xff;

                    if(thisGray < 0)
                        thisGray = 0;
                    if(thisGray > 255)
                        thisGray = 255;

                    if(prevGray < 0)
                        prevGray = 0;
                    if(prevGray > 255)
                        prevGray = 255;

                    if(Math.abs(thisGray - prevGray)>= mPixelThreshold)
                    {
                        totDifferentPixels++;
                        // This paints the caller's array red; detect stores its own copy first, so
                        // the stored frame stays unmarked.
                        rgb[idx] = Color.RED;

                    }
                }
            }

            // Nothing changed counts as one pixel.
            if(totDifferentPixels<=0)
                totDifferentPixels=1;
            // Rounded down, e.g. 100x100 with 250 changed: 100*250/10000 = 2 percent.
            percent = 100*totDifferentPixels/(w*h);

            if(percent < GlavniActivity.sensLevel)
                different = false;


        }

        return different;
    }

    /**
     * Attempt to detect activity in the supplied frame
     */
    public boolean detect(int[] rgb, int width, int height)
    {
        boolean different = true;

        if(rgb == null)
            throw new NullPointerException();



        // The copy is taken before isDifferent paints pixels red, so the next frame is compared
        // against the unmarked image.
        int[] orgRgb = rgb.clone();
        // Previous frame is null, cannot detect
        if(mPrevious == null)
        {
            different = false;
            mPrevious = orgRgb;
            mPreviousWidth = width;
            mPreviousHeight = height;
        }

        // Detect!
        else
        {
            different = isDifferent(rgb, width, height);

            mPrevious = orgRgb;
            mPreviousWidth = width;
            mPreviousHeight = height;
        }

        return different;
    }
    public int getDif()
    {

        return percent;
    }
}
