/*
 * Drives the settings screen from the main menu and checks each change against the app's DB and
 * the preference summaries. It also covers what the main screen does when it comes back. If SIP
 * was already registered, returning rebuilds the pjsua Endpoint and registers again. If SIP never
 * got its server, returning leaves the SIP flags unset.
 */
package com.GG.CheapCalls.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;

import com.lanbedex.sip.Sip;

import org.junit.Test;
import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.Endpoint;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SettingsTest extends AppTestBase {

	/** Settings (main menu) stores each change in the app DB with its summary; back on the main screen SIP is set up and registered anew. */
	@Test
	public void changedSettingsAreStoredAndReinitialiseSip() throws Exception {
		registerNewAccount();
		Robolectric.buildActivity(DialActivity.class).setup();
		waitFor(() -> app.sipRegistered);
		// The Endpoint is captured after the first registration, so a later identity check proves
		// SIP was rebuilt rather than reused.
		Endpoint before = Sip._ep;
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// Menu item 2 is expected to start PrefActivity. Its intent is reused below so the
		// settings screen opens as the phone would open it.
		shadowOf(main.get()).clickMenuItem(2);
		Intent settings = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(PrefActivity.class.getName(), settings.getComponent().getClassName());

		// Main is paused while settings are in front, and its later resume is what triggers the
		// re-setup.
		main.pause();
		ActivityController<PrefActivity> prefs = Robolectric.buildActivity(PrefActivity.class, settings).setup();
		PrefActivity pref = prefs.get();
		// A preference with no stored value shows "<not set>" as its summary.
		assertEquals("<not set>", "" + pref.findPreference("RecordFolder").getSummary());
		((CheckBoxPreference) pref.findPreference("Echo")).setChecked(true);
		((EditTextPreference) pref.findPreference("RecordFolder")).setText("Calls");
		((EditTextPreference) pref.findPreference("MicLevelStd")).setText("0.5");
		// Each setter writes to app._db at once, with no need to close the screen first.
		assertTrue(app._db.getBoolean("Echo", false));
		assertEquals("Calls", app._db.getString("RecordFolder", ""));
		assertEquals(0.5f, app._db.getFloat("MicLevelStd", 0f), 0f);
		assertEquals("Calls", "" + pref.findPreference("RecordFolder").getSummary());
		assertEquals("0.5", "" + pref.findPreference("MicLevelStd").getSummary());
		// a cleared level is no number: the stored one stays
		((EditTextPreference) pref.findPreference("MicLevelStd")).setText("");
		assertEquals(0.5f, app._db.getFloat("MicLevelStd", 0f), 0f);

		prefs.pause().stop().destroy();
		main.resume();
		// Waits for both the app's flag and the pjsua Account itself to report registered.
		waitFor(() -> app.sipRegistered && ((Account) Sip._account).isRegistered());
		assertNotSame(before, Sip._ep);
		// The new record folder has reached the call data used after reinitialisation.
		assertEquals("Calls", app.getCallData().recordFolder);
	}

	/** A setting changed before SIP has its server from init2.php leaves the main screen as it is. */
	@Test
	public void changeBeforeSignInDoesNotReinitialiseSip() throws Exception {
		registerNewAccount();
		// Dial never ran, so init2.php was never called and SIP has no server yet.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup().pause();
		ActivityController<PrefActivity> prefs = Robolectric.buildActivity(PrefActivity.class).setup();
		((CheckBoxPreference) prefs.get().findPreference("Echo")).setChecked(true);
		prefs.pause().stop().destroy();
		main.resume();
		// Neither a pending re-setup nor an initialised SIP may result.
		assertFalse(app._shouldInitsip || app.getSipInitialized());
	}
}
