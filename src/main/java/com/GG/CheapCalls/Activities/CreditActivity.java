/*
 * Runs the account screen. It shows the stored user name and password, sets two toggles from the
 * application's beep and hide-number flags, and routes button taps through clickHandler to prices,
 * credit purchase, help dialogs and a one-time phone number correction. The correction runs in
 * three steps: correctNumber checks the application's _changeNumber state and last balance,
 * getNewNumber reads and validates a number, and correctNumberUpdateServer posts it asynchronously
 * and, on success, stores the number the server returns and marks the correction as used. Buying
 * credit starts a popup for a result, so the balance is fetched again when the popup returns.
 */
package com.GG.CheapCalls.Activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.GG.IntCalls.R;
import com.GG.IntCalls.Utils.IFutureCallback;
import com.GG.IntCalls.Utils.PhoneUtil;
import com.GG.IntCalls.Utils.ServerApi;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CreditActivity extends CheapCallsActivity
{
    private static final String TAG = "CreditActivity";
    
    /**
     * Request code that buyCredit passes to startActivityForResult and onActivityResult matches;
     * any other request code is ignored there.
     */
    private static final int PAY_ACTIVITY = 1;
    
    /**
     * A new dialog is created for each correction request and dismissed by whichever callback
     * runs; the field is null before the first request.
     */
    ProgressDialog _progressDlg;

    int _lastError = 0;
    int _creditAmount = 0;
    float _currentCredit = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account);
        
        // Cleared to empty for this screen; the field is inherited from CheapCallsActivity.
        creditPrefixStr = "";
        
        // update user name display
        String sipyUser = _db.getString("SipyUser", "");
        // Both labels show the values read from _db, or an empty string when a key is absent;
        // after this, only a successful correction updates the name label.
        TextView userLabel = (TextView) findViewById(R.id.lblUserName);
        userLabel.setText(sipyUser);
        
        // update pwd display
        String sipyPwd = _db.getString("SipyPwd", "");
        TextView userPwd = (TextView) findViewById(R.id.lblPwd);
        userPwd.setText(sipyPwd);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Registered here and released in onPause, so the receiver is active only while the screen
        // is in the foreground; the three updates run again on every resume, so the toggles and
        // balance reflect changes made on other screens.
        registerBroadcastReceiver(true, false);
        
        updatePlayBeepDisplay();
        updateHideNumberDisplay();
        updateBalanceDisplay();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        unregisterBroadcastReceiver();
    }
	
    public void clickHandler(View v)
    {
    	// Called from the layout's click handlers; a view id not listed here does nothing.
    	switch(v.getId())
    	{
    	case R.id.btnPrice:
    		pricesClicked();
    		break;

		case R.id.btnBuyCredit:
			buyCredit();
			break;

	    case R.id.btnCorrect:
	    	correctNumber();
	    	break;
	    	
	    case R.id.btnBeepHelp:
	    	showHelp(R.string.infoTitle, R.string.playBeepHelp);
	    	break;
	    	
	    case R.id.btnHideNumberHelp:
	    	showHelp(R.string.infoTitle, R.string.hideNumberHelp);
	    	break;

		}
    }
    
    protected void correctNumber()
    {
		// The correction state is kept on the application object, so it outlives this activity and
		// is shared with any other code that reads it.
		SipClientApplication app = (SipClientApplication)getApplication();

		// check if this is the first time
		if(app._changeNumber==SipClientApplication.CHANGE_NUM_NOCREDIT || app._changeNumber==SipClientApplication.CHANGE_NUM_OK)
		{
			// These two states are recomputed from the balance on every tap, so a user who tops
			// up to $3 becomes eligible. CHANGE_NUM_CHANGED is never reset here, which keeps a
			// used correction blocked.
			if(app._lastBalance>=3)
				app._changeNumber = SipClientApplication.CHANGE_NUM_OK;
			else
				app._changeNumber = SipClientApplication.CHANGE_NUM_NOCREDIT;
		}

		// compose the message
		String msg = "";

		// Any other _changeNumber value leaves the message empty.
		if(app._changeNumber==SipClientApplication.CHANGE_NUM_OK)
			msg = "Please note: it is allowed to correct the number only once so type the numbers carefully";
		else if(app._changeNumber==SipClientApplication.CHANGE_NUM_CHANGED)
			msg = "You have already corrected your number once - it is not allowed to change it again";
		else if(app._changeNumber==SipClientApplication.CHANGE_NUM_NOCREDIT)
			msg = "You must have at least $3 credit in order to correct the number";
		
		// create and display the dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Worked case: with _lastBalance at 2.5 the state becomes NOCREDIT and the user sees the
        // $3 message with only OK; at 3.0 it becomes OK and Proceed leads to getNewNumber.
        builder.setTitle("Correct number");
        builder.setMessage(msg);
        builder.setCancelable(true);
        
        // Only CHANGE_NUM_OK offers a way forward. The other states get a single OK button that just
        // closes the dialog.
        if(app._changeNumber==SipClientApplication.CHANGE_NUM_OK)
        {
            builder.setPositiveButton("Proceed",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) 
                        {
                            getNewNumber();
                        }
                    });

            builder.setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) 
                        {
                        }
                    });
        }
        else
        {
            // A null listener still closes the dialog when OK is pressed.
            builder.setPositiveButton("OK", null);
        }

		Dialog dialog = builder.create();
        dialog.show();        
    }
    
    /**
     * Cleans the typed text with PhoneUtil.cleanNumber using the stored SelPrefix country code,
     * then prepends that prefix before the length check. An illegal length shows a toast and calls
     * getNewNumber again, so the prompt repeats until a valid number is entered or the user
     * cancels. Only a valid number reaches correctNumberUpdateServer.
     */
    protected void getNewNumber()
    {
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setCancelable(true);

        dlg.setTitle("Correct phone number");
        dlg.setMessage("Enter the correct phone number");

        // Set an EditText view to get user input 
        final EditText input = new EditText(this);
        dlg.setView(input);

        dlg.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int whichButton) 
            {
                // get the value
                String number = "" + input.getText();
                
                // get the country code
                String prefix = _db.getString("SelPrefix", "");
                
                // Run the line through the cleaner
                number = PhoneUtil.cleanNumber(number, prefix, getApplicationContext());
                
                // add the prefix
				number = prefix + number;
                
                // check validity
                if(!PhoneUtil.isLegalLength(number))
                {
                	Toast.makeText(getApplicationContext(), R.string.incorrect_number, Toast.LENGTH_LONG).show();
                	// Opens a fresh dialog with an empty field rather than reusing this one, so
                	// the rejected input is not shown again.
                	getNewNumber();
                }	
                else
                {
                	// update server
                	correctNumberUpdateServer(number);
                }                
            }
        });

        dlg.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int whichButton) 
            {
            }
        });

        dlg.show();		    	
    }

    /**
     * Sends the correction only when a SipyUser is stored; with an empty user nothing is shown and
     * no request is made. The current number is sent as phone and the corrected one as newphone,
     * along with a tip computed from the current user by calcTip and fixed appb and version
     * values.
     */
    protected void correctNumberUpdateServer(String newNumber)
    {
    	Log.d(TAG, "start correctNumber");

        _lastError = 0;
        
        // get user
        String sipyUser = _db.getString("SipyUser", "");

        // validate
        if(!sipyUser.contentEquals(""))
        {
            // get the tip
            String tip = String.valueOf(SipClientApplication.calcTip(sipyUser));

            String url = "https://registration.example/calls/change_num.php";                
            
            // write progress
            _progressDlg = new ProgressDialog(this);
            _progressDlg.setMessage("Processing...");
            _progressDlg.setIndeterminate(true);
            _progressDlg.setCancelable(false);
            // Not cancelable, so the spinner stays until one of the callbacks dismisses it.
            _progressDlg.show();
            
            List<NameValuePair> nameValuePairs;
            // 3 is only the initial capacity; the list grows to hold all five pairs.
            nameValuePairs = new ArrayList<NameValuePair>(3);

            nameValuePairs.add(new BasicNameValuePair("phone", sipyUser));
            nameValuePairs.add(new BasicNameValuePair("tip", tip));
            nameValuePairs.add(new BasicNameValuePair("newphone", newNumber));
            nameValuePairs.add(new BasicNameValuePair("appb", "cheap"));
            nameValuePairs.add(new BasicNameValuePair("version", "4"));	                

        	// setup the callback function
    		ServerApi serverApi = new ServerApi();
            // Request code 0 is passed through, and neither callback reads it.
            serverApi.fetchSSLArrayAsync(getApplicationContext(), nameValuePairs, true, url, 0, new IFutureCallback<List<String>>() 
            {
				@Override
				public void futureCallbackSuccess(int requestcode, List<String> result) 
				{
					// remove progress display
					_progressDlg.dismiss();
				
					Log.d(TAG, "got credit");

					// get server status
					String statusStr = result.get(0);
					// result.get(0) holds the numeric status and, on success, result.get(1) holds
					// the number the server confirms.
					int status = Integer.parseInt(statusStr);
					if(status==ServerApi.SUCCESS_CODE)
					{
						// get the new number
						final String newNumber = result.get(1);
						
						// mark the number as corrected
						SipClientApplication app = (SipClientApplication)getApplication();
						// The inner newNumber hides the method parameter, so the value saved to
						// SipyUser and shown on the label is the server's value, not the typed
						// one. Setting CHANGED makes correctNumber refuse any further correction
						// while the application object keeps this state.
						app._changeNumber = SipClientApplication.CHANGE_NUM_CHANGED;
						
						// update the DB 
						_db.putString("SipyUser", newNumber);
						
						// update display 
						runOnUiThread(new Runnable() 
						{
							// Posted with runOnUiThread because views may only be changed on the
							// UI thread.
							public void run() 
							{
						        // update user name display
						        TextView userLabel = (TextView) findViewById(R.id.lblUserName);
						        userLabel.setText(newNumber);
							}
						});
						
					}
					else
					{
						String msg;
						// Status 2 is reported as a number that already exists, and any other
						// non-success status gets the generic message. In both cases _changeNumber
						// and the stored user stay as they were, so the user can try again.
						if(status==2)
							msg = "This phone number already exist: please contact support for further instructions";
						else
							msg = "Error updating your selection";
							
						runOnUiThread(new Runnable() 
						{
							public void run() 
							{
								Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
							}
						});										
					}	
				}
		
				@Override
				public void futureCallbackError(int requestcode, int errorcode, Object obj) 
				{
					// A failed request dismisses the progress dialog on the UI thread and changes
					// no stored state.
					runOnUiThread(new Runnable() 
					{
						public void run() 
						{
							// remove progress display
							_progressDlg.dismiss();
							Toast.makeText(getApplicationContext(), "Error updating your selection", Toast.LENGTH_SHORT).show();
						}
					});										
				}
            });
        }
    }

    protected void updatePlayBeepDisplay()
    {
	    // get the application
	    SipClientApplication app = (SipClientApplication)getApplication();

	    ToggleButton playBeepToggle = (ToggleButton) findViewById(R.id.toggleBeep); 
	    // Sets the toggle from the application flag only; this method never writes the flag back.
	    playBeepToggle.setChecked(app._playBeep);
    }
    
    protected void updateHideNumberDisplay()
    {
	    // get the application
	    SipClientApplication app = (SipClientApplication)getApplication();

	    ToggleButton hideNumberToggle = (ToggleButton) findViewById(R.id.toggleHideNumber); 
	    hideNumberToggle.setChecked(app._blockAni);
    }

    /**
     * Used by both help buttons; the title and message are string resource ids.
     */
    protected void showHelp(int idTitle, int idText)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(idTitle);
        builder.setMessage(idText);
        builder.setCancelable(true);

        builder.setPositiveButton(R.string.wrnOK,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) 
                    {
                    }
                });

        Dialog dialog = builder.create();
        dialog.show();        
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) 
    {
    	// Runs for every result code from the purchase popup, including a cancel, so the balance
    	// is fetched again whenever the popup closes.
    	if(requestCode==PAY_ACTIVITY)
    	{
    		getBalance();
    	}
    }
    
    protected void pricesClicked()
    {
    	Intent newIntent = new Intent().setClass(getApplicationContext(), PricesActivity.class);
    	// Started without a result, since viewing prices does not change the balance.
    	startActivity(newIntent);
    }
    
    public void buyCredit()
    {
        Intent i = new Intent(getApplicationContext(), BuyPopupActivity.class);
        // Started for a result so that onActivityResult can refresh the balance.
        startActivityForResult(i, PAY_ACTIVITY);
    }

}
