/*
 * Checks the app's local storage without going through its screens: DB's typed preferences and
 * call log, the upgrade of a version-3 database as the History tab reads it, and FileUtils' trace
 * log and record-file names.
 */
package com.GG.CheapCalls.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.GG.IntCalls.Utils.DB;
import com.GG.IntCalls.Utils.FileUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class AppDataTest extends AppTestBase {

	/** Prefs by type, a missing key stores its default; call log newest first, cleared. */
	@Test
	public void prefsAndCallLog() throws Exception {
		DB db = new DB(app);
		assertEquals(7, db.getInt("Missing", 7));
		// Returns 7, not 9, because the first lookup already stored 7 under Missing.
		assertEquals(7, db.getInt("Missing", 9));
		db.putInt("Level", 3);
		db.putInt("Level", 4);
		assertEquals(4, db.getInt("Level", 0));
		db.putFloat("Mic", 1.5f);
		assertEquals(1.5f, db.getFloat("Mic", 0f), 0f);
		db.putBoolean("Beep", true);
		assertTrue(db.getBoolean("Beep", false));
		db.putString("Folder", "rec");
		assertEquals("rec", db.getString("Folder", ""));

		db.historyAddLog("111", 5, "Ann");
		long first = System.currentTimeMillis();
		// Waits for the clock to advance so the second entry's time is strictly later, making the
		// newest-first order unambiguous.
		waitFor(() -> System.currentTimeMillis() > first);
		db.historyAddLog("222", 65, "Bo");
		Cursor log = db.historyGetLog();
		assertEquals(2, log.getCount());
		log.moveToFirst();
		assertEquals("222", log.getString(log.getColumnIndex("withnumber")));
		assertEquals("Bo", log.getString(log.getColumnIndex("displayname")));
		db.historyClearAll();
		assertEquals(0, db.historyGetLog().getCount());
	}

	/** A version-3 database is upgraded, its events become the History tab's names. */
	@Test
	public void upgradeFromVersion3() {
		// The old file is created under the name sipclient before anything opens the database, so
		// the first open finds version 3 and upgrades it.
		File file = app.getDatabasePath("sipclient");
		file.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		old.execSQL("create table calllogs (_id integer primary key autoincrement, withnumber text not null,"
				+ " time integer not null, length integer not null, evnt text)");
		old.execSQL("create table prefs (_id integer primary key autoincrement, param_name text not null,"
				+ " param_val text not null)");
		// The old evnt column holds the name that must survive as the History entry's name.
		old.execSQL("insert into calllogs (withnumber, time, length, evnt) values ('15551230000', 1000, 65, 'Ann')");
		old.setVersion(3);
		old.close();

		HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		assertEquals("Ann", history._names.get(0).toString());
	}

	/** logTrace appends dated lines to CallRecorder/log.txt; record file names are sanitized and dated. */
	@Test
	public void traceLogAndRecordNames() throws Exception {
		ActivityController<BuyPopupActivity> buy = Robolectric.buildActivity(BuyPopupActivity.class).setup();
		// setup already resumed once, so pausing and resuming gives a second onResume and a second
		// trace line.
		buy.pause().resume();
		String external = Environment.getExternalStorageDirectory().getAbsolutePath();
		List<String> lines = Files.readAllLines(new File(external + "/CallRecorder/log.txt").toPath());
		assertEquals(2, lines.stream().filter(l -> l.matches("\\d\\d-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d: open buy popup")).count());

		String name = FileUtils.getRecordFileName("My Calls", "+1 555.123");
		// Spaces and dots in both the folder and the number become underscores while '+' stays; an
		// underscore, the date and a six-digit time follow.
		assertTrue(name, name.matches(Pattern.quote(external) + "/My_Calls/\\+1_555_123_\\d\\d-\\d\\d-\\d\\d_\\d{6}\\.wav"));
		assertEquals("a_b_c_d_e_f_g_h_i_j_k", FileUtils.sanitizeForFile("a.b\\c<d>e:f;g h\"i'j*k"));
	}
}
