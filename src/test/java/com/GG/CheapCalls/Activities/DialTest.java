/*
 * Exercises the Dial screen's keypad, Call button and contact picker through small helpers: type
 * presses digit keys, field reads the number field, call runs the Call handler and drains the main
 * looper, and clear empties the field. Results are read from toasts, from the intents the activity
 * starts and from values written to _db. A ContentProvider registered under the contacts authority
 * answers the phone lookups that follow a picked contact.
 */
package com.GG.CheapCalls.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.GG.IntCalls.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class DialTest extends AppTestBase {

	/**
	 * Indexed by digit value, so KEYS[d] is the button for digit d; type relies on this by
	 * subtracting '0'.
	 */
	static final int[] KEYS = { R.id.btnDial0, R.id.btnDial1, R.id.btnDial2, R.id.btnDial3, R.id.btnDial4,
			R.id.btnDial5, R.id.btnDial6, R.id.btnDial7, R.id.btnDial8, R.id.btnDial9 };

	static void type(DialActivity dial, String digits) {
		// Each character must be 0 to 9; anything else gives an index outside KEYS and throws
		// ArrayIndexOutOfBoundsException, e.g. '+' gives 43 - 48 = -5.
		for (char c : digits.toCharArray())
			click(dial, KEYS[c - '0']);
	}

	static String field(DialActivity dial) {
		return ((EditText) dial.findViewById(R.id.edtNumber)).getText().toString();
	}

	/** The Call button's onClick; the button itself stays disabled here, as Robolectric hands the receiver no Activity. */
	static void call(DialActivity dial) {
		dial.clickHandler(dial.findViewById(R.id.btnCall));
		// Idling the main looper runs what the handler posted, so toasts and started activities
		// exist before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** After Call the cursor is at the start: the cursor key takes it to the end, then delete empties the field. */
	static void clear(DialActivity dial) {
		click(dial, R.id.btnDial11);
		// Loops on the field text rather than a fixed count, so any length left behind is removed.
		while (!field(dial).isEmpty())
			click(dial, R.id.btnDialx);
	}

	/** Digits go in at the cursor, delete removes before it, the cursor key wraps, 15 digits at most, keys sound. */
	@Test
	public void keypadEditsAtTheCursor() {
		DialActivity dial = Robolectric.buildActivity(DialActivity.class).setup().get();
		// The pool is read by field name through reflection; marking the resource loaded lets
		// wasResourcePlayed see the key sounds.
		SoundPool pool = ReflectionHelpers.getField(dial, "_soundPool");
		shadowOf(pool).notifyResourceLoaded(R.raw.dtmf, true);

		type(dial, "123");
		assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.dtmf));
		// The cursor key steps one place left: after 123 the cursor sits between 2 and 3, so
		// typing 9 gives 1293.
		click(dial, R.id.btnDial11);
		type(dial, "9");
		assertEquals("1293", field(dial));
		// Delete removes the character before the cursor, first 9 then 2, leaving 13 with the
		// cursor after the 1.
		click(dial, R.id.btnDialx);
		click(dial, R.id.btnDialx);
		assertEquals("13", field(dial));
		// From position 1 the first press reaches the start and the second wraps to the end, so 4
		// is appended.
		click(dial, R.id.btnDial11);
		click(dial, R.id.btnDial11);
		type(dial, "4");
		assertEquals("134", field(dial));
		// The field holds 134, so 13 more digits would make 16; input stops at 15, so the final 7
		// is dropped.
		type(dial, "5678901234567");
		assertEquals("134567890123456", field(dial));
	}

	/** Prefix and flag shown; Call cleans the number, refuses wrong lengths and your own number, opens the call screen. */
	@Test
	public void callChecksAndOpensTheCallScreen() throws Exception {
		String self = registerNewAccount();
		DialActivity dial = Robolectric.buildActivity(DialActivity.class).setup().get();
		// On opening, the screen shows +1 and a non-null flag bitmap.
		assertEquals("+1", ((TextView) dial.findViewById(R.id.lblPrefix)).getText().toString());
		assertNotNull(((BitmapDrawable) ((ImageView) dial.findViewById(R.id.imgFlag)).getDrawable()).getBitmap());

		// Three digits fail the length check and give the incorrect_number toast.
		type(dial, "555");
		call(dial);
		assertEquals(dial.getString(R.string.incorrect_number), ShadowToast.getTextOfLatestToast());
		clear(dial);
		// The registered number without its first character, dialled under the +1 shown above, is
		// refused as the caller's own number, and no activity starts.
		type(dial, self.substring(1));
		call(dial);
		assertEquals("It is not possible to call yourself", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(dial).getNextStartedActivity());

		clear(dial);
		// The leading 00 is stripped as an access code and the 1 as the selected prefix, so the
		// field becomes 5559876543. The call goes to prefix plus number, 15559876543. With no
		// contact picked, the number also serves as the name, and it is saved as LastPhone.
		type(dial, "0015559876543");
		call(dial);
		assertEquals("5559876543", field(dial));
		Intent call = shadowOf(dial).getNextStartedActivity();
		assertEquals(IncallActivity.class.getName(), call.getComponent().getClassName());
		assertEquals("15559876543", call.getStringExtra("number"));
		assertEquals("15559876543", call.getStringExtra("name"));
		assertEquals("15559876543", dial._db.getString("LastPhone", ""));
	}

	/** A picked contact fills the field, a "+CC" number switches the country, several numbers offer a choice. */
	@Test
	public void contactPickFillsTheNumber() throws Exception {
		registerNewAccount();
		// Registered before the activity is built, so the lookup after a pick reaches this
		// provider.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		DialActivity dial = Robolectric.buildActivity(DialActivity.class).setup().get();

		click(dial, R.id.btnContacts);
		ShadowActivity.IntentForResult pick = shadowOf(dial).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(Phone.CONTENT_TYPE, pick.intent.getType());

		// Row 7 holds +44 20 7946 0000; the +44 switches the country to United Kingdom, and the
		// call goes to 44 plus the cleaned digits under the contact's display name.
		shadowOf(dial).receiveResult(pick.intent, Activity.RESULT_OK, picked("7"));
		assertEquals("United Kingdom", dial._db.getString("SelCountry", ""));
		assertEquals("+44", ((TextView) dial.findViewById(R.id.lblPrefix)).getText().toString());
		call(dial);
		Intent call = shadowOf(dial).getNextStartedActivity();
		assertEquals("442079460000", call.getStringExtra("number"));
		assertEquals("Ann Lee", call.getStringExtra("name"));

		// Row 8 gives two numbers, so a chooser titled Select a phone appears; item 1 is
		// 555-010-3000, which lands in the field as 5550103000, and SelPrefix then reads 1.
		shadowOf(dial).receiveResult(pick.intent, Activity.RESULT_OK, picked("8"));
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Select a phone", shadowOf(choice).getTitle().toString());
		shadowOf(choice).clickOnItem(1);
		assertEquals("5550103000", field(dial));
		assertEquals("1", dial._db.getString("SelPrefix", ""));
	}

	/**
	 * Builds a pick result whose data Uri ends in the given phone row id, the value the provider's
	 * query compares with args[0].
	 */
	static Intent picked(String id) {
		return new Intent().setData(Uri.withAppendedPath(Phone.CONTENT_URI, id));
	}

	/** Contacts provider stand-in: phone row 7 gives one number, row 8 answers with two (as a whole contact would). */
	public static class Contacts extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Every query gets the same five columns; the rows depend only on args[0] ("7" gives
			// one, "8" gives two, any other value an empty cursor), and args must hold at least
			// one element; projection, selection text and sort order are ignored.
			MatrixCursor rows = new MatrixCursor(new String[] { Phone._ID, Phone.NUMBER, Phone.DISPLAY_NAME,
					ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
					ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME });
			if (args[0].equals("7"))
				rows.addRow(new Object[] { 7, "+44 20 7946 0000", "Ann Lee", "Ann", "Lee" });
			if (args[0].equals("8")) {
				rows.addRow(new Object[] { 8, "+1 555 010 2000", "Bo Ek", "Bo", "Ek" });
				rows.addRow(new Object[] { 9, "555-010-3000", "Bo Ek", "Bo", "Ek" });
			}
			return rows;
		}

		/**
		 * The other provider methods do nothing: onCreate reports success and the write methods
		 * change no rows.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}
}
