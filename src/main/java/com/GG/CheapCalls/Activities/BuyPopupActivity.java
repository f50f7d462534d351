/*
 * Sells call credit through Google Play in-app billing. It shows four buy buttons whose prices
 * depend on the application's price plan, reports each verified purchase to the server, then asks
 * for an email. onCreate starts IabHelper setup, which consumes purchases already owned and marks
 * billing as supported. A buy click runs startGoogleCheckout, which builds a developer payload and
 * launches the purchase flow; the result comes back through onActivityResult to
 * mPurchaseFinishedListener. That listener checks the payload, calls updateServerPurchased and
 * consumes the purchase; server success leads to getUserEmail and updateServerWithEmail, which
 * closes the activity. The fields _productID, _amount, _random and _progressDlg carry state
 * between these asynchronous steps.
 */
package com.GG.CheapCalls.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.GG.IntCalls.R;
import com.GG.IntCalls.Utils.IFutureCallback;
import com.GG.IntCalls.Utils.ServerApi;
import com.supersonicads.sdk.android.SupersonicAdsPublisherAgent;
import com.tapjoy.TapjoyConnect;
import com.lanbedex.play_billing_util.IabHelper;
import com.lanbedex.play_billing_util.IabResult;
import com.lanbedex.play_billing_util.Inventory;
import com.lanbedex.play_billing_util.Purchase;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class BuyPopupActivity extends CheapCallsActivity {
	
   /**
    * onBackPressed turns this flag into the activity result: RESULT_OK when true, RESULT_CANCELED
    * otherwise; onCreate resets it to false.
    */
   protected boolean _buyClicked;
    protected String _TID;
    protected ServerApi _serverApi;
    /**
     * Each stage (checkout, server update, email update) replaces this with a new non-cancelable
     * dialog, and onBackPressed ignores Back while whichever one is current is showing.
     */
    protected ProgressDialog _progressDlg;
    /**
     * Whole-dollar amount of the chosen button, stored as a float, so it is sent as text like
     * "10.0"; updateServerPurchased reads it when the purchase callback arrives.
     */
    protected float _amount;
    protected IabHelper _mPlayHelper;
    /**
     * Written by the asynchronous setup callback; until setup reports success it stays false and
     * startBuyCheckout shows the not-supported alert instead of launching a purchase.
     */
    protected boolean _inAppBillingSupported = false;
    /**
     * SKU of the purchase in progress; the purchase callback also reads it to let failures through
     * for ids containing "android.test".
     */
    protected String _productID = "";
    protected static final String TAG = "BuyPopupActivity";
    /**
     * Random hex suffix of the developer payload; verifyDeveloperPayload rebuilds the payload with
     * this same value, so it must not change between launch and result.
     */
    protected String _random = "";
    // Called when consumption is complete
    IabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {
        public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
       	for(int i=0; i<results.size(); i++) {
        	Log.d(TAG, "Consumption finished. Purchase: " + String.valueOf(purchases.get(i)) + ", result: " + String.valueOf(results.get(i)));
       	}
        }
    };
    /**
     * Held in a field so the click listeners created in showEarnDlg can dismiss the dialog that
     * owns them.
     */
    Dialog _earnCreditDlg = null;
    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10001;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
 		setContentView(R.layout.buy_popup);
        _buyClicked = false;
        _serverApi = new ServerApi();
        // Billing setup is asynchronous, so _inAppBillingSupported is still false when onCreate
        // returns.
        setupGoogleBilling();
        
        SipClientApplication app = (SipClientApplication)getApplication();
        TextView tapjoyBtn = (TextView)findViewById(R.id.lblTapjoy);
        // With all three earn sources disabled, the dialog opened by this label would only offer
        // Cancel and Help, so the label is hidden instead.
        if(app._earnCreditTapjoy == false && app._earnCreditSSads == false && app._earnCreditLanbedex == false)
        	tapjoyBtn.setVisibility(View.GONE);
    }
    
    /**
     * Joins the key pieces into one string and hands it to IabHelper, then starts the asynchronous
     * setup whose callback decides whether checkout is allowed.
     */
    protected void setupGoogleBilling() {
        // compute your public key and store it in base64EncodedPublicKey
        String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAuc+ln+wLPpE9WZ49";
        base64EncodedPublicKey += "7Ph1Qi37oHNUY2dqZyyWGwNJBYcrJcZJNS451BSs+Ub8s7g/yfl236tJhoW0uebN";
        base64EncodedPublicKey += "99jN1TyQiZzW0LTfQeTaMvHdKDgu7oUUQl/wdCIIt+Kb4gLvPkaRBaSjEGcMxCmok";
        base64EncodedPublicKey += "uiN/NaNq0Rj9wxdxzlsm8ypREyPkpncA7XA6tYU4hB+Uqic0bQyaSJhl1oUcUiY9d7su";
        base64EncodedPublicKey += "3CNvFt/1ZyLjfnfv+grvypO9M574Qs5qri4kyuvbk2";
        base64EncodedPublicKey += "pGy6MArTfzFvy70I5yoP25iPKdKSnKIMY3H8oJndXQMfKUyb";
        base64EncodedPublicKey += "T0XFpopfabsR7DfizxvPB8Hsykif/L/gFw94rkwIDAQAB";

        _mPlayHelper = new IabHelper(this, base64EncodedPublicKey);

        _mPlayHelper.enableDebugLogging(true);
        

        _mPlayHelper.startSetup(new 
        IabHelper.OnIabSetupFinishedListener() {
           public void onIabSetupFinished(IabResult result) {
              Log.d(TAG, "Setup finished.");

              // A failed setup leaves billing marked unsupported, so every buy button ends in the
              // error alert.
              if (!result.isSuccess()) {
              // there was a problem
                   _inAppBillingSupported = false;
              }
              else 
	       {
			// consume previous purchases
			   _mPlayHelper.queryInventoryAsync(true, null,  new IabHelper.QueryInventoryFinishedListener() {
			      @Override
			      public void onQueryInventoryFinished(IabResult result, Inventory inv) {
					Log.d(TAG, "onQueryInventoryFinished finished");
			           _mPlayHelper.consumeAsync(inv.getAllPurchases(), mConsumeMultiFinishedListener);
			      }
			   });
 
                  // Set as soon as the inventory query is started rather than when it finishes, so
                  // checkout is allowed while old purchases may still be in the middle of
                  // consumption.
                  _inAppBillingSupported = true;
                  SipClientApplication.logTrace("in app billing supported");
               }
           }
        });
    }
    @Override
    public void onBackPressed() {
   	// Back does nothing while a progress dialog is up, so the user cannot leave in the middle of a
   	// purchase or server request.
   	if(_progressDlg != null && _progressDlg.isShowing() == true)
   		return;
   	
    	int result = Activity.RESULT_CANCELED;
    	if(_buyClicked == true)
    		result = Activity.RESULT_OK;
	Intent data = new Intent(); //No Data
	// When the activity is embedded in a parent activity, the result has to be set on the parent
	// for the caller to receive it.
	if(getParent() == null)
		setResult(result, data);
	else 
		getParent().setResult(result, data);
	finish();   
     	}
    
    
    @Override
    protected void onResume() {
        super.onResume();
       SipClientApplication.logTrace("open buy popup");
	Button buy1 = (Button)findViewById(R.id.btnBuy1);
	Button buy2 = (Button)findViewById(R.id.btnBuy2);
	Button buy3 = (Button)findViewById(R.id.btnBuy3);
	Button buy4 = (Button)findViewById(R.id.btnBuy4);
	SipClientApplication app = (SipClientApplication)getApplication();
	// Plan 1 prices are $1/$5/$10/$19 and every other plan uses $5/$10/$19/$50; these labels must
	// match the tables in getProductIDFromBtnID and getAmountFromBtnID.
	if(app._pricePlan == 1)
	{
		buy1.setText("$1");
		buy2.setText("$5");
		 buy3.setText("$10");
		 buy4.setText("$19");
	}
	else
	{
		buy1.setText("$5");
		buy2.setText("$10");
	 	buy3.setText("$19");
	 	buy4.setText("$50");
	}
    }
    @Override
    protected void onDestroy() {
       // The helper is nulled after dispose so the purchase and consume listeners can detect,
       // through their null checks, a callback that arrives after the activity is destroyed.
       if (_mPlayHelper != null) {
          _mPlayHelper.dispose();
             }
       	_mPlayHelper = null;
       super.onDestroy();
    }
    public void clickHandler(View v) {
   	// Dispatches by view id; the four buy buttons pass their own id on, and later steps use it to
   	// pick the product and amount.
   	switch (v.getId()) {
	case R.id.btnOK:
		onBackPressed();
		break;
	case R.id.btnBuy1:
		startBuyCheckout(v.getId());
		break;
	case R.id.btnBuy2:
		startBuyCheckout(v.getId());
		break;
	case R.id.btnBuy3:
		startBuyCheckout(v.getId());
		break;
	case R.id.btnBuy4:
		startBuyCheckout(v.getId());
		break;
	case R.id.lblTapjoy:
		showEarnDlg();
		break;
	case R.id.lblSeePriceList:
		Intent newIntent = new Intent().setClass(getApplicationContext(), PricesActivity.class);
		startActivity(newIntent);
		break;
	}    
    } 
    
    public void showEarnDlg()
    {
    	// Creates a fresh dialog on each call; each offer button is shown only when its flag on
    	// the application is set, and each closes the dialog before starting its offer.
    	_earnCreditDlg = new Dialog(this);
		_earnCreditDlg.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		
		_earnCreditDlg.setContentView(R.layout.earn_credit);
		_earnCreditDlg.setCancelable(true);
		SipClientApplication app = (SipClientApplication)getApplication();

		Button btnLanbedex = (Button)_earnCreditDlg.findViewById(R.id.btnLanbedex);
		btnLanbedex.setOnClickListener(new View.OnClickListener() {        
			@Override
			public void onClick(View v)
			{
				_earnCreditDlg.dismiss();
				earnLanbedex();
			}
		});
		btnLanbedex.setVisibility((app._earnCreditLanbedex)? View.VISIBLE : View.GONE);

		Button btnTapjoy = (Button)_earnCreditDlg.findViewById(R.id.btnTapjoy);
		btnTapjoy.setOnClickListener(new View.OnClickListener() {        
			@Override
			public void onClick(View v)
			{
				_earnCreditDlg.dismiss();
				earnTapjoy();
			}
		});
		btnTapjoy.setVisibility((app._earnCreditTapjoy)? View.VISIBLE : View.GONE);

		Button btnSSAds = (Button)_earnCreditDlg.findViewById(R.id.btnSSads);
		btnSSAds.setOnClickListener(new View.OnClickListener() {        
			@Override
			public void onClick(View v)
			{
				_earnCreditDlg.dismiss();
				earnSSAds();
			}
		});
		btnSSAds.setVisibility((app._earnCreditSSads)? View.VISIBLE : View.GONE);

		Button btnClose = (Button)_earnCreditDlg.findViewById(R.id.btnCancel);
		btnClose.setOnClickListener(new View.OnClickListener() {        
			@Override
			public void onClick(View v)
			{
				_earnCreditDlg.dismiss();
			}
		});
		
		Button btnHelp = (Button)_earnCreditDlg.findViewById(R.id.btnHelp);
		btnHelp.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse("https://portal.example/cheapcalls/earnhelp.php"));
				startActivity(browserIntent);
			}
			
		});

		_earnCreditDlg.show();
   }

    
    protected void earnTapjoy() 
    {
    	SipClientApplication.logTrace("start earn tapjoy");
    	 // The stored SipyUser value is passed as the user id so credit earned on the offer wall
    	 // can be matched to this account.
    	 String user = _db.getString("SipyUser", "");
		 TapjoyConnect.getTapjoyConnectInstance().setUserID(user);
       TapjoyConnect.getTapjoyConnectInstance().showOffers();
    }
    protected void earnSSAds() 
    {
    	SipClientApplication.logTrace("start earn supersonic");
    	 String user = _db.getString("SipyUser", "");
    	 SupersonicAdsPublisherAgent.getInstance(this).showOfferWall(this, "YOUR_SUPERSONIC_APP_KEY", user, null);
    }
    
    protected void earnLanbedex() 
    {
    	SipClientApplication.logTrace("start earn lanbedex");

    	String user = _db.getString("SipyUser", "");
    	
 	// Uri.encode escapes the user value, so characters such as '+' or '&' in it cannot break the
 	// query string.
 	String urlStr = "https://portal.example/cheapcalls/earn_lanbedex.php?user=" + Uri.encode(user);
	Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(urlStr ));
	startActivity(browserIntent);
  }

    protected void startBuyCheckout(int btnID)
    {
    	// Google Play is the only checkout this method starts; without billing support it shows an
    	// alert and returns.
    	if (_inAppBillingSupported == true) {
    		startGoogleCheckout(btnID);
    	} else
    	{
    		alert("Error: google wallet billing is not supported on this device");
    		return;
    		
    	}
    	    	
    }
    
    protected void startPaypalCheckout(int btnID)
    {
    	 String sipyUser = _db.getString("SipyUser", "");
    	 
        // The amount goes to WebPayActivity as text; for example btnBuy2 on plan 1 gives 5, sent
        // as "5.0".
        _amount = getAmountFromBtnID(btnID);
    	 Intent i = new Intent(getApplicationContext(), WebPayActivity.class);
    	 i.putExtra("user", sipyUser);
    	 i.putExtra("price", Float.toString(_amount));
    	 startActivity(i);
    }
    protected String getProductIDFromBtnID(int btnID)
    {
    SipClientApplication app = (SipClientApplication)getApplication();
	String productID = "";
	// Maps button and price plan to a SKU, e.g. btnBuy3 on a plan other than 1 gives
	// "com.lanbedex.intcalls.19"; any other id gives the empty string.
	switch (btnID) {
	case R.id.btnBuy1:
		if(app._pricePlan == 1)
			productID = "com.lanbedex.intcalls.1";
		else
			productID = "com.lanbedex.intcalls.5";
		break;
	case R.id.btnBuy2:
		if(app._pricePlan == 1)
			productID = "com.lanbedex.intcalls.5";
		else
			productID = "com.lanbedex.intcalls.10";
		break;
	case R.id.btnBuy3:
		if(app._pricePlan == 1)
			productID = "com.lanbedex.intcalls.10";
		else
			productID = "com.lanbedex.intcalls.19";
		break;
	case R.id.btnBuy4:
		if(app._pricePlan == 1)
			productID = "com.lanbedex.intcalls.19";
		else
			productID = "com.lanbedex.intcalls.50";
		break;
	}
	return productID;
    }
    protected int getAmountFromBtnID(int btnID)
    {
    SipClientApplication app = (SipClientApplication)getApplication();
	int amount = 0;
	// Same table as the SKUs, but returning dollars: btnBuy1 on plan 1 gives 1 and btnBuy4 on any
	// other plan gives 50; an unknown id gives 0.
	switch (btnID) {
	case R.id.btnBuy1:
		if(app._pricePlan == 1)
			amount = 1;
		else
			amount = 5;
		break;
	case R.id.btnBuy2:
		if(app._pricePlan == 1)
			amount = 5;
		else
			amount = 10;
		break;
	case R.id.btnBuy3:
		if(app._pricePlan == 1)
			amount = 10;
		else
			amount = 19;
		break;
	case R.id.btnBuy4:
		if(app._pricePlan == 1)
			amount = 19;
		else
			amount = 50;
		break;
	}
	return amount;
    }
    protected void startGoogleCheckout(int btnID)
    {
    	// This dialog stays up until onActivityResult dismisses it after the purchase screen
    	// returns.
    	_progressDlg = new ProgressDialog(this);
    	_progressDlg.setMessage("Processing...");
    	_progressDlg.setIndeterminate(true);
    	_progressDlg.setCancelable(false);
    	_progressDlg.show();
       _productID = getProductIDFromBtnID(btnID);
       _amount = getAmountFromBtnID(btnID);
       SipClientApplication.logTrace("start google checkout: " + _amount);
       // The payload is the calcTip value, then the stored "Timeout" value, then the random hex;
       // e.g. tip "42", id "abc" and random "1f3a" give "42abc1f3a".
       String internalID = _db.getString("Timeout", "");
       String tip = String.valueOf(SipClientApplication.calcTip(internalID));
       // A new random value per purchase makes each payload unique, and it is kept in _random for
       // the later check.
       _random = Long.toHexString(new SecureRandom().nextLong());
    	 
       String payload = String.valueOf(tip) + internalID + _random;   
       _mPlayHelper.launchPurchaseFlow(this, _productID, RC_REQUEST, mPurchaseFinishedListener, payload);		
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // The checkout dialog is closed first, before the result is handed on, whichever way the
    // result is handled.
    _progressDlg.dismiss();
    Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
   
    // A null helper means onDestroy already ran, so the result cannot be passed on for handling.
    if (_mPlayHelper == null) 
    {
    	SipClientApplication.logTrace("google checkout disposed in the middle of purchase 1");
    		return;
    }
    // Pass on the activity result to the helper for handling
    if (!_mPlayHelper.handleActivityResult(requestCode, resultCode, data))
    {
    	SipClientApplication.logTrace("google checkout - handle result");
       // not handled, so handle it ourselves (here's where you'd
       // perform any handling of activity results not related to in-app billing...
       super.onActivityResult(requestCode, resultCode, data);
    }
    else
    {
    	SipClientApplication.logTrace("google checkout - result handled");
    	Log.d(TAG, "onActivityResult handled by IABUtil.");
    }
   }
    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
       // Checks run in this order: helper disposed, user cancel, purchase failure, payload
       // mismatch; only a purchase that passes all of them reaches the server update and
       // consumption.
       public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
          Log.d(TAG, "Purchase finished: " + result + "r= " + result.getResponse() + ", purchase: " + purchase);
          if (_mPlayHelper == null) 
        {
          SipClientApplication.logTrace("google checkout disposed in the middle of purchase 2");
            return;
        }
        // The code treats response -1005 as a user cancel and returns without showing an error.
        if(result.getResponse() == -1005)
        {
        	SipClientApplication.logTrace("google checkout cancelled by the user");
           return;
        }
  	    // For SKUs containing "android.test" a failed result is not treated as an error here and
  	    // goes on to the payload check.
  	    if (_productID.contains("android.test") == false && result.isFailure()) {
  	    	SipClientApplication.logTrace("google checkout error purchase");
           complain("Error purchasing the product (" + result + ") - you can try purchase with PayPal");
           _progressDlg.dismiss();
           return;
        }
  	    // The payload returned with the purchase must exactly equal the one built at launch, or no
  	    // credit is requested from the server.
  	    if (!verifyDeveloperPayload(purchase)) {  	    	 
  	    	_progressDlg.dismiss();
           complain("Error purchasing the product - verification failed. Please contact support.");
           SipClientApplication.logTrace("google checkout error purchase - verification failed");
           return;
        }
  	    Log.d(TAG, "Purchase successful.");
  	    SipClientApplication.logTrace("google checkout Purchase successful: " + purchase.getOrderId());
	 // Order id, original JSON and signature go to the server as TID, sigd and sig; consumption
	 // then starts at once, without waiting for the server's answer.
	 updateServerPurchased(purchase.getOrderId(), purchase.getOriginalJson(), purchase.getSignature());
  	    _mPlayHelper.consumeAsync(purchase, mConsumeFinishedListener); 
       }
    };
  
  
    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
       // Only logs the outcome; credit is added by the server update, not by this callback.
       public void onConsumeFinished(Purchase purchase, IabResult result) {
          Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
          if (_mPlayHelper == null) 
              {
    	     return;
               }
         
          if (result.isSuccess()) {
        	  Log.d(TAG, "Consumption successful. Provisioning.");
              
  	    }
  	    Log.d(TAG, "End consumption flow.");
       }
    };
    protected void updateServerPurchased(String TID, String sigd, String sig)
    {
    	// Posts the purchase to the server and parses the answer list: the first entry is the
    	// status, and on status 0 the second entry is the new balance, e.g. ["0","12.5"] sets
    	// _lastBalance to 12.5.
    	Log.d(TAG, "start updateServerPaid");
    	 _progressDlg = new ProgressDialog(this);
         _progressDlg.setMessage("Updating server...");
         _progressDlg.setIndeterminate(true);
         _progressDlg.setCancelable(false);
         _progressDlg.show();
         
    	  String sipyUser = _db.getString("SipyUser", "");
          // Nothing is sent to the server unless a user name is stored.
          if (sipyUser.contentEquals(""))
              return;
          // calcTip is computed from the user name here, while the payload uses the "Timeout"
          // value.
          String tip = String.valueOf(SipClientApplication.calcTip(sipyUser));
          String url = "https://portal.example/cheapcalls/billing_recharge_a.php";
  		Log.d(TAG, url);
  		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
  		nameValuePairs.add(new BasicNameValuePair("phone", sipyUser));
  		nameValuePairs.add(new BasicNameValuePair("tip", tip));
  		nameValuePairs.add(new BasicNameValuePair("TID", TID));
  		nameValuePairs.add(new BasicNameValuePair("amount", String.valueOf(_amount)));
  		nameValuePairs.add(new BasicNameValuePair("appb", "cheap"));
  		nameValuePairs.add(new BasicNameValuePair("sigd", sigd));
  		nameValuePairs.add(new BasicNameValuePair("sig", sig));

  		_serverApi.fetchSSLArrayAsync(getApplicationContext(), nameValuePairs, true, url, 0 , new IFutureCallback<List<String>>() {
  			@Override
  			public void futureCallbackSuccess(int requestcode, List<String> result) {
  				Log.d(TAG, "got server pay response");
  				String statusStr = result.get(0);
  				int status = Integer.parseInt(statusStr);
  				final SipClientApplication app = (SipClientApplication) getApplication();
  				if (status == 0) {
					Log.d(TAG, "got server pay response success");
					String creditStr = result.get(1);
					app._lastBalance = Double.parseDouble(creditStr);
					app._hasPaid = true;
  					
  					// The dialog and the email prompt are UI work, so they are posted to the UI
  					// thread with runOnUiThread.
  					runOnUiThread(new Runnable() {
  						public void run() {
  							_progressDlg.dismiss();
  							SipClientApplication.logTrace("google checkout success updating server");
  							// Success continues with the email prompt, which is the step that
  							// finally closes the activity.
  							getUserEmail();
							Log.d(TAG, "purchase updated in the server");
  						}
  					});
  				} else {
  					// The nonzero status is stored in _lastError, and showServerError picks its
  					// message from that value.
  					app._lastError = status;
  					SipClientApplication.logTrace("google checkout error updating server: " + statusStr);
  					runOnUiThread(new Runnable() {
  						public void run() {
  							Log.d(TAG, "purchase error");
  							_progressDlg.dismiss();
  							showServerError();
  						}
  					});
  				}

  			}

  			@Override
  			public void futureCallbackError(int requestCode, int reason,
  					Object data) {
  				Log.d(TAG, "purchase callback network error");
  				SipClientApplication.logTrace("google checkout error network updating server");
  				runOnUiThread(new Runnable() {
  					public void run() {
  						_progressDlg.dismiss();
  						Toast.makeText(getApplicationContext(),
  								"Communication error", Toast.LENGTH_SHORT)
  								.show();
  					}
  				});

  			}
  		});
    }
       protected void broadcastChange(String action) {
  		// Sends an intent that carries only the action string, with no extras.
  		Intent i = new Intent(action);
  		sendBroadcast(i);
  	}
    
    protected void getUserEmail()
    {
    	// The prompt cannot be cancelled and has only an OK button, so the user must enter an
    	// email to go on.
    	AlertDialog.Builder alert = new AlertDialog.Builder(this);
    	alert.setCancelable(false);
    	alert.setTitle("Email");
    	alert.setMessage("Enter your email and we will send you a password so you can reconnect to your account");

    	// Set an EditText view to get user input 
    	final EditText input = new EditText(this);
    	alert.setView(input);

    	alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int whichButton) {
    			// Prefixing "" turns the Editable into a String; empty input opens the prompt
    			// again through a new dialog.
    			String value = "" + input.getText();
    			if(value.equalsIgnoreCase(""))
    				getUserEmail();
    			else
    				updateServerWithEmail(value);
    		}
    	});

    	alert.show();
    }
    
    protected void updateServerWithEmail(String email) {
       _progressDlg = new ProgressDialog(this);
   	_progressDlg.setMessage("Sending email...");
   	_progressDlg.setIndeterminate(true);
   	_progressDlg.setCancelable(false);
   	_progressDlg.show();
       
       // The server receives the same user and calcTip value as in updateServerPurchased, plus the
       // email.
       String sipyUser =  _db.getString("SipyUser", "");
       String tip = String.valueOf(SipClientApplication.calcTip(sipyUser));
       
      String url = "https://portal.example/cheapcalls/update_email.php";

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(10);
		nameValuePairs.add(new BasicNameValuePair("phone", sipyUser));
		nameValuePairs.add(new BasicNameValuePair("tip", tip));
		nameValuePairs.add(new BasicNameValuePair("email", email));
		nameValuePairs.add(new BasicNameValuePair("appb", "cheap"));
		nameValuePairs.add(new BasicNameValuePair("version", "4"));
		_serverApi.fetchSSLArrayAsync(getApplicationContext(), nameValuePairs, true,
      			url, 0, new IFutureCallback<List<String>>() {
					@Override
					public void futureCallbackSuccess(int requestcode, List<String> result) {
						
						String statusStr =  result.get(0);
						int status = Integer.parseInt(statusStr);
						// On ServerApi.SUCCESS_CODE the toast is shown and finish closes the
						// popup; any other status is stored in _lastError and shown by
						// showServerError.
						if(status == ServerApi.SUCCESS_CODE)
						{
							runOnUiThread(new Runnable()
							{
								public void run()
								{
									_progressDlg.dismiss();
									Toast.makeText(getApplicationContext(),
										"Your purchase was successfully finished", Toast.LENGTH_LONG)
										.show();
											finish();
											Log.d(TAG, "purchase updated in the server");
								}
			  				});
						}
						else
					{

						SipClientApplication app = (SipClientApplication)getApplication();
						app._lastError = status;
							runOnUiThread(new Runnable()
							{
								public void run()
								{
									Log.d(TAG, "purchase error");
									_progressDlg.dismiss();
									showServerError();
								}
			  				});
					}

					}

					@Override
					public void futureCallbackError(int requestCode, int reason,
							Object data) {
						// Network failures only dismiss the dialog and show a toast; the email
						// prompt is not shown again.
						runOnUiThread(new Runnable()
						{
							public void run()
							{
							Log.d(TAG, "email callback network error");
							_progressDlg.dismiss();
								Toast.makeText(getApplicationContext(),
									"Communication error, please contact support", Toast.LENGTH_SHORT)
								.show();
							}
							});

					}
		});
   }
    
	protected void showServerError()
	{
		// ERR_USER_ALREADY_EXISTS and ERR_UDID return without any dialog; a code not in this
		// switch still shows the dialog, with an empty message.
		String msg = "";
		SipClientApplication app = (SipClientApplication)getApplication();
		switch(app._lastError)
		{
		case ServerApi.ERR_SETTING:
			msg = "Country not found, please contact support";
			break;
		case ServerApi.ERR_INCORRECT_NUMBER:
			msg = "Incorrect number, please contact support";
			break;
		case ServerApi.ERR_USER_DOESNT_EXIST:
			msg = "The user doesn't exist, please contact support";
			break;
		case ServerApi.ERR_DB_ADD:
			msg = "Error adding to db, please contact support";
			break;
		case ServerApi.ERR_SIP:
			msg = "Sip db error, please contact support";
			break;
		case ServerApi.ERR_BILLING:
			msg = "Billing error, please contact support";
			break;
		case ServerApi.ERR_UPDATE_EMAIL:
			msg = "Error updating the email";
			break;
		case ServerApi.ERR_PWD:
			msg = "Bad password, please contact support";
			break;
		case ServerApi.ERR_USER_ALREADY_EXISTS:
		case ServerApi.ERR_UDID:
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle( R.string.alertTitleError);
		builder.setMessage(msg);
		builder.setCancelable(true);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int whichButton) { } });
		Dialog dialog = builder.create();
		dialog.show();
	}
   /** Verifies the developer payload of a purchase. */
       boolean verifyDeveloperPayload(Purchase p) {
          
       // Rebuilds the payload from the same three inputs as startGoogleCheckout; if the stored
       // "Timeout" value or _random differs, for example after the activity is recreated and
       // _random is back to "", the comparison fails.
       String payload = p.getDeveloperPayload();
       String internalID = _db.getString("Timeout", "");
       String tip = String.valueOf(SipClientApplication.calcTip(internalID));
       
       String payLoad1 = String.valueOf(tip) + internalID + _random;
       return payLoad1.compareTo(payload) == 0;
    }
       void complain(String message) {
    	    // Logs the message at error level and shows it in an alert prefixed with "Error: ".
    	    Log.e(TAG, "**** TrivialDrive Error: " + message);
    	    alert("Error: " + message);
    	}

    void alert(String message) {
       // The single neutral OK button has no listener, so pressing it only closes the alert.
       AlertDialog.Builder bld = new AlertDialog.Builder(this);
       bld.setMessage(message);
       bld.setNeutralButton("OK", null);
       Log.d(TAG, "Showing alert dialog: " + message);
       bld.create().show();
    }
}
