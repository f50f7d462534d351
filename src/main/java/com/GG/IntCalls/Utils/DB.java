/*
 * Stores text key/value preferences and call-history rows in one SQLite database. The typed put
 * and get methods convert values to and from strings and go through prefsUpdatePref and getPref.
 * getPref also inserts the default the first time a key is read. Read and write handles are opened
 * lazily by openReadonly and openWriteable, reused while open, and released by close.
 */
package com.GG.IntCalls.Utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DB extends SQLiteOpenHelper {
	private static final int DATABASE_VERSION = 4;
	private static final String DATABASE_NAME = "sipclient";
	private static final String TABLE_PREFS = "prefs";
	public static class PrefsColumn {
	    public static final String _ID = "_id";
	    public static final String PARAM_NAME = "param_name";
	    public static final String PARAM_VAL = "param_val";
	}

	
	private static final String TABLE_HISTORY = "calllogs";
	public static class CallLogColumn {
	    public static final String _ID = "_id";							// row id
	    public static final String WITHNUMBER = "withnumber";			//Call to which number
	    public static final String LENGTH = "length";					//Length of the call
	    public static final String TIME = "time";						//Time when call
	    public static final String DISPLAY_NAME = "displayname";		//Contact display name
	    public static final String EVENT = "evnt";
	    public static final String TITLE = "title";
	    public static final String FILENAME = "filename";
	}

	private static final String SQL_CREATE_HISTORY = "create table " 
			+ TABLE_HISTORY 
			+ " (_id integer primary key autoincrement, " 
			+ CallLogColumn.WITHNUMBER + " text not null, " 
			+ CallLogColumn.TIME + " integer not null, " 
			+ CallLogColumn.LENGTH + " integer not null, " 
			+ CallLogColumn.DISPLAY_NAME + " text" 
			+ ");";

	private static final String SQL_CREATE_PREFS = "create table " 
			+ TABLE_PREFS
			+ " (_id integer primary key autoincrement, " 
			+ PrefsColumn.PARAM_NAME + " text not null, " 
			+ PrefsColumn.PARAM_VAL + " text not null" 
			+ ");";

	/**
	 * Timestamp that tells DB instances apart in the create and close log lines.
	 */
	private long instanceName = System.nanoTime();
	/**
	 * Separate handles for reads and writes; each is reopened only when null or closed.
	 */
	private SQLiteDatabase dbread, dbwrite;
	private Context context;
	private static final String TAG = "DB";

	public DB(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);

		this.context = context;
		Log.d(TAG, "db instance created: " + instanceName);
	}

	public DB(Context context) {
		this(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.i(TAG, "Create DB");
		// create new tables
		db.execSQL(SQL_CREATE_HISTORY);
		db.execSQL(SQL_CREATE_PREFS);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The same two statements run whatever the old version is.
		Log.i(TAG, "Update DB, " + oldVersion + ", " + newVersion);
		// This is only for modifying database
		db.execSQL("ALTER TABLE calllogs ADD displayname text");
		db.execSQL("update calllogs set displayname = evnt");
	}


	/**
	 * update returns the number of rows changed, so 0 means no row has this name and a new row is
	 * inserted; the result is then the new row id, or -1 if the insert fails. On an exception the
	 * value reached so far is returned.
	 */
	public long prefsUpdatePref(String param, String value) {
		long result = 0;
		try {
			openWriteable();
			ContentValues cv = new ContentValues();
			cv.put(PrefsColumn.PARAM_VAL, value);

			// check if already exists
			result = dbwrite.update(TABLE_PREFS, cv, PrefsColumn.PARAM_NAME + "=?", new String[]{ param });
			if (result == 0) {
				result = addPref(param, value);
			}
		} catch (Exception ex) {
			Log.d(TAG, ex.getMessage());
		}
		return result;
	}


	public void putString(String param, String value) {
		prefsUpdatePref(param, value);
	}

	public void	putInt(String param, int value) {
		prefsUpdatePref(param, String.valueOf(value));
	}

	public void putFloat(String param, float value) {
		prefsUpdatePref(param, String.valueOf(value));
	}

	/**
	 * Stored as "1" or "0" through putInt, matching the check in getBoolean.
	 */
	public void putBoolean(String param, boolean value) {
		putInt(param, value ? 1 : 0);
	}

	/**
	 * Inserts without checking for an existing row, so calling it directly for a name already
	 * present adds a duplicate; prefsUpdatePref avoids this.
	 */
	public long addPref(String param, String value) {
		openWriteable();
		ContentValues cv = new ContentValues();
		cv.put(PrefsColumn.PARAM_NAME, param);
		cv.put(PrefsColumn.PARAM_VAL, value);
		long result = dbwrite.insert(TABLE_PREFS, null, cv);

		return result;
	}


	/**
	 * Returns the value of the first matching row. If no row matches, the default is stored and
	 * returned, so getInt("x", 5) on a fresh database saves "5" and returns 5. On any exception
	 * the default is returned without being stored.
	 */
	public String getPref(String param, String defVal) {
		String string;
		Cursor cursor = null;
		try {
			openReadonly();
			cursor = dbread.query(TABLE_PREFS, null, PrefsColumn.PARAM_NAME + "=?", new String[]{ param }, null, null, null);

			if (cursor.moveToFirst()) {
				int index = cursor.getColumnIndex(PrefsColumn.PARAM_VAL);
				string = cursor.getString(index);
				cursor.close();
				return string;
			} else {
				cursor.close();
				addPref(param, defVal);
			}
		} catch (Exception ex) {
			if(cursor  != null)
			{
				cursor.close();
			}
			Log.d(TAG, ex.getMessage());
		}

		return defVal;
	}

	public String getString(String param, String defVal) {
		return getPref(param, defVal);
	}

	public int getInt(String param, int defVal) {
		// Parsing is outside getPref's try, so stored text that is not an integer throws
		// NumberFormatException to the caller.
		return Integer.parseInt(getPref(param, String.valueOf(defVal)));
	}

	public float getFloat(String param, float defVal) {
		return Float.parseFloat(getPref(param, String.valueOf(defVal)));

	}

	public boolean getBoolean(String param, boolean defVal) {
		// Any stored value other than 1 reads as false.
		return getInt(param, defVal ? 1 : 0) == 1;
	}


	/**
	 * Log a call
	 * 
	 * @param withnumber
	 * @param length
	 * @param displayName
	 * @return
	 */
	public long historyAddLog(String withnumber, long length, String displayName) {
		openWriteable();
		ContentValues cv = new ContentValues();
		cv.put(CallLogColumn.WITHNUMBER, withnumber);
		cv.put(CallLogColumn.LENGTH, length);
		// Each row is stamped with the current time in milliseconds, which historyGetLog sorts on.
		cv.put(CallLogColumn.TIME, System.currentTimeMillis());		
		cv.put(CallLogColumn.DISPLAY_NAME, displayName);		

		long result = dbwrite.insert(TABLE_HISTORY, null, cv);
		return result;
	}


	/**
	 * Get list of calls logs
	 * 
	 * @return A cursor over all call logs, newest first
	 */
	public Cursor historyGetLog() {
		openReadonly();
		Cursor cursor = dbread.query(TABLE_HISTORY,	// table name
				null, 				// cols: null = all cols
				null, 				// where: null = no conditions
				null, 				// args: of conditions
				null, 				// groupBy
				null, 				// having
				CallLogColumn.TIME + " DESC"); 	// sortBy

		return cursor;
	}

	/**
	 * Delete all data from call logs table
	 * 
	 * @return
	 */
	public int historyClearAll() {
		openWriteable();
		// A null where clause deletes every row; the count of deleted rows is returned.
		int result = dbwrite.delete(TABLE_HISTORY, null, null);
		return result;
	}

	/**
	 * Closes both handles if they exist; openReadonly and openWriteable reopen them on next use.
	 */
	public void close() {
		if (dbread != null) {
			dbread.close();
		}
		if (dbwrite != null) {
			dbwrite.close();
		}

		Log.d(TAG, "db instance close  :" + instanceName);
	}

	public void openReadonly() {
		if (dbread != null && dbread.isOpen() == true) {
			return;
		}

		dbread = getReadableDatabase();
	}

	public void openWriteable() {
		if (dbwrite == null || dbwrite.isOpen() == false) {
			dbwrite = getWritableDatabase();
		}
	}

}
