/*
 * Lists the stored call history from the DB helper and lets the user call back an entry or clear
 * the whole log. Each onResume rebuilds the list: it requeries the log and copies the number, name
 * and id of every row into parallel lists whose positions match the list rows. It then binds the
 * cursor to row views through a custom binder that formats the name, call length and time. Tapping
 * or long-pressing a row opens a confirmation dialog, and Yes starts the in-call screen as an
 * outgoing call to that entry.
 */
package com.GG.CheapCalls.Activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.GG.IntCalls.R;
import com.GG.IntCalls.Utils.DB;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class HistoryActivity extends ListActivity {

	private static final String TAG = "CallLogActivity";
	/**
	 * Set in onCreate from the device's date and time settings, so these static formats follow the
	 * settings in effect when the latest instance was created.
	 */
	private static DateFormat DATE_FORMAT;
	private static DateFormat TIME_FORMAT;
	
	private DB db;
	private Cursor cursor;
	private ListView list;
	private SimpleCursorAdapter adapter;
	
	private Dialog _infoDialog;
	
	private String _selectedName;
	private String _selectedNumber;
	
	/**
	 * Parallel lists indexed by list position: entry i of each list belongs to the i-th cursor
	 * row, and _selected gets false for every row.
	 */
	protected ArrayList<CharSequence> _numbers = new ArrayList<CharSequence>();
	protected ArrayList<CharSequence> _names = new ArrayList<CharSequence>();
	protected ArrayList<Boolean> _selected = new ArrayList<Boolean>();
	protected ArrayList<Integer> _ids = new ArrayList<Integer>();

	@Override
	public void onCreate(Bundle savedInstanceState) { 
        	
		super.onCreate(savedInstanceState);
		
		DATE_FORMAT = android.text.format.DateFormat.getMediumDateFormat(getApplicationContext());
		TIME_FORMAT = android.text.format.DateFormat.getTimeFormat(getApplicationContext());
        
		setContentView(R.layout.history);

		list = getListView();
		
		db = new DB(getApplicationContext());
	}

    @Override
    protected void onResume() {

    	super.onResume();
    	
   		// Rebuilding here picks up calls logged while the screen was in the background.
   		populateList();
	}

    @Override
    protected void onDestroy() {

    	super.onDestroy();
    	
    	// The cursor is registered with startManagingCursor, so only the DB helper is closed here.
    	db.close();
    }
    
	public void clickHandler(View view) {
    	
    	// Any exception from a handler is shown to the user as a toast instead of propagating.
    	try {
	    	switch (view.getId()) {
	    		case R.id.btnClearAll:
	    			showClearAll();
	    			break;
	    		default:
	    			break;
	    	}
    	} 
    	catch (Exception ex) {
    		Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_SHORT).show();
    	}
	}
    
    private void populateList() {
    	
    	// The cached lists are emptied first, so a rebuild after resuming or clearing does not
    	// append duplicates.
    	_numbers.clear();
    	_names.clear();
    	_selected.clear();
    	_ids.clear();
    	
        // A fresh query on each call; the previous one is closed. startManagingCursor ties the
        // cursor's lifetime to this activity.
        if (cursor != null) {
        	stopManagingCursor(cursor);
        	cursor.close();
        }
        cursor = db.historyGetLog();

        Log.d(TAG, "cursor length: " + cursor.getCount() );

        startManagingCursor(cursor);
        
        // SimpleCursorAdapter pairs from[i] with to[i], but the binder below ignores the column
        // index and reads columns by name, so each of the three views shows the column chosen
        // there.
        String[] from = new String[] { "_id", "withnumber", "time", "length", "displayname" };
        int[] to = new int[] { R.id.txtContactName, R.id.txtTime, R.id.txtLength };
           
        // iterate once over all records to collect number and name of each entry
        // for the call dialog
        
        cursor.moveToFirst();

        // The cursor was moved to row 0 above; each pass reads the current row and then advances,
        // so an empty log skips the loop entirely.
        for (int i=0; i<cursor.getCount(); i++) {
        	
        	String number = cursor.getString(cursor.getColumnIndex("withnumber"));
        	int id = cursor.getInt(cursor.getColumnIndex("_id"));
        	String displayName = cursor.getString(cursor.getColumnIndex("displayname"));
        	
			// A display name equal to "500000000" is shown as "Test call" both in the call dialog
			// and, through the binder, in the row.
			if (displayName.contentEquals("500000000")) {
				displayName = "Test call";
			}

        	
        	_names.add(displayName);
        	_selected.add(false);
        	_numbers.add(number);    
        	_ids.add(id);
        	
        	cursor.moveToNext();
        }
        
        // Rewinds so the adapter starts from the first row.
        cursor.moveToFirst();
        
        adapter = new SimpleCursorAdapter(this, R.layout.history_list_item, cursor, from, to); 
                
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) { 
            	
            	// Returning false would let the adapter bind the view in its default way; all
            	// three mapped views are handled here.
            	boolean bound = false;
            	
            	if (view.getId() == R.id.txtContactName) {
            		
                	// show the stored display-name
                	String displayName = cursor.getString(cursor.getColumnIndex("displayname"));
        			
                    if (displayName.contentEquals("500000000")) {
                    	displayName = "Test call";
                    }
                	
        			TextView info = (TextView)view;
        			info.setText(displayName);

        			bound = true;
				}
            	else if (view.getId() == R.id.txtLength) {
            		
            		long calllength = cursor.getLong(cursor.getColumnIndex("length"));
            		
            		// For 125 seconds: minutes is 2 and seconds is 5, shown as "02:05 min"; for 45
            		// seconds minutes is 0 and the text becomes "45 sec".
            		long minutes = calllength / 60;
            		long seconds = calllength - (minutes * 60);
            		
            		String callLengthString = String.format("%02d:%02d min", minutes, seconds);
            		
            		if (minutes == 0) {
            			callLengthString = String.format("%02d sec", seconds);
            		}
            		
                    TextView info = (TextView) view;
                    info.setText(callLengthString);

                    bound = true;
				}
            	else if (view.getId() == R.id.txtTime) {
            		
                    TextView info = (TextView)view;

                	// The time column is read as milliseconds since the epoch, which is what Date
                	// expects.
                	Date date = new Date(cursor.getLong(cursor.getColumnIndex("time")));
                	
                	String sdate = DATE_FORMAT.format(date);
                	String stime = TIME_FORMAT.format(date);

                	info.setText(sdate + " " + stime);

                    bound = true;

                }
                
            	return bound;
            }
        });
        
        list.setAdapter(adapter);

		// The position is the row index, which matches the cached lists filled above.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				showCallDlg(position);
			}
		});

		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> av, View v, int pos, long id) {
				
				showCallDlg(pos);
				// Returning true marks the long press as consumed.
				return true;	
			}
		});
	}
    
	protected void showCallDlg(int pos) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// Copied into String fields so that callNumber can use them after the dialog closes.
		_selectedNumber = "" + _numbers.get(pos);
		_selectedName = "" + _names.get(pos);
		
		builder.setTitle("Make call");
		builder.setMessage("Call  " + _names.get(pos) + " ?");
		builder.setCancelable(true);

		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				callNumber();
			}
		});

		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});

		AlertDialog callDialog = builder.create();
		callDialog.show();
	}
    
	protected void showClearAll() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.mnuClearLog);
		builder.setMessage(R.string.wrnClearLog);
		// Not cancelable, so the user must answer Yes or No.
		builder.setCancelable(false);

		builder.setPositiveButton(R.string.wrnYes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// After all rows are deleted, the list is rebuilt at once, which replaces the
				// cursor and refills the cached lists from the now-empty log.
				db.historyClearAll();
				populateList();
			}
		});

		builder.setNegativeButton(R.string.wrnNo, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});

		AlertDialog clearAllDialog = builder.create();
		clearAllDialog.show();
	}
	
	private void callNumber() {
		
		Intent i = new Intent(this.getApplicationContext(), IncallActivity.class);
		
		// Opens the in-call screen as an outgoing call, passing the selected name and number as
		// extras.
		i.putExtra("incoming", false);
		i.putExtra("name", _selectedName);
		i.putExtra("number", _selectedNumber);
		
		startActivity(i);
	}
    
}
