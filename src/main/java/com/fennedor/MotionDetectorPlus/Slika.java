package com.fennedor.MotionDetectorPlus;

import android.graphics.Bitmap;

// Turns the camera's preview frames into pixels and pictures.

public class Slika
{
    /**
     * Decodes an NV21 frame (width*height luma bytes, then interleaved V and U bytes for each
     * 2x2 block) into one opaque 0xFFRRGGBB pixel each.
     */
    public static int[] decodeYUV420SPtoRGB(byte[] yuv, int width, int height)
    {
        int frameSize = width * height;
        int[] rgb = new int[frameSize];
        int idx = 0;
        for (int y = 0; y < height; ++y)
        {
            int uvp = frameSize + (y >> 1) * width;
            int u = 0;
            int v = 0;
            for (int x = 0; x < width; ++x, ++idx)
            {
                int luma = Math.max((yuv[idx] & 0xff) - 16, 0) * 1192;
                if ((x & 1) == 0)
                {
                    v = (yuv[uvp++] & 0xff) - 128;
                    u = (yuv[uvp++] & 0xff) - 128;
                }
                // BT.601 in fixed point: each channel is 18 bits before the shift to 8
                int r = clamp(luma + 1634 * v);
                int g = clamp(luma - 833 * v - 400 * u);
                int b = clamp(luma + 2066 * u);
                rgb[idx] = 0xFF000000 | ((r << 6) & 0xFF0000) | ((g >> 2) & 0xFF00) | ((b >> 10) & 0xFF);
            }
        }
        return rgb;
    }

    private static int clamp(int c)
    {
        return Math.min(Math.max(c, 0), 262143);
    }

    /**
     * Makes an ARGB_8888 picture of the pixels.
     */
    public static Bitmap rgbToBitmap(int[] rgb, int width, int height)
    {
        return Bitmap.createBitmap(rgb, width, height, Bitmap.Config.ARGB_8888);
    }
}
