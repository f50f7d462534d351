/*
 * Drives registration end to end. The country comes from the SIM operator, from the backend's
 * country reply, or from the user's pick, and a valid number is registered and stored in the
 * database. Several tests swap or stop the backend's reply and restore the United States reply in
 * finally, so later tests start alike. The existing-user test deletes the sipclient database, as a
 * reinstall would, and logs back in through ExistingUserActivity.
 */
package com.GG.CheapCalls.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.GG.IntCalls.R;
import com.GG.IntCalls.Utils.DB;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class RegisterTest extends AppTestBase {

	/**
	 * Sets the text directly, without key events.
	 */
	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private String latestMessage() {
		return "" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
	}

	private String label(Activity activity, int id) {
		return "" + ((TextView) activity.findViewById(id)).getText();
	}

	private TelephonyManager sim() {
		return app.getSystemService(TelephonyManager.class);
	}

	/** The SIM's MCC gives the country; a wrong length is refused, then the account is stored. */
	@Test
	public void simCountryThenRegistrationStoresTheAccount() throws Exception {
		// Set before the activity is built so setup reads this operator; it yields United Kingdom,
		// +44 and a disabled flag button.
		shadowOf(sim()).setNetworkOperator("23415");
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		assertEquals("United Kingdom", label(register, R.id.lblCountry));
		assertEquals("+44", label(register, R.id.lblPrefix));
		assertFalse(register.findViewById(R.id.btnFlag).isEnabled());

		// Five digits are refused with a dialog, and no progress dialog is created.
		type(register, R.id.edtPhone, "77009");
		click(register, R.id.btnOK);
		assertEquals(app.getString(R.string.Incorrect_phone_number), latestMessage());
		assertNull(register._progressDlg);

		// The local 07700 900123 is stored as 447700900123: 44 in front, spaces and the leading 0
		// removed.
		type(register, R.id.edtPhone, "07700 900123");
		click(register, R.id.btnOK);
		waitFor(register::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
		assertEquals("Registered successfully", ShadowToast.getTextOfLatestToast());
		assertEquals("447700900123", register._db.getString("SipyUser", ""));
		// The generated password has 8 characters; Timeout holds an encrypted id that decrypts to
		// a number above 100000 and encrypts back to the same string.
		assertEquals(8, register._db.getString("SipyPwd", "").length());
		long id = Long.parseLong(SipClientApplication.getDecryptedNum(register._db.getString("Timeout", "")));
		assertEquals(register._db.getString("Timeout", ""), SipClientApplication.getEncryptedNum("" + id));
		assertTrue(id > 100000);
		assertEquals("0", register._db.getString("block_ani", ""));
	}

	private RegisterActivity openWithServerCountry() throws Exception {
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		// Waits until the country request's progress dialog has closed.
		waitFor(() -> !register._progressDlg.isShowing());
		return register;
	}

	/** A SIM without operator asks getcountry.php; its shared-prefix names are mapped. */
	@Test
	public void serverCountryWhenTheSimHasNoOperator() throws Exception {
		// An empty operator string gives no SIM country, so the backend's reply is used.
		shadowOf(sim()).setNetworkOperator("");
		try {
			RegisterActivity register = openWithServerCountry();
			assertEquals("United States", label(register, R.id.lblCountry));
			assertEquals("1", register._db.getString("InitialPrefix", ""));
			assertFalse(register.findViewById(R.id.btnFlag).isEnabled());

			// Kazakhstan shares prefix 7 and is shown as +77; Russian Federation is shown and
			// stored as Russia.
			startBackendWith("Kazakhstan,7");
			assertEquals("+77", label(openWithServerCountry(), R.id.lblPrefix));
			startBackendWith("Russian Federation,7");
			register = openWithServerCountry();
			assertEquals("Russia", label(register, R.id.lblCountry));
			assertEquals("Russia", register._db.getString("InitialCountry", ""));
		} finally {
			startBackendWith("United States,1");
		}
	}

	/** No country anywhere enables the flag button; the pick becomes the initial country. */
	@Test
	public void noCountryLetsTheUserPickOne() throws Exception {
		shadowOf(sim()).setNetworkOperator("");
		// A null reply leaves no country at all, so the network message appears and the flag
		// button becomes enabled.
		startBackendWith(null);
		try {
			ActivityController<RegisterActivity> controller = Robolectric.buildActivity(RegisterActivity.class).setup();
			RegisterActivity register = controller.get();
			waitFor(() -> register.findViewById(R.id.btnFlag).isEnabled());
			assertEquals("Please check your network connection", latestMessage());

			type(register, R.id.edtPhone, "5551234567");
			click(register, R.id.btnOK);
			// OK without a country asks for one instead of registering.
			assertEquals(app.getString(R.string.Select_country), latestMessage());

			click(register, R.id.btnFlag);
			Intent started = shadowOf(register).getNextStartedActivityForResult().intent;
			CountriesActivity countries = Robolectric.buildActivity(CountriesActivity.class, started).setup().get();
			ListView list = countries.getListView();
			int germany = 0;
			// The position is found from each row map's country value, so it does not depend on
			// list order.
			while (!"Germany".equals(((Map<?, ?>) list.getItemAtPosition(germany)).get("country")))
				germany++;
			list.performItemClick(null, germany, germany);
			assertTrue(countries.isFinishing());

			// The picker's result is cancelled and empty; after pause and resume the register
			// screen shows the pick, which is already stored as InitialCountry and InitialPrefix.
			shadowOf(register).receiveResult(started, Activity.RESULT_CANCELED, new Intent());
			controller.pause().resume();
			assertEquals("Germany", register._db.getString("InitialCountry", ""));
			assertEquals("49", register._db.getString("InitialPrefix", ""));
			assertEquals("+49", label(register, R.id.lblPrefix));
		} finally {
			startBackendWith("United States,1");
		}
	}

	/** Status 3: a registered phone logs in with its password; Back cancels. */
	@Test
	public void registeredPhoneLogsInAsExistingUser() throws Exception {
		String user = registerNewAccount();
		DB db = new DB(app);
		// Password and encrypted id are kept so the login can be checked against them after the
		// database is deleted.
		String pwd = db.getString("SipyPwd", "");
		String internalId = db.getString("Timeout", "");
		db.close();
		// the app reinstalled: the phone's account is on the server only
		app.deleteDatabase("sipclient");

		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		// The registered number, typed without its first character.
		type(register, R.id.edtPhone, user.substring(1));
		click(register, R.id.btnOK);
		waitFor(() -> !register._progressDlg.isShowing());
		// The server already knows this phone; confirming opens ExistingUserActivity with the full
		// number as the phone extra.
		assertEquals(app.getString(R.string.This_account_already_exists), latestMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(register).getNextStartedActivityForResult().intent;
		assertEquals(ExistingUserActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(user, started.getStringExtra("phone"));

		ExistingUserActivity back = Robolectric.buildActivity(ExistingUserActivity.class, started).setup().get();
		click(back, R.id.btnBack);
		assertTrue(back.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());

		ExistingUserActivity existing = Robolectric.buildActivity(ExistingUserActivity.class, started).setup().get();
		click(existing, R.id.btnOK);
		// OK with an empty password starts no request, so no progress dialog exists.
		assertNull(existing._progressDlg);
		type(existing, R.id.edtPwd, pwd + "x");
		click(existing, R.id.btnOK);
		waitFor(() -> !existing._progressDlg.isShowing());
		assertEquals(app.getString(R.string.Incorrect_pwd), latestMessage());
		// A wrong password stores no user.
		assertEquals("", existing._db.getString("SipyUser", ""));

		type(existing, R.id.edtPwd, pwd);
		click(existing, R.id.btnOK);
		waitFor(existing::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(existing).getResultCode());
		assertEquals(user, existing._db.getString("SipyUser", ""));
		assertEquals(pwd, existing._db.getString("SipyPwd", ""));
		// A successful login restores user, password and encrypted id exactly as they were.
		assertEquals(internalId, existing._db.getString("Timeout", ""));

		// Passing OK back finishes the register screen with OK as well.
		shadowOf(register).receiveResult(started, Activity.RESULT_OK, new Intent());
		assertTrue(register.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
	}

	/** Registration statuses: an account on this device (10) offers the login; an unreachable server asks to check the network. */
	@Test
	public void serverStatusesAreShown() throws Exception {
		// A device id unique to this run, set before both registrations, so the second finds an
		// account on this device.
		shadowOf(sim()).setDeviceId("reg-device-" + newLocalNumber());
		registerNewAccount();
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(register, R.id.edtPhone, newLocalNumber());
		click(register, R.id.btnOK);
		waitFor(() -> !register._progressDlg.isShowing());
		assertEquals(app.getString(R.string.This_account_already_exists), latestMessage());

		stopBackend();
		try {
			click(register, R.id.btnOK);
			waitFor(() -> !register._progressDlg.isShowing());
			// With the backend stopped, the same OK gives the network message instead.
			assertEquals("Please check your network connection", latestMessage());
		} finally {
			startBackendWith("United States,1");
		}
	}
}
