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

	/** An empty field or a lone decimal point is no level: it is not stored and the stored level stays. */
	@Override
	protected boolean persistString(String value) {
		try {
			return persistFloat(Float.valueOf(value));
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
