package com.GG.IntCalls.Utils;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

/**
 * An EditTextPreference whose value is kept as a float in the shared preferences.
 */
public class FloatEditTextPreference extends EditTextPreference {

	public FloatEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected String getPersistedString(String defaultReturnValue) {
		return String.valueOf(getPersistedFloat(0f));
	}

	@Override
	protected boolean persistString(String value) {
		return persistFloat(Float.valueOf(value));
	}
}
