/*
 * Checks the NV21 decoder against a hand-built frame, and checks Detektovanje on ARGB frames. The
 * first frame only becomes the reference. A later frame of the same size is compared pixel by
 * pixel into a percentage, with changed pixels painted red in the caller's array. A frame of
 * another size is not compared.
 */
package com.fennedor.MotionDetectorPlus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetekcijaTest
{
    @Test
    public void dekodiraCrvenuCrnuIBelu()
    {
        // Three 2x2 blocks, each with its own V and U: red, black, white
        byte[] nv21 = {81, 81, 16, 16, (byte) 255, (byte) 255,
                       81, 81, 16, 16, (byte) 255, (byte) 255,
                       (byte) 240, 90, (byte) 128, (byte) 128, (byte) 128, (byte) 128};
        int r = 0xFFFE0000, k = 0xFF000000, b = 0xFFFFFFFF;
        // A 6x2 frame has 12 luma bytes, and both rows take their chroma from the single row after
        // them; each even/odd pixel pair shares one V,U pair, so the output repeats in pairs.
        assertArrayEquals(new int[] {r, r, k, k, b, b, r, r, k, k, b, b}, Slika.decodeYUV420SPtoRGB(nv21, 6, 2));
    }

    @Test
    public void pragProcenatIVelicinaKadra()
    {
        // Clears the static reference frame so the first detect below has nothing to compare
        // against.
        Uredjaj.ocisti();
        GlavniActivity.sensLevel = 1;
        Detektovanje d = new Detektovanje();
        int[] prvi = new int[100];
        Arrays.fill(prvi, 0xFF000000);
        assertFalse(d.detect(prvi, 10, 10));

        // 30 pixels change by 50 and 10 by 49: 30 of 100 gives 30 %
        int[] drugi = prvi.clone();
        Arrays.fill(drugi, 0, 30, 0xFF000032);
        Arrays.fill(drugi, 30, 40, 0xFF000031);
        assertTrue(d.detect(drugi, 10, 10));
        assertEquals(30, d.getDif());
        assertEquals(0xFFFF0000, drugi[0]);
        assertEquals(0xFF000031, drugi[30]);
        // The stored reference is the new frame as it was before the red marking.
        assertEquals(0xFF000032, d.getPrevious()[0]);

        // Another size is not compared
        assertTrue(d.detect(new int[50], 10, 5));
        assertEquals(30, d.getDif());
    }
}
