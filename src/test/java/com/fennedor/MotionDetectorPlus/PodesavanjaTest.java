/*
 * Exercises the settings screen opened from the main screen. klik taps a preference by its
 * position in the list adapter, unos and ok work the latest dialog, and fajl reads back the
 * preference file each setting is written to under its own key. The tests cover text inputs, the
 * sensitivity bar, the picture-size list built from the camera's sizes, the apps link and its
 * fallback, and that Start or Back return to GlavniActivity with activate set.
 */
package com.fennedor.MotionDetectorPlus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PodesavanjaTest
{
    /**
     * Kept so its camera can be given new sizes while the settings screen is open.
     */
    GlavniActivity glavni;
    Podesavanja p;

    /** The settings screen, opened by the main screen's settings button. */
    @Before
    public void otvori()
    {
        Uredjaj.ocisti();
        glavni = Uredjaj.pokreni().get();
        glavni.findViewById(R.id.podesavanja).performClick();
        // The settings button only starts an intent; the settings activity is built from that
        // intent here.
        Intent i = shadowOf(glavni).getNextStartedActivity();
        p = Robolectric.buildActivity(Podesavanja.class, i).setup().get();
    }

    /** Taps the preference in the settings list. */
    void klik(String kljuc)
    {
        ListAdapter lista = p.getListView().getAdapter();
        for (int i = 0; i < lista.getCount(); i++)
        {
            // Matched by identity; a key with no list item clicks nothing.
            if (lista.getItem(i) == p.findPreference(kljuc))
                p.getListView().performItemClick(null, i, i);
        }
        // Dialogs and listeners posted to the main looper run before the test looks at them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static EditText unos()
    {
        return (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
    }

    static void ok()
    {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idled so the positive button's save has run before the test reads the file.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static SharedPreferences fajl(String ime)
    {
        return RuntimeEnvironment.getApplication().getSharedPreferences(ime, Context.MODE_PRIVATE);
    }

    @Test
    public void smsOpcijaPitaZaBroj()
    {
        klik("sms");
        // Choosing SMS asks for a number in a text dialog; OK writes it to the smsBroj file.
        assertEquals("Enter a number...", unos().getHint().toString());
        unos().setText("0641234567");
        ok();
        assertEquals("0641234567", fajl("smsBroj").getString("smsBroj", ""));
    }

    @Test
    public void prazanUnosCuvaStaroANulaJeBezBroja()
    {
        GlavniActivityTest.sacuvaj("smsBroj", "0");
        klik("sms");
        // A stored 0 stands for no number, so the field opens empty with the hint.
        assertEquals("", unos().getText().toString());
        assertEquals("Enter a number...", unos().getHint().toString());
        // OK on an empty field keeps the stored value, here and for the email below.
        ok();
        assertEquals("0", fajl("smsBroj").getString("smsBroj", ""));
        GlavniActivityTest.sacuvaj("mail", "a@b.rs");
        klik("email");
        unos().setText("");
        ok();
        assertEquals("a@b.rs", fajl("mail").getString("mail", ""));
    }

    @Test
    public void osetljivostNikadIspodJedan()
    {
        klik("s");
        // The dialog's view holds the SeekBar as its first child.
        SeekBar traka = (SeekBar) ((ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(0);
        traka.setProgress(40);
        ok();
        assertEquals(40, fajl("seek").getInt("seek", -1));
        klik("s");
        traka = (SeekBar) ((ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(0);
        assertEquals(40, traka.getProgress());
        traka.setProgress(0);
        ok();
        // 0 is stored as 1, so sensitivity never goes below 1.
        assertEquals(1, fajl("seek").getInt("seek", -1));
        klik("s");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(1, fajl("seek").getInt("seek", -1));
    }

    @Test
    public void rezolucijaIzListeKamere()
    {
        klik("resolution");
        AlertDialog lista = ShadowAlertDialog.getLatestAlertDialog();
        // Items follow the camera's order as width : height, so item 1 is the second size.
        assertEquals("2048 : 1536", shadowOf(lista).getItems()[1].toString());
        shadowOf(lista).clickOnItem(1);
        // The item's index, not its size, is stored, and the next launch picks 2048x1536 by it.
        assertEquals(1, fajl("velSlike").getInt("velSlike", -1));
        Uredjaj.pokreni();
        assertEquals(2048, Uredjaj.kamera().getParameters().getPictureSize().width);
        // A camera with 22 sizes: the last one is stored too
        StringBuilder velicine = new StringBuilder("4000x3000");
        // i from 21 down to 1 adds 3360x2520 through 160x120, 22 sizes in all with the first.
        for (int i = 21; i > 0; i--)
            velicine.append(",").append(i * 160).append("x").append(i * 120);
        // The main screen's camera gets the new list, which the settings dialog then shows.
        Uredjaj.povezi(glavni, velicine.toString());
        klik("resolution");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(21);
        // Index 21, the last of 22, is stored as well.
        assertEquals(21, fajl("velSlike").getInt("velSlike", -1));
    }

    @Test
    public void viseAplikacijaProdavnicaPaVeb()
    {
        klik("moreApps");
        // moreApps first opens the store app's market URI.
        assertEquals("market://details?id=com.fennedor.ufolander", shadowOf(p).getNextStartedActivity().getDataString());
        Intent veb = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.fennedor.ufolander"));
        ResolveInfo pregledac = new ResolveInfo();
        pregledac.activityInfo = new ActivityInfo();
        pregledac.activityInfo.packageName = "pregledac";
        pregledac.activityInfo.name = "Pregledac";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(veb, pregledac);
        // A browser now resolves the web page, and unresolved intents fail to start, so the market
        // URI cannot open and the app falls back to the web URL.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        klik("moreApps");
        assertEquals(veb.getData(), shadowOf(p).getNextStartedActivity().getData());
    }

    @Test
    public void startUpisujePodesavanjaIOtvaraGlavniEkran()
    {
        // Opening settings has left activate at 0, although ocisti set it to -1.
        assertEquals(0, GlavniActivity.activate);
        ((ListPreference) p.findPreference("sample")).setValue("2000");
        ((EditTextPreference) p.findPreference("brojSlika")).setText("");
        ((ListPreference) p.findPreference("act")).setValue("5000");
        klik("cbPref");
        klik("button");
        // Start converts the preference values: sample 2000 to an int delay, the empty picture
        // count to 5, and act 5000 to a long.
        assertEquals(2000, fajl("delay").getInt("delay", -1));
        assertEquals(5, fajl("brSlika").getInt("brSlika", -1));
        assertEquals(5000L, fajl("act").getLong("act", -1));
        assertTrue(fajl("SD").getBoolean("SD", false));
        assertTrue(fajl("sms").contains("sms"));
        assertEquals(GlavniActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
        // Start sets activate to 1 and opens the main screen.
        assertEquals(1, GlavniActivity.activate);
    }

    @Test
    public void nazadVracaNaGlavniEkran()
    {
        p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Back sets activate to -1 before reopening the main screen.
        assertEquals(-1, GlavniActivity.activate);
        assertEquals(GlavniActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emailUzbunaNaAdresuIzPodesavanja() throws Exception
    {
        klik("email");
        unos().setText("a@b.rs");
        ok();
        klik("button");
        assertEquals(GlavniActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
        // A new main screen is launched, started and given a 50 % change.
        Uredjaj.pokreni();
        GlavniActivity.start.performClick();
        Uredjaj.kadar(Uredjaj.slika(0));
        Uredjaj.kadar(Uredjaj.slika(120));
        Intent izbor = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Motion opens a chooser wrapping a message addressed to the stored address.
        assertEquals(Intent.ACTION_CHOOSER, izbor.getAction());
        Intent poruka = izbor.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] {"a@b.rs"}, poruka.getStringArrayExtra(Intent.EXTRA_EMAIL));
        Uredjaj.kadar(Uredjaj.slika(0));
        // The next motion frame starts nothing more.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
