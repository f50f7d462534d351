/*
 * Signs in an existing user by password. The screen takes the phone number from its launching
 * intent and reads the typed password when OK is pressed. It posts both, with device details, to
 * the registration server as one background SSL request, and a progress dialog blocks the screen
 * until a callback runs. On a success status the returned credentials go into the _db store and
 * the promotion onto the application object, then the screen finishes with RESULT_OK. Any other
 * status opens an error alert, a transport failure shows a toast, and Back finishes with
 * RESULT_CANCELED.
 */
package com.GG.CheapCalls.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.GG.IntCalls.R;
import com.GG.IntCalls.Utils.IFutureCallback;
import com.GG.IntCalls.Utils.ServerApi;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ExistingUserActivity extends CheapCallsActivity {

	/**
	 * Created once in onCreate and used for the server request sent on each OK press.
	 */
	ServerApi _serverApi;
	final int ALERT_CODE = 3;
	/**
	 * A new dialog is created on each OK press and dismissed by whichever callback runs; the field
	 * holds only the latest one.
	 */
	ProgressDialog _progressDlg;
	
	/**
	 * _userPhone is replaced in onCreate by the "phone" intent extra; _userPwd is set only by
	 * getSelections, and only once the password field is non-empty.
	 */
	String _userPhone = "";
	String _userPwd = "";
	/**
	 * Holds the last non-success status returned by the server; it is written only in the else
	 * branch of the success callback.
	 */
	int _lastError = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState)  {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.existing_user);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		_serverApi = new ServerApi();
		
		Intent intent = getIntent();
		// Null if the launching intent has no "phone" extra; the value is sent unchanged as the
		// phone parameter and is also passed to calcTip.
		_userPhone = intent.getStringExtra("phone");
	}

    @Override
    protected void onResume() {

    	super.onResume();
    }
    
    /**
     * Shared click target for the layout's buttons; any id other than btnOK and btnBack is
     * ignored.
     */
    public void clickHandler(View view) {

	    switch (view.getId()) {
	    	case R.id.btnOK:
	    		okClicked();
	    		break;
	    	case R.id.btnBack: {
	    		Intent data = new Intent();
	   		
	    		// getParent() is non-null when this activity is embedded in another, so the result
	    		// is set on that parent instead.
	    		if (getParent() == null) {
	    			setResult(Activity.RESULT_CANCELED, data);
	    		}
	    		else {
	    			getParent().setResult(Activity.RESULT_CANCELED, data);
	    		}
	   		
	    		finish();
	       		break;
	    	}
	    }
    }
    
    protected void okClicked() {
    	
    	// An empty password stops here, with no message and no request.
    	if (getSelections() == false)
    		return;

    	TelephonyManager tm = (TelephonyManager)getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
    	String udid = tm.getDeviceId();
    	String url = "https://reg.voip-service.example/cheapcalls/new_user2.php";
    	
    	String country = _db.getString("SelCountry", "");
    	// For example, a device named "generic" on release "4.4" yields "generic 4.4".
    	String deviceModel = Build.DEVICE + " " + Build.VERSION.RELEASE;
    	String tip = String.valueOf(SipClientApplication.calcTip(_userPhone));
    	
    	// The capacity is only a hint; fourteen pairs are added below.
    	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(10);
    	
        // newuser is sent as "0" on this existing-user path; email, token and adid are sent empty.
        nameValuePairs.add(new BasicNameValuePair("newuser", "0"));
        nameValuePairs.add(new BasicNameValuePair("pwd", _userPwd));
        nameValuePairs.add(new BasicNameValuePair("phone", _userPhone));
        nameValuePairs.add(new BasicNameValuePair("email", ""));
        nameValuePairs.add(new BasicNameValuePair("phonetype", "1"));
        nameValuePairs.add(new BasicNameValuePair("phonemodel", deviceModel));
        nameValuePairs.add(new BasicNameValuePair("app", "android_cheap4"));
        nameValuePairs.add(new BasicNameValuePair("appb", "cheap"));
        nameValuePairs.add(new BasicNameValuePair("udid", udid));
        nameValuePairs.add(new BasicNameValuePair("token", ""));
        nameValuePairs.add(new BasicNameValuePair("country", country));
        nameValuePairs.add(new BasicNameValuePair("adid", ""));
    	nameValuePairs.add(new BasicNameValuePair("tip", tip));
    	nameValuePairs.add(new BasicNameValuePair("version", "4"));
        
		_progressDlg = new ProgressDialog(this);
      
		_progressDlg.setMessage("Processing...");
		_progressDlg.setIndeterminate(true);
		// Because it is not cancelable, the user cannot dismiss it; only the callbacks below
		// remove it.
		_progressDlg.setCancelable(false);
		_progressDlg.show();
           
        // Request code 0 is passed back to the callbacks, but they do not check it.
        _serverApi.fetchSSLArrayAsync(getApplicationContext(), nameValuePairs, true, url, 0, new IFutureCallback<List<String>>() {

            @Override
            public void futureCallbackSuccess(int requestcode, List<String> result) {
            	
                // The reply is read by position: index 0 is the status, and on success indexes 1
                // to 4 are password, user name, internal ID and promotion.
                String statusStr = result.get(0);
                int status = Integer.parseInt(statusStr);

                if (status == ServerApi.SUCCESS_CODE) {
                	
                    String pwd = result.get(1);
                    String user = result.get(2);
                    String internalID = result.get(3);
                    String promotion = result.get(4);
                   
                    // convert the internal ID to a value to be used only inside this application
                    internalID = SipClientApplication.getEncryptedNum(internalID);

                    // These keys are written only after a success status, so a failed login leaves
                    // any previously stored credentials as they were.
                    _db.putString("SipyPwd", pwd);
                    _db.putString("SipyUser", user);
                    // the encrypted internal id is stored under the "Timeout" key
                    _db.putString("Timeout", internalID);
                    _db.putString("block_ani", "0");           
                   	
                    SipClientApplication app = (SipClientApplication)ExistingUserActivity.this.getApplication();
               		// The promotion is kept on the application object, not in _db.
               		app._promotion = promotion;                  	

               		// NOTE: we are not in UI thread so we must "post" everything to user interface thread...
                   	ExistingUserActivity.this.runOnUiThread(new Runnable() {
                   		public void run() {
                   			_progressDlg.dismiss();
                   			Toast.makeText(getApplicationContext(), "Logged in successfully", Toast.LENGTH_SHORT).show();

                   			Intent data = new Intent();
            
                   			if (getParent() == null) {
                   				setResult(Activity.RESULT_OK, data);
                   			}
                   			else {
                   				getParent().setResult(Activity.RESULT_OK, data);
                   			}
            
                   			// The result intent is empty; the credentials themselves are in _db,
                   			// not in the intent.
                   			finish();
                   		}
                	});  
            	}
            	else {

            		// Written on the callback's thread before the UI runnable is posted.
            		_lastError = status;
            		// NOTE: we are not in UI thread so we must "post" everything to user interface thread...
            		ExistingUserActivity.this.runOnUiThread(new Runnable() {
            			public void run() {
            				_progressDlg.dismiss();
            				showServerError();
            			}
            		});
            	}
            }

            @Override
            public void futureCallbackError(int requestCode, int reason, Object data) {
            	
                // NOTE: we are not in UI thread so we must "post" everything to user interface thread...
                ExistingUserActivity.this.runOnUiThread(new Runnable() {
                	public void run() {
                		_progressDlg.dismiss();
                		// The screen stays open, so OK can be pressed again after a transport
                		// failure.
                		Toast.makeText(getApplicationContext(), "Communication error", Toast.LENGTH_SHORT).show();
                	}
                });
            }
        });
    }
    
    /**
     * Every non-success status produces the same incorrect-password message; the status value
     * itself is not shown.
     */
    protected void showServerError() {
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	
    	builder.setTitle(R.string.alertTitleError);
    	builder.setMessage(R.string.Incorrect_pwd);
    	builder.setCancelable(true);
          
    	// The empty listener only lets OK close the dialog.
    	builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int id) {
    		}
    	});
          
    	AlertDialog errorDialog = builder.create();
    	errorDialog.show();
    }
   
    protected boolean getSelections() {
    	
    	EditText edit = (EditText)findViewById(R.id.edtPwd);
   	
    	// Concatenating with "" turns the Editable into a String.
    	String pwd = edit.getText() + "";
   	
    	if (pwd.equals(""))
    		return false;
   	
    	_userPwd = pwd;
   	
    	return true;
    }
    
}
