package com.GG.IntCalls.Utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;

public class ContactUtil {

	protected Activity _activity;
	protected EditText _edt;
	protected EditText _edtName;
	protected int _resultID = 0;
	protected ArrayList<CharSequence> phones = new ArrayList<CharSequence>();

	/**
	 * Open the contact picker to obtain a phone number.
	 * @param resultID
	 * @param activity
	 */
	public void selectContact(final View view, final int resultID, final Activity activity, final EditText edt, final EditText edtName) {

		// Create intent to Open Contacts list
		_resultID = resultID; // opening Contacts
		_activity = activity;

		_edt = edt;
		_edtName = edtName;
		Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		activity.startActivityForResult(contactPickerIntent, resultID);
	}


	/**
	 * Handle a result activity.
	 * 
	 * Place this method in your activity's onActivityResult.
	 * 
	 * @param reqCode
	 * @param resultCode
	 * @param data
	 */
	public void onActivityResult(int reqCode, int resultCode, Intent data) {

		// check for errors
		if (resultCode != Activity.RESULT_OK || reqCode != _resultID) {
			return;
		}

		Cursor cursor = null;
		try {
			Uri result = data.getData();

			String contactName = _edtName.getText() + "";

			Cursor c = _activity.managedQuery(result, null, null, null, null);

			if (c.moveToFirst()) {
				contactName = c.getString(c.getColumnIndexOrThrow(android.provider.ContactsContract.Contacts.DISPLAY_NAME));
				_edtName.setText(contactName);
			}			

			// get last segment of the uri - this will be the _ID
			String id = result.getLastPathSegment();

			// setup query to get list of phone numbers from ContentResolver
			// ContentResolver access database of Android device
			cursor = _activity.getContentResolver().query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI,                          	// table: table to query, in this case its the database where number is stored Phone.CONTENT_URI  
					null,                                                                            					// columns: columns to return from query 
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",                      // selection: row filter
					new String[]{ id },                                                                 // selection args: the contact id
					null);                                                                           					// sort order: not needed

			// get column index - we will use the index to get the number of a particular contact
			int numberIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

			// iterate through each of the contacts in the cursor obj. and add the numbers to arraylist
			phones = new ArrayList<CharSequence>();

			while (cursor.moveToNext()) {
				String number = cursor.getString(numberIdx);
				phones.add(number);
			}

			if (phones.size() == 1) {
				String number = cleanNumber(phones.get(0) + "");
				_edt.setText(number); //Set the only one phone to text box directly
				_edt.setSelection(number.length(), number.length()); // Set cursor to the last

			} else if (phones.size() > 1) {
				showSelectPhoneDialog();
			}

		}
		catch (Exception e) {
			Log.e("ContactUtil", "contact lookup failed", e);
		}
		finally { // always close the cursor
			if (cursor != null) {
				cursor.close();
			}
		}		
	}

	protected void showSelectPhoneDialog() {
		CharSequence items[] = new CharSequence[phones.size()];
		for (int i = 0; i < phones.size(); i++) {
			items[i] = phones.get(i);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
		builder.setTitle("Select a phone");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				String number = cleanNumber(phones.get(item) + "");
				_edt.setText(number);
				_edt.setSelection(number.length(), number.length()); // Set cursor to the last
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}


	public static String cleanNumber(String number) {
		return number.replaceAll("[^\\d]", "");
	}


}
