/*
 * Edits call settings on a preference screen while the app's DB store holds the values that count.
 * onResume copies DB values into the controls through SetSummaries. A user edit then reaches
 * onSharedPreferenceChanged, which writes the value to DB, reloads every control and summary, and
 * marks the screen changed. The _dontupdate flag is raised while controls are filled in code, so
 * those fills don't write back into DB. On pause, a changed screen sets the application's
 * _shouldInitsip flag.
 */
package com.GG.CheapCalls.Activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.widget.EditText;

import com.GG.IntCalls.R;
import com.GG.IntCalls.Utils.DB;
import com.GG.IntCalls.Utils.FloatEditTextPreference;

public class PrefActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	private static final String TAG = "PrefActivity";
	/**
	 * Set by each accepted edit and read in onPause.
	 */
	private boolean _changed = false;
	/**
	 * Starts true so change callbacks fired before the first onResume are ignored.
	 */
	boolean _dontupdate = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref);
		setNumericKeyPad("MicLevelSpeaker");
		setNumericKeyPad("MicLevelStd");
		setNumericKeyPad("SpeakerLevelSpeaker");
		setNumericKeyPad("SpeakerLevelStd");
		this.getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	protected void setNumericKeyPad(String key) {
		EditTextPreference myEditTextPreference = (EditTextPreference) findPreference(key);
		EditText myEditText = myEditTextPreference.getEditText();
		// DigitsKeyListener.getInstance(false, true) accepts digits and a decimal point but no
		// sign, so a level can be typed as 1.5 but not as -1.
		myEditText.setKeyListener(DigitsKeyListener.getInstance(false, true));
	}

	@Override
	protected void onDestroy() {
		this.getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		DB db = new DB(this.getApplicationContext());
		this.SetSummaries(db);
		db.close();
		// A new visit starts with no pending change, so onPause sets _shouldInitsip only for edits
		// made after this point.
		_changed = false;
		_dontupdate = false;
	}

	@Override
	protected void onPause() {
		if (_changed) {
			_changed = false;
			((SipClientApplication) getApplication())._shouldInitsip = true;
		}
		super.onPause();
	}

	protected void SetSummaries(DB pref) {
		// Raised first because setChecked and setText below may fire onSharedPreferenceChanged.
		// With the flag up, those callbacks write nothing, which also keeps the handler, itself a
		// caller of this method, from re-entering it.
		_dontupdate = true;
		CheckBoxPreference control = (CheckBoxPreference) getPreferenceScreen()
				.findPreference("Echo");
		control.setChecked(pref.getBoolean("Echo", false));
		CheckBoxPreference silenceControl = (CheckBoxPreference) getPreferenceScreen()
				.findPreference("Silence");
		silenceControl.setChecked(pref.getBoolean("Silence", false));

		EditTextPreference folderControl = (EditTextPreference) getPreferenceScreen()
				.findPreference("RecordFolder");
		folderControl.setText(pref.getString("RecordFolder", ""));

		FloatEditTextPreference micLevelStdControl = (FloatEditTextPreference) getPreferenceScreen()
				.findPreference("MicLevelStd");
		micLevelStdControl.setText(String.valueOf(pref.getFloat("MicLevelStd",
				0f)));

		FloatEditTextPreference micLevelSpeakerControl = (FloatEditTextPreference) getPreferenceScreen()
				.findPreference("MicLevelSpeaker");
		micLevelSpeakerControl
				.setText(String.valueOf(pref.getFloat("MicLevelSpeaker", 0f)));

		FloatEditTextPreference speakerLevelStdControl = (FloatEditTextPreference) getPreferenceScreen()
				.findPreference("SpeakerLevelStd");
		speakerLevelStdControl
				.setText(String.valueOf(pref.getFloat("SpeakerLevelStd", 0f)));

		FloatEditTextPreference speakerLevelSpeakerControl = (FloatEditTextPreference) getPreferenceScreen()
				.findPreference("SpeakerLevelSpeaker");
		speakerLevelSpeakerControl.setText(String.valueOf(pref.getFloat(
				"SpeakerLevelSpeaker", 0f)));

		SetFloatSummary(pref, "MicLevelStd", "<not set>");
		SetFloatSummary(pref, "MicLevelSpeaker", "<not set>");
		SetFloatSummary(pref, "SpeakerLevelStd", "<not set>");
		SetFloatSummary(pref, "SpeakerLevelSpeaker", "<not set>");
		SetStrSummary(this, pref, "RecordFolder", "<not set>");
		_dontupdate = false;
	}

	public static void SetStrSummary(PreferenceActivity activity, DB pref,
			String key, String emptyStr) {
		String valueStr = pref.getString(key, "");
		// An empty stored string shows emptyStr instead, so an unset RecordFolder reads "<not
		// set>".
		if (valueStr.contentEquals("")){
			valueStr = emptyStr;
		}
		Preference control = activity.findPreference(key);
		control.setSummary(valueStr);
	}

	protected void SetFloatSummary(DB pref, String key, String emptyStr) {
		// emptyStr is kept only if getFloat throws; a missing key yields the 0F default and shows
		// "0.0".
		String valueStr = emptyStr;
		try {
			float value = pref.getFloat(key, 0F);
			valueStr = String.valueOf(value);
		} catch (Exception ex) {
		}
		Preference control = findPreference(key);
		control.setSummary(valueStr);
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		if (!_dontupdate) {
			DB db = new DB(this.getApplicationContext());
			// The key picks the value type: RecordFolder is a string, Echo and Silence are
			// booleans, and any key starting with "Mic" or "Speaker", such as MicLevelStd, is a
			// float parsed from the text field. Other keys write nothing but still reload the
			// summaries and mark the screen changed.
			if (key.equals("RecordFolder")) {
				EditTextPreference control = (EditTextPreference) getPreferenceScreen()
						.findPreference(key);
				db.putString(key, control.getText());
			} else if (key.equals("Echo") || key.equals("Silence")) {
				CheckBoxPreference control = (CheckBoxPreference) getPreferenceScreen()
						.findPreference(key);
				db.putBoolean(key, control.isChecked());
			} else if (key.startsWith("Mic") || key.startsWith("Speaker")) {
				FloatEditTextPreference control = (FloatEditTextPreference) getPreferenceScreen()
						.findPreference(key);
				db.putFloat(key, Float.valueOf(control.getText()));
			}
			// Reloads every control from DB so each shows what was stored; for example, a float
			// typed as "2" is shown again as "2.0".
			SetSummaries(db);
			db.close();
			_changed = true;
			Log.d(TAG, key);
		}
	}
}
