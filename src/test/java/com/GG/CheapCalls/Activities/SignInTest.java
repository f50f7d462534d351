package com.GG.CheapCalls.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.GG.IntCalls.R;
import com.lanbedex.sip.Sip;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.pjsip.pjsua2.Account;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class SignInTest extends AppTestBase {

	final List<String> connectivity = new ArrayList<>();

	/** Resumes the Dial tab, recording every text its connectivity label shows. */
	DialActivity resumeDial() {
		ActivityController<DialActivity> controller = Robolectric.buildActivity(DialActivity.class).create();
		DialActivity dial = controller.get();
		((TextView) dial.findViewById(R.id.lblConnectivity)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				connectivity.add(s.toString());
			}
		});
		// Android hands a receiver the Activity it was registered on, Robolectric its ContextImpl
		// (which the screen's receiver cannot cast): network changes are re-delivered as Android does
		app.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				if (!dial.isFinishing())
					dial.broadcastReceiver.onReceive(dial, intent);
			}
		}, new IntentFilter(SipClientApplication.ACTION_NETWORK));
		controller.start().postCreate(null).resume().visible();
		return dial;
	}

	static String text(Activity activity, int id) {
		return "" + ((TextView) activity.findViewById(id)).getText();
	}

	static boolean ready(DialActivity dial) {
		return "Ready".equals(text(dial, R.id.lblConnectivity));
	}

	/** init2.php fills the settings, SIP registers, Dial goes Connecting.. then Ready, a notification and the gift show. */
	@Test
	public void dialResumeSignsInAndAnnouncesTheGift() throws Exception {
		registerNewAccount();
		DialActivity dial = resumeDial();
		waitFor(() -> ready(dial));

		assertTrue(connectivity.indexOf("Connecting..") >= 0);
		assertTrue(connectivity.indexOf("Connecting..") < connectivity.indexOf("Ready"));
		assertTrue(dial.findViewById(R.id.btnCall).isEnabled());
		assertTrue(dial.findViewById(R.id.btnTestCall).isEnabled());
		assertTrue(((Account) Sip._account).isRegistered());
		assertEquals(1, app._pricePlan);
		assertEquals("$0.25", text(dial, R.id.lblCredit));
		assertEquals("sip.server.example", app._sipServer);
		List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
		assertEquals(1, shown.size());
		assertEquals("Connected and ready to call", shadowOf(shown.get(0)).getContentText());
		AlertDialog gift = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Congratulations, you got a gift!", shadowOf(gift).getTitle());
		assertTrue(shadowOf(gift).getMessage().toString().contains("$0.25"));
	}

	/** Without the server Dial offers Retry; once the server is back Retry signs in. */
	@Test
	public void networkFailureOffersRetry() throws Exception {
		registerNewAccount();
		stopBackend();
		DialActivity dial;
		AlertDialog error;
		try {
			dial = resumeDial();
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "Please check your network connection and then Retry"
					.equals("" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
			error = ShadowAlertDialog.getLatestAlertDialog();
			assertFalse(app.sipInitialized);
			assertEquals("Not registered", text(dial, R.id.lblConnectivity));
		} finally {
			startBackendWith("United States,1");
		}
		// the restarted server has forgotten every account
		registerNewAccount();
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> ready(dial));
		assertTrue(((Account) Sip._account).isRegistered());
	}

	/** Plan 999 from init2.php tells the user the country is not supported, on the screen's window. */
	@Test
	public void unservedCountrySaysNotSupported() throws Exception {
		registerNewAccount();
		app._db.putString("InitialPrefix", "993");
		resumeDial();
		waitFor(() -> app.sipRegistered);
		Dialog notSupported = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof AlertDialog && "This country is not supported".equals("" + shadowOf((AlertDialog) dialog).getMessage()))
				notSupported = dialog;
		assertEquals(999, app._pricePlan);
		assertTrue(notSupported != null);
		// a dialog on the application context has no window token: a phone refuses it with BadTokenException
		assertTrue(((ContextWrapper) notSupported.getContext()).getBaseContext() instanceof Activity);
	}

	/** A stored version other than the manifest's is reported (verupdate1.php) and then stored. */
	@Test
	public void changedVersionIsReported() throws Exception {
		registerNewAccount();
		app._db.putString("AppVersion", "3");
		resumeDial();
		waitFor(() -> app.sipRegistered && "4".equals(app._db.getString("AppVersion", "")));
	}

	/** Rules: losing the network says so and disables calling. */
	@Test
	public void lostNetworkDisablesCalling() throws Exception {
		registerNewAccount();
		DialActivity dial = resumeDial();
		waitFor(() -> ready(dial));

		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(() -> "No network".equals(text(dial, R.id.lblConnectivity)));
		assertFalse(dial.findViewById(R.id.btnCall).isEnabled());
		assertFalse(dial.findViewById(R.id.btnTestCall).isEnabled());
	}

	/** A message from the server (init2.php) shows a dialog whose View opens its page. */
	@Test
	public void serverMessageShowsADialog() throws Exception {
		startBackendWith("United States,1", "--message", "New low rates", "--message-url", "http://www.callservice.example/news");
		try {
			registerNewAccount();
			DialActivity dial = resumeDial();
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
					&& "New low rates".equals("" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			Intent page = shadowOf(dial).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, page.getAction());
			assertEquals("http://www.callservice.example/news", page.getDataString());

			// the application's form of the dialog, on the screen's window, opens the page in a new task
			app.showMsgFromServer(dial, "New low rates");
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue((shadowOf(app).getNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
			app._msgUrl = null;
			app.showMsgFromServer(dial, "No page");
			assertEquals("No page", "" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		} finally {
			startBackendWith("United States,1");
		}
	}
}
