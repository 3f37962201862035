/*
 * Settings screen for the motion detector, inflated from a preference XML, whose choices are
 * copied into separately named SharedPreferences files. Checking the SMS or e-mail box opens a
 * dialog that stores a phone number or address, and the sensitivity and resolution entries open
 * dialogs that store a seekbar value and a size index straight away. The start button copies the
 * list, text and checkbox values into one file per key, raises GlavniActivity.activate and then
 * starts GlavniActivity. Pressing back lowers that counter and starts GlavniActivity without
 * copying anything.
 */
package com.fennedor.MotionDetectorPlus;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.StartAppAd;

import java.util.Random;

public class Podesavanja extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener{

	EditTextPreference smsBroj;
	CheckBoxPreference checkbox;
	CheckBoxPreference frontCamera;
	/**
	 * Shared by alert() and email(): each assigns it while building its dialog, and each Cancel
	 * button hides the dialog held here, which is the one built most recently.
	 */
	AlertDialog alertDialog;
	/**
	 * Kept as a field so the item click handler built in velicinaSlike() can dismiss the dialog
	 * that builder.create() produces afterwards.
	 */
	AlertDialog levelDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// nextInt(2) yields only 0 or 1, so the ad branch runs when it yields 1.
		int randomValue = new Random().nextInt(2);
		
		System.out.println("Radonm: " + randomValue);
		
		// show an ad on roughly half of the openings
		if(randomValue == 1) {
			// startAppAd is set by its field initializer, which runs during construction, before
			// onCreate; the ad is shown only from the load callback, once an ad has arrived.
			startAppAd.loadAd(new AdEventListener() {
				@Override
				public void onReceiveAd(Ad ad) {
					startAppAd.showAd();
				}
				
				// A failed load is ignored, so the settings appear without an ad.
				public void onFailedToReceiveAd(Ad ad) {
					
				}
			});
		}
		// The preferences must be inflated before any findPreference call; otherwise those lookups
		// find nothing to return.
		addPreferencesFromResource(R.xml.prefs);
		smsBroj = (EditTextPreference) findPreference("smsBroj");
		checkbox = (CheckBoxPreference) findPreference("sms");
	    // The listener runs before the new value is saved; newValue is the checkbox's Boolean,
	    // whose text is "true" only when it is being checked, so unchecking opens no dialog, and
	    // returning true lets the change persist.
	    checkbox.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (newValue.toString().equals("true")) {
					alert();
				}
				return true;
			}
	    	
	    });
	    // The e-mail option opens the address dialog as the SMS option opens the number dialog.
	    ((CheckBoxPreference) findPreference("email")).setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (newValue.toString().equals("true"))
					email();
				return true;
			}
	    });
	    Preference sens = findPreference("s");
	    // This entry acts as a button: the click opens the seekbar dialog, and returning true
	    // marks the click as handled.
	    sens.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				sensLevel();
				
				return true;
			}
		});
	    Preference slika = findPreference("resolution");
	    slika.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				velicinaSlike();
				return true;
			}
		});
	    
	    Preference moreApps = findPreference("moreApps");
	    moreApps.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				try {
					// The market: link is tried first; if no installed app handles it,
					// ActivityNotFoundException is caught and the same listing opens as a web
					// page.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.fennedor.ufolander")));
				}
				catch (ActivityNotFoundException error) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.fennedor.ufolander")));
					
				}
				return true;
			}
		});
	    
	    Preference button = findPreference("button");
        button.setOnPreferenceClickListener(new OnPreferenceClickListener() {
               public boolean onPreferenceClick(Preference preference) {
            	   
            	   // Raised here on each start and lowered in onBackPressed.
            	   GlavniActivity.activate = GlavniActivity.activate + 1;
            	   
					// Defaults used when the list has no selected entry: getEntry() returns null
					// when the stored value matches none of the entries, so the delay stays 1;
					// otherwise the value text is parsed, e.g. "3" gives 3.
					String delay = "1";
					int broj = 1;
					ListPreference listPreference = (ListPreference) findPreference("sample");
					CharSequence currText = listPreference.getEntry();
					if(currText!=null && !currText.equals("")) {
						delay = listPreference.getValue();
						broj = Integer.parseInt(delay);
					}

					// commit() writes synchronously, so every value is on disk before GlavniActivity
					// is started.
					SharedPreferences getShared = getSharedPreferences("delay", MODE_PRIVATE);
					Editor writer = getShared.edit();
					writer.putInt("delay", broj);
					writer.commit();

					
					// The picture count text is parsed into brSlika; an empty or unset field
					// stores 5 instead, e.g. "12" stores 12.
					EditTextPreference et = (EditTextPreference) findPreference("brojSlika");
					String numSlika = et.getText();
					if(numSlika != null && !numSlika.equals("")) {
						int numSlikaInt = Integer.parseInt(numSlika);
						
						SharedPreferences sp = getSharedPreferences("brSlika", MODE_PRIVATE);
						Editor edit = sp.edit();
						edit.putInt("brSlika", numSlikaInt);
						edit.commit();
					}
					else {
						SharedPreferences sp = getSharedPreferences("brSlika", MODE_PRIVATE);
						Editor edit = sp.edit();
						edit.putInt("brSlika", 5);
						edit.commit();
					}
					
					// An unset or empty list value leaves 0, which is still written, so act always
					// gets a value.
					long brojAct = 0;
					ListPreference listPreference2 = (ListPreference) findPreference("act");
					String currValue = listPreference2.getValue();
					if(currValue!=null && !currValue.equals("")) {
						brojAct = Long.parseLong(currValue);
					}
					SharedPreferences sp = getSharedPreferences("act", MODE_PRIVATE);
					Editor edit = sp.edit();
					edit.putLong("act", brojAct);
					edit.commit();
					
					////////////////////cbPref////////////////////
					
					CheckBoxPreference pref = (CheckBoxPreference) findPreference("cbPref");
					boolean checked = pref.isChecked();
					
					SharedPreferences cb = getSharedPreferences("SD", MODE_PRIVATE);
					Editor cbEditor = cb.edit();
					cbEditor.putBoolean("SD", checked);
					cbEditor.commit();
					////////////////////sms////////////////////
					
					CheckBoxPreference sms = (CheckBoxPreference) findPreference("sms");
					boolean checkedSms = sms.isChecked();
					
					SharedPreferences cbSms = getSharedPreferences("sms", MODE_PRIVATE);
					Editor cbEditorSms = cbSms.edit();
					cbEditorSms.putBoolean("sms", checkedSms);
					cbEditorSms.commit();
					
					// Same copy for the e-mail checkbox, written as a single chained call.
					getSharedPreferences("email", MODE_PRIVATE).edit().putBoolean("email", ((CheckBoxPreference) findPreference("email")).isChecked()).commit();
					
					// Started only after every commit above has returned.
					Intent i = new Intent(Podesavanja.this, GlavniActivity.class);
					startActivity(i);
                     return true;
               }
    });
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

	}
	
	/**
	 * Asks for the SMS phone number with a numeric keyboard, prefilling the stored number unless
	 * it is empty or "0". OK saves only non-empty text, so clearing the field keeps the old
	 * number; Cancel just hides the dialog.
	 */
	public void alert() {		
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		String brojTelefona = getSharedPreferences("smsBroj", MODE_PRIVATE).getString("smsBroj", "");
		if(brojTelefona != null && !brojTelefona.equals("0") && !brojTelefona.equals(""))
			input.setText(brojTelefona);
		else
			input.setHint("Enter a number...");
		
		TextView title = new TextView(this);
		title.setText("Phone number");
		title.setBackgroundColor(Color.BLACK);
		title.setPadding(10, 10, 10, 10);
		title.setGravity(Gravity.CENTER);
		title.setTextColor(Color.WHITE);
		title.setTextSize(24);
		
		alertDialog = new AlertDialog.Builder(this)
		.setPositiveButton(android.R.string.yes, 
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Read from the input when OK is pressed, not when the dialog was built.
				String brojTelefona = input.getText().toString();
				if(brojTelefona != null && !brojTelefona.equals("")) {
					SharedPreferences spSms = getSharedPreferences("smsBroj", MODE_PRIVATE);
					Editor editorBroj = spSms.edit();
					editorBroj.putString("smsBroj", brojTelefona);
					editorBroj.commit();
				}
			}
		})
		.setNegativeButton(android.R.string.no,
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				alertDialog.hide();
			}
		})
		.setMessage("Enter a phone number on which you want to send sms")
		.setView(input)
		.setCustomTitle(title)
		.show();
	}
	
	/**
	 * Asks for the alert e-mail address in the same way as alert(), but with a default keyboard
	 * and no "0" check on the stored value. OK stores only non-empty text under mail; Cancel hides
	 * the dialog.
	 */
	public void email() {
		final EditText input = new EditText(this);
		String adresa = getSharedPreferences("mail", MODE_PRIVATE).getString("mail", "");
		if(adresa != null && !adresa.equals(""))
			input.setText(adresa);
		
		TextView title = new TextView(this);
		title.setText("Email address");
		title.setBackgroundColor(Color.BLACK);
		title.setPadding(10, 10, 10, 10);
		title.setGravity(Gravity.CENTER);
		title.setTextColor(Color.WHITE);
		title.setTextSize(24);

		alertDialog = new AlertDialog.Builder(this)
		.setPositiveButton(android.R.string.yes, 
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String adresa = input.getText().toString();
				if(adresa != null && !adresa.equals("")) {
					SharedPreferences spMail = getSharedPreferences("mail", MODE_PRIVATE);
					Editor editorMail = spMail.edit();
					editorMail.putString("mail", adresa);
					editorMail.commit();
				}
			}
		})
		.setNegativeButton(android.R.string.no,
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				alertDialog.hide();
			}
		})
		.setCustomTitle(title)
		.setMessage("When motion is detected alert will be sent to address")
		.setView(input).show();
	}
	
	/**
	 * Shows a seekbar from 0 to 100, positioned at the stored seek value (1 when none is stored).
	 * OK saves the position; Cancel leaves the stored value unchanged.
	 */
	public void sensLevel() {
		AlertDialog.Builder alert = new AlertDialog.Builder(Podesavanja.this);
		
		TextView title = new TextView(this);
		title.setText("Sensitivity level");
		title.setBackgroundColor(Color.BLACK);
		title.setPadding(10, 10, 10, 10);
		title.setGravity(Gravity.CENTER);
		title.setTextColor(Color.WHITE);
		title.setTextSize(24);
		
		alert.setCustomTitle(title);
		alert.setMessage("Change sensitivity level");
		LinearLayout linear = new LinearLayout(this);
		linear.setOrientation(LinearLayout.VERTICAL);
		
		final SeekBar seek = new SeekBar(this);
		seek.setMax(100);
		// setMax runs first so that a stored value up to 100 is not cut down to the seekbar's
		// default maximum.
		seek.setProgress(getSharedPreferences("seek", MODE_PRIVATE).getInt("seek", 1));

		linear.addView(seek);
		alert.setView(linear);
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {

		    // OK maps the position to the stored value, e.g. 57 stores 57 and 0 stores 1.
		    if(seek.getProgress() >= 1)
			{
				SharedPreferences sp = getSharedPreferences("seek", MODE_PRIVATE);
				Editor edit = sp.edit();
				
				edit.putInt("seek", seek.getProgress());
				edit.commit();
			}
		    else
			{
				SharedPreferences sp = getSharedPreferences("seek", MODE_PRIVATE);
				Editor edit = sp.edit();
				
				// the sensitivity is never stored below 1
				edit.putInt("seek", 1);
				edit.commit();
			}
		  }
		});
		
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int id) {
		  }
		});
		
		alert.show();
	}
	
	/**
	 * Lists the sizes in GlavniActivity.velicine as "width : height", e.g. 640 by 480 shows as
	 * "640 : 480", and stores the index of the tapped row under velSlike. The saved index is
	 * checked when the dialog opens; the last row is checked if none was saved.
	 */
	public void velicinaSlike(){
		final SharedPreferences sp = getSharedPreferences("velSlike", MODE_PRIVATE);
		// One editor is made before the dialog and reused by the click handler, so every tap
		// commits through it.
		final Editor edit = sp.edit();
		
		CharSequence[] items = new CharSequence[GlavniActivity.velicine.size()];
		for(int i = 0; i < items.length; i++){
			Camera.Size s = GlavniActivity.velicine.get(i);
			items[i] = s.width + " : " + s.height;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select picture resolution");
		
		// For an empty size list the default is items.length-1 = -1, so no row starts checked.
		int velicinaSlike = sp.getInt("velSlike", items.length-1);
		
		builder.setSingleChoiceItems(items, velicinaSlike, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		        // Every branch, including default for indexes above 20, stores item itself, so the
		        // saved value always equals the tapped row index.
		        switch (item) {
				case 0:
					edit.putInt("velSlike", 0);
					edit.commit();
					break;
				case 1:
					edit.putInt("velSlike", 1);
					edit.commit();
					break;
				case 2:
					edit.putInt("velSlike", 2);
					edit.commit();
					break;
				case 3:
					edit.putInt("velSlike", 3);
					edit.commit();
					break;
				case 4:
					edit.putInt("velSlike", 4);
					edit.commit();
					break;
				case 5:
					edit.putInt("velSlike", 5);
					edit.commit();
					break;
				case 6:
					edit.putInt("velSlike", 6);
					edit.commit();
					break;
				case 7:
					edit.putInt("velSlike", 7);
					edit.commit();
					break;
				case 8:
					edit.putInt("velSlike", 8);
					edit.commit();
					break;
				case 9:
					edit.putInt("velSlike", 9);
					edit.commit();
					break;
				case 10:
					edit.putInt("velSlike", 10);
					edit.commit();
					break;
				case 11:
					edit.putInt("velSlike", 11);
					edit.commit();
					break;
				case 12:
					edit.putInt("velSlike", 12);
					edit.commit();
					break;
				case 13:
					edit.putInt("velSlike", 13);
					edit.commit();
					break;
				case 14:
					edit.putInt("velSlike", 14);
					edit.commit();
					break;
				case 15:
					edit.putInt("velSlike", 15);
					edit.commit();
					break;
				case 16:
					edit.putInt("velSlike", 16);
					edit.commit();
					break;
				case 17:
					edit.putInt("velSlike", 17);
					edit.commit();
					break;
				case 18:
					edit.putInt("velSlike", 18);
					edit.commit();
					break;
				case 19:
					edit.putInt("velSlike", 19);
					edit.commit();
					break;
				case 20:
					edit.putInt("velSlike", 20);
					edit.commit();
					break;
				default:
					edit.putInt("velSlike", item);
					edit.commit();
					break;
				}
		       
		        // A single tap both saves and closes, so the picker has no OK button.
		        levelDialog.dismiss();
		    }

		});
		levelDialog = builder.create();
		levelDialog.show();
	}
	
    /**
     * super.onBackPressed() is not called, so back does not just finish this screen: it lowers the
     * counter raised by the start button and starts GlavniActivity, leaving the copied preference
     * files as last written.
     */
    @Override
    public void onBackPressed() {
    	GlavniActivity.activate = GlavniActivity.activate - 1;
       
        Intent i = new Intent(this, GlavniActivity.class);
        startActivity(i);
    }
	/**
	 * Built with this as context while the activity is being constructed, so onCreate can load ads
	 * at once.
	 */
	private StartAppAd startAppAd = new StartAppAd(this);
}
