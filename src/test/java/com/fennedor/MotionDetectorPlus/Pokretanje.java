package com.fennedor.MotionDetectorPlus;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start here, with Robolectric as its Android: launches GlavniActivity, delivers the NV21
 * files listed in -Dkadrovi as the camera's preview frames, prints each one's "N %" label and saves
 * the main screen as a PNG to -Dekran.
 * mvn -q test -Dtest=Pokretanje -Dkadrovi=prvi.nv21,drugi.nv21 -Dekran=ekran.png
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Pokretanje
{
    @Test
    public void pokreni() throws Exception
    {
        GlavniActivity a = Uredjaj.pokreni().get();
        for (String kadar : System.getProperty("kadrovi", "").split(","))
        {
            if (kadar.isEmpty())
                continue;
            Uredjaj.kadar(Files.readAllBytes(Paths.get(kadar)));
            System.out.println(kadar + ": " + GlavniActivity.perc.getText());
        }
        View ekran = a.getWindow().getDecorView();
        Bitmap slika = Bitmap.createBitmap(ekran.getWidth(), ekran.getHeight(), Bitmap.Config.ARGB_8888);
        ekran.draw(new Canvas(slika));
        String put = System.getProperty("ekran", "ekran.png");
        try (FileOutputStream out = new FileOutputStream(put))
        {
            slika.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(put);
    }
}
