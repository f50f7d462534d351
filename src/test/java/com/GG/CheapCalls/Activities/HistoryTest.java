/*
 * Seeds two call-log entries in the app database, then checks how the history list renders them.
 * Tap and long-press must both ask for confirmation and start the call screen, and Clear all must
 * empty the list and the database once confirmed. The yes helper presses a dialog's positive
 * button and drains the main looper, and text renders one row through the adapter to read a view's
 * text.
 */
package com.GG.CheapCalls.Activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.GG.IntCalls.R;

import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class HistoryTest extends AppTestBase {

	/** Entries show name, date/time and "mm:ss min"/"ss sec"; tap or long-press calls back; Clear all asks, then empties. */
	@Test
	public void historyListsCallsBackAndClears() {
		// 125 seconds must show as 02:05 min and 45 seconds as 45 sec; the second entry's name is
		// a number, which the list shows as Test call.
		app._db.historyAddLog("442071234567", 125, "Ann");
		app._db.historyAddLog("1234567890", 45, "500000000");
		HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		ListView list = history.getListView();
		assertEquals(2, list.getCount());
		// The list order is not fixed here, so Ann's position is found first and the other row is
		// 1 - ann.
		int ann = "Ann".equals(text(list, 0, R.id.txtContactName)) ? 0 : 1;
		assertEquals("02:05 min", text(list, ann, R.id.txtLength));
		assertEquals("Test call", text(list, 1 - ann, R.id.txtContactName));
		assertEquals("45 sec", text(list, 1 - ann, R.id.txtLength));
		// The expected text is derived from the row's stored time column (medium date, a space,
		// then time format), so it holds in any locale and clock setting.
		Cursor row = (Cursor) list.getItemAtPosition(ann);
		Date time = new Date(row.getLong(row.getColumnIndex("time")));
		assertEquals(DateFormat.getMediumDateFormat(app).format(time) + " " + DateFormat.getTimeFormat(app).format(time),
				text(list, ann, R.id.txtTime));

		shadowOf(list).performItemClick(ann);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Make call", "" + shadowOf(dialog).getTitle());
		yes(dialog);
		Intent call = shadowOf(history).getNextStartedActivity();
		assertEquals(IncallActivity.class.getName(), call.getComponent().getClassName());
		assertEquals("442071234567", call.getStringExtra("number"));
		assertEquals("Ann", call.getStringExtra("name"));
		assertEquals(false, call.getBooleanExtra("incoming", true));

		// Calls the long-click listener directly with a null view and id 0.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1 - ann, 0);
		yes(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("1234567890", shadowOf(history).getNextStartedActivity().getStringExtra("number"));

		click(history, R.id.btnClearAll);
		// Still two rows: Clear all only asks before deleting.
		assertEquals(2, list.getCount());
		yes(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(0, list.getCount());
		assertEquals(0, app._db.historyGetLog().getCount());
	}

	static void yes(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs what the button click posted before the test reads the results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(ListView list, int position, int id) {
		// Passing null as convertView makes the adapter build a fresh row for the position.
		View row = list.getAdapter().getView(position, null, list);
		return "" + ((TextView) row.findViewById(id)).getText();
	}
}
