/*
 * Runs calls end to end on the emulated phone: DialActivity signs in over SIP, and IncallActivity
 * is built from the Intent the Dial tab starts. The SIP layer's static Sip._account,
 * Sip._currentCall and Sip._recordFilename are inspected directly. Checks cover the timer, DTMF,
 * mute and speaker, and the history row each call writes. They also cover calls that cannot be
 * placed, audio settings and recording restored after reinitialising, and a refused registration.
 */
package com.GG.CheapCalls.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.GG.IntCalls.R;
import com.lanbedex.sip.Sip;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AudioMedia;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;

public class CallTest extends AppTestBase {

	/** Test call places the SIP call; state, duration, DTMF, Mute, Speaker; hang-up logs, closes, shows the ad, refreshes credit. */
	@Test
	public void testCallIsPlacedTimedAndLogged() throws Exception {
		// Robolectric's frames would otherwise move the fake clock 15 ms on every timer tick
		ShadowChoreographer.setFrameDelay(Duration.ZERO);
		// under Robolectric the Dial receiver's (Activity) context cast fails, so only a resume shows "Ready"
		DialActivity dial = signIn().pause().resume().get();
		assertTrue(dial.findViewById(R.id.btnTestCall).isEnabled());
		click(dial, R.id.btnTestCall);
		Intent started = shadowOf(dial).getNextStartedActivity();
		IncallActivity call = Robolectric.buildActivity(IncallActivity.class, started).setup().get();
		assertEquals("Test Call", text(call, R.id.lblName));
		assertEquals("1234567890", text(call, R.id.lblNumber));
		// The label changes from Calling.. to 00:00 when the call-answered event starts the timer.
		waitFor(() -> text(call, R.id.lblState).equals("00:00"));
		assertTrue(((Account) Sip._account).isRegistered());

		key(call, "5");
		key(call, "#");
		// Each keypad button sends its label as the DTMF digit, so the sent string collects the
		// digits in order.
		assertEquals("5#", Sip._currentCall.getDtmfSent());
		AudioMedia media = AudioMedia.typecastFromMedia(Sip._currentCall.getMedia(0));
		click(call, R.id.btnMute);
		assertEquals(0f, media.getAdjustRxLevel(), 0);
		click(call, R.id.btnMute);
		assertEquals(1f, media.getAdjustRxLevel(), 0);
		AudioManager audio = app.getSystemService(AudioManager.class);
		click(call, R.id.btnSpeaker);
		assertTrue(audio.isSpeakerphoneOn());
		click(call, R.id.btnSpeaker);
		assertFalse(audio.isSpeakerphoneOn());

		// The once-a-second timer runs as the fake clock moves 65 s; 65 / 60 = 1 and 65 % 60 = 5,
		// hence 01:05.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
		assertEquals("01:05", text(call, R.id.lblState));
		// Zeroed so that the delayed credit refresh after hang-up shows up when it sets 0.25
		// again.
		app._lastBalance = 0;
		click(call, R.id.btnHangup);
		waitFor(call::isFinishing);
		assertLastCall("1234567890", 65, "Test Call");

		// The interstitial is loaded on hang-up and no longer loaded a second later; the credit
		// refresh arrives after two more seconds.
		assertTrue(dial._interstitial.isLoaded());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(dial._interstitial.isLoaded());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		waitFor(() -> app._lastBalance == 0.25);
	}

	/** A call that can't be placed (SIP not signed in, or refused by the SIP stack) is logged with 0 s and closes; the refused URI interleaves the number with the internal id. */
	@Test
	public void unplaceableCallsAreLoggedAndClosed() throws Exception {
		// SIP is not signed in yet, so placing fails at once: the label keeps Calling.., the
		// screen finishes and the row has 0 s.
		IncallActivity call = start("442071234567", "Ann");
		assertEquals("Calling..", text(call, R.id.lblState));
		assertTrue(call.isFinishing());
		assertLastCall("442071234567", 0, "Ann");

		signIn();
		// Recovers the internal id from the stored Timeout value for the URI check below.
		String id = String.valueOf((Long.parseLong(app._db.getString("Timeout", "")) - 3171) / 97);
		assertTrue(start("9#", "Bob").isFinishing());
		assertLastCall("9#", 0, "Bob");
		String uri = "sip:" + id.charAt(0) + "9" + id.charAt(1) + "#" + id.substring(2) + "@sip.server.example";
		assertTrue(uri, ShadowLog.getLogsForTag("Sip").stream().anyMatch(l -> l.msg.endsWith("invalid destination URI " + uri)));

		app._db.putString("Timeout", "");
		assertTrue(start("442071234567", "Cy").isFinishing());
		assertLastCall("442071234567", 0, "Cy");
	}

	/** In-call audio set and restored, recording into the record folder, destroy mid-call ends it and re-initialising signs in again. */
	@Test
	public void sipAudioRecordingAndReinit() throws Exception {
		registerNewAccount();
		app._db.putString("RecordFolder", "CallRec");
		AudioManager audio = app.getSystemService(AudioManager.class);
		// Set to non-default values before the call, so the test can see them changed during the
		// call and restored afterwards.
		audio.setMode(AudioManager.MODE_RINGTONE);
		audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 1, 0);
		signIn();

		IncallActivity call = start("442071234567", "Ann");
		waitFor(() -> text(call, R.id.lblState).equals("00:00"));
		assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
		// During the call the voice stream is 80% of its maximum, truncated to an int.
		assertEquals((int) (audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL) * 0.8), audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
		File wav = new File(Sip._recordFilename);
		assertEquals(new File(Environment.getExternalStorageDirectory(), "CallRec"), wav.getParentFile());
		assertTrue(wav.getName(), wav.getName().matches("442071234567_\\d\\d-\\d\\d-\\d\\d_\\d{6}\\.wav") && wav.exists());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Reinitialising after 2 s of the call ends it, so its history row has 2 seconds.
		app.reinitAndRegisterSip();
		waitFor(() -> call.isFinishing() && app.sipRegistered);
		assertTrue(((Account) Sip._account).isRegistered());
		assertLastCall("442071234567", 2, "Ann");
		assertEquals(AudioManager.MODE_RINGTONE, audio.getMode());
		assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
		// In the 44-byte WAV header, the little-endian int at offset 40 is the data length, which
		// must equal the file length minus 44.
		try (RandomAccessFile f = new RandomAccessFile(wav, "r")) {
			byte[] head = new byte[44];
			f.readFully(head);
			ByteBuffer b = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
			assertEquals("RIFF WAVE", new String(head, 0, 4) + " " + new String(head, 8, 4));
			assertTrue(f.length() > 44);
			assertEquals(f.length() - 44, b.getInt(40));
		}
	}

	/** A registration the SIP server refuses is not reported as registered. */
	@Test
	public void refusedRegistrationIsNotReported() throws Exception {
		app._sipServer = "sip.server.example";
		app.initCallSettings();
		app.getCallData().pwd = "";
		app.initSipLib();
		waitFor(() -> app.sipInitialized);
		app.registerSip();
		waitFor(() -> ShadowLog.getLogsForTag("Sip").stream().anyMatch(l -> l.msg.equals("registration error UNAUTHORIZED")));
		// Gives a late registration callback time to arrive and drains it before checking the
		// flag.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(app.sipRegistered);
	}

	ActivityController<DialActivity> signIn() throws Exception {
		// Registers only when no account is stored, so a test can register and adjust settings
		// first.
		if (app._db.getString("SipyUser", "").isEmpty())
			registerNewAccount();
		ActivityController<DialActivity> dial = Robolectric.buildActivity(DialActivity.class).setup();
		waitFor(() -> app.sipRegistered);
		return dial;
	}

	IncallActivity start(String number, String name) {
		Intent intent = new Intent(app, IncallActivity.class).putExtra("incoming", false).putExtra("number", number).putExtra("name", name);
		return Robolectric.buildActivity(IncallActivity.class, intent).setup().get();
	}

	void assertLastCall(String number, long seconds, String name) {
		Cursor log = app._db.historyGetLog();
		assertTrue(log.moveToFirst());
		assertEquals(number, log.getString(log.getColumnIndex("withnumber")));
		assertEquals(seconds, log.getLong(log.getColumnIndex("length")));
		assertEquals(name, log.getString(log.getColumnIndex("displayname")));
	}

	static String text(IncallActivity activity, int id) {
		return "" + ((TextView) activity.findViewById(id)).getText();
	}

	static void key(IncallActivity activity, String digit) {
		ArrayList<View> found = new ArrayList<>();
		// Finds keypad buttons by their label text, the same text clickHandler sends as DTMF.
		activity.getWindow().getDecorView().findViewsWithText(found, digit, View.FIND_VIEWS_WITH_TEXT);
		for (View v : found)
			if (v instanceof Button)
				v.performClick();
	}
}
