/*
 * A base activity for the app's screens. It opens a DB in onCreate, shares it with subclasses as
 * _db and closes it in onDestroy. It also holds one broadcast receiver that handles app-wide
 * actions: network and credit changes, the end of initialization (success or error), the end of a
 * call and a server message. Subclasses wrap their lifetime in calls to registerBroadcastReceiver
 * and unregisterBroadcastReceiver. The handlers read state from SipClientApplication and update
 * views by fixed ids such as lblCredit, btnCall and btnTestCall, so a subclass layout needs those
 * ids. _progressDlg is passed between the retry path and the initfinished branch.
 */
package com.GG.CheapCalls.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.GG.IntCalls.R;
import com.GG.IntCalls.Utils.CountryCode;
import com.GG.IntCalls.Utils.DB;
import com.GG.IntCalls.Utils.ServerApi;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;

public class CheapCallsActivity extends Activity {

    private static final String TAG = "CheapCallsActivity";

    protected String creditPrefixStr = "Credit: ";

    protected DB _db;

    Timer _initTimer;

    /**
     * The "Initializing..." progress dialog. The Retry button in showInitFinishedError creates it,
     * and the receiver's initfinished branch dismisses it and sets it to null.
     */
    ProgressDialog _progressDlg = null;

    /**
     * Picks a handler by action string; the filter built in registerBroadcastReceiver decides
     * which actions arrive. An exception thrown in any branch is caught at the bottom and dropped,
     * and that skips the rest of the branch.
     */
    protected BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Log.d("QuickActivity" , "message in from receiver" );
                if (intent.getAction().contentEquals("com.intcalls.networkchange")) {
                    // The cast works because the receiver is registered through this activity,
                    // which is the context passed to onReceive.
                    CheapCallsActivity.this.updateConnectivity((Activity) context, R.id.lblConnectivity);
                } else if (intent.getAction().contentEquals("com.intcalls.creditchange")) {
                    CheapCallsActivity.this.creditRecieved(context);
                } else if (intent.getAction().contentEquals("com.intcalls.initfinished")) {
                    // Needs _progressDlg to be showing. If it is null, the exception here skips
                    // the SIP re-registration and the promotion check below.
                    CheapCallsActivity.this._progressDlg.dismiss();
                    CheapCallsActivity.this._progressDlg = null;
                    SipClientApplication app = (SipClientApplication) getApplication();

                    // Once the initial settings have arrived, SIP is set up again and registered
                    // with them.
                    app.reinitAndRegisterSip();

                    try
                    {
                        // _promotion is a string. "5" parses to 5.0, which passes the check and
                        // shows the gift dialog. "0", or text that cannot be parsed, shows nothing
                        // because the empty catch swallows the error.
                        float promotion = Float.parseFloat(app._promotion);

                        if (promotion > 0.001)
                            CheapCallsActivity.this.showPromotionDlg();
                    }
                    catch(Exception err)
                    {
                    }

                    Log.d(TAG , "receiver init finished");
                } else if (intent.getAction().contentEquals("com.intcalls.initfinishederror")) {
                    CheapCallsActivity.this.showInitFinishedError();
                } else if (intent.getAction().contentEquals("com.intcalls.callfinished")) {
                    Log.d(TAG , "receiver call finished");
                    CheapCallsActivity.this.displayInterstitial();
                } else if (intent.getAction().contentEquals("com.intcalls.showmsg")) {
                    Log.d(TAG , "receiver show message");
                    CheapCallsActivity.this.showMsgFromServer();
                }
            } catch (Exception ex) {
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // One DB per activity instance, used by subclasses through _db. It is closed in onDestroy,
        // so it must not be used after that.
        _db = new DB(this.getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        _db.close();
    }

    protected void updateBalanceDisplay()
    {
        SipClientApplication app = (SipClientApplication) getApplication();

        TextView lblCredit = (TextView)findViewById(R.id.lblCredit);

        // Two decimals with a dollar sign: a balance of 3.456 shows as "$3.46".
        String strCredit = String.format("$%.2f", app._lastBalance);

        lblCredit.setText(strCredit);
    }

    /**
     * Reads the country name and prefix that CountriesActivity stores under "SelCountry" and
     * "SelPrefix". It shows the prefix and flag when the name matches a known country and clears
     * them when it does not. lblPrefix must exist in the layout; the other three views are
     * optional and are checked for null.
     */
    protected void updateCountry(boolean showUAE)
    {
        SipClientApplication app = (SipClientApplication) getApplication();

        TextView lblPrefix = (TextView) findViewById(R.id.lblPrefix);
        TextView lblNoCountry = (TextView) findViewById(R.id.lblNoSelectedCountry);
        ImageView imgFlag = (ImageView) findViewById(R.id.imgFlag);
        TextView lblCountry = (TextView) findViewById(R.id.lblCountry);

        String country = _db.getString("SelCountry", "");
        String prefix = _db.getString("SelPrefix", "");

        CountryCode cc = app._phoneUtil.getCountryByName(country);

        if (cc != null)
        {
            // Flag assets are named by the lowercased ISO code, so "AE" becomes "Flags/ae.png". If
            // the asset is missing, istr stays null, decodeStream returns null and the flag is
            // left empty.
            String fname = String.format("Flags/%s.png", cc.getIso().toLowerCase());
            InputStream istr = null;
            try {
                istr = getResources().getAssets().open(fname);
            } catch (IOException e) {
            }

            lblPrefix.setText("+" + prefix);

            if (imgFlag != null)
            {
                Bitmap bitmap = BitmapFactory.decodeStream(istr);

                imgFlag.setImageBitmap(bitmap);
            }
            try {
                if (istr != null) istr.close();
            } catch (IOException e) {
            }

            if (lblCountry != null)
            {
                lblCountry.setText(country);
            }

            if (lblNoCountry != null)
                lblNoCountry.setVisibility(View.INVISIBLE);

            // The UAE notice appears only when the caller passes showUAE as true and the selected
            // country's prefix is 971.
            if ((cc.getPrefixInt() == 971) && (showUAE))
            {
                showUAEDlg(0);
            }
        }
        else
        {
            lblPrefix.setText("");
            if (imgFlag != null)
                imgFlag.setImageBitmap(null);
            if (lblNoCountry != null)
                lblNoCountry.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A cancelable info dialog whose OK button only closes it.
     */
    protected void showUAEDlg(int pos)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.UAE_users_title);
        builder.setMessage(R.string.UAE_users_message);

        builder.setCancelable(true);
        builder.setPositiveButton(R.string.wrnOK,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        return;
                    }
                });

        Dialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Runs on the receiver's creditchange branch and reads the result fields _lastError,
     * _lastBalance and _lastErrorStr from the application.
     */
    public void creditRecieved(Context context) {

        SipClientApplication app = (SipClientApplication) getApplication();

        // Unless the balance request succeeded, _lastErrorStr is toasted. Both paths touch views
        // only via runOnUiThread.
        if (app._lastError == ServerApi.SUCCESS_CODE) {
            this.runOnUiThread(new Runnable() {
                public void run() {
                    SipClientApplication app = (SipClientApplication) getApplication();

                    double credit = app._lastBalance;

                    TextView txtCurrentBalance = (TextView) findViewById(R.id.lblCredit);

                    String balanceStr = String.format("$%.2f", credit);

                    txtCurrentBalance.setText(balanceStr);

                    // The check uses the unrounded balance. A balance of 0.004 shows "$0.00" in
                    // red, while 0.01 shows "$0.01" in blue.
                    if (credit < 0.01) {
                        txtCurrentBalance.setTextColor(Color.RED);
                    } else
                        txtCurrentBalance.setTextColor(Color.rgb(50, 79, 133));

                }
            });
        } else {
            this.runOnUiThread(new Runnable() {
                public void run() {
                    SipClientApplication app = (SipClientApplication) getApplication();
                    Toast.makeText(getApplicationContext(), app._lastErrorStr, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Shows a placeholder right away, then asks the application to fetch the balance. On success,
     * creditRecieved replaces the placeholder. On failure it only shows a toast and leaves the
     * label unchanged.
     */
    public void getBalance() {
        TextView txtCurrentBalance = (TextView) findViewById(R.id.lblCredit);
        txtCurrentBalance.setText("Refreshing credit..");
        txtCurrentBalance.invalidate();

        SipClientApplication app = (SipClientApplication) getApplication();
        app.getBalance();
    }

    /**
     * Shows the server message held in app._msgText with a Close button.
     */
    public void showMsgFromServer() {
        SipClientApplication app = (SipClientApplication) getApplication();

        SipClientApplication.logTrace("show message from server: " + app._msgText );

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("");
        builder.setMessage(app._msgText );

        builder.setCancelable(true);
        builder.setNegativeButton(R.string.btnClose,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        // A "View" button is added only when _msgUrl is not empty. _msgUrl must not be null here,
        // since length() is called on it.
        if (app._msgUrl.length() > 0) {
            builder.setPositiveButton("View",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The URL is read again from the application when the button is
                            // clicked, not when the dialog is built.
                            SipClientApplication app = (SipClientApplication) getApplication();
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(app._msgUrl));
                            startActivity(browserIntent);
                        }
                    });
        }

        Dialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Dismisses the running progress dialog, so _progressDlg must not be null here. It then shows
     * an error that can only be closed with Retry. Retry shows a new progress dialog and requests
     * the initial settings again, and the initfinished branch later dismisses that dialog.
     */
    public void showInitFinishedError() {
        final Activity activity = this;

        this._progressDlg.dismiss();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.alertTitleError);
        builder.setMessage("Please check your network connection and then Retry");

        // Not cancelable, so Back cannot close it and the user's only way out is Retry.
        builder.setCancelable(false);
        builder.setPositiveButton("Retry",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        _progressDlg = ProgressDialog.show(activity, "", "Initializing...", true, false);
                        SipClientApplication app = (SipClientApplication) getApplication();
                        app.getInitialSettings(activity);
                    }
                });

        Dialog dialog = builder.create();

        dialog.show();
    }

    public void showPromotionDlg()
    {
        SipClientApplication app = (SipClientApplication) getApplication();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Congratulations, you got a gift!");
        builder.setMessage("We gave you $" + app._promotion + " to use the app and make phone calls. The gift will expire in 2 weeks.");
        // Reset to "0" right after the message is built, so a later initfinished broadcast parses
        // 0 and does not show the gift again.
        app._promotion = "0";

        builder.setCancelable(true);
        builder.setPositiveButton("Close",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        Dialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Does nothing in this class; the receiver's callfinished branch calls it.
     */
    public void displayInterstitial() {
        return ;
    }

    /**
     * "Ready", with the call buttons enabled, only when the network is connected and SIP is
     * registered. Every other path disables both buttons: "Connecting.." while SIP is being set
     * up, else "Not registered" on a connected network and "No network" without one. Missing views
     * throw and are only logged.
     */
    public void updateConnectivity(Activity activity, int txtResID) {
        try {
            SipClientApplication app = (SipClientApplication) getApplication();

            ConnectivityManager mngr = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo info = mngr.getActiveNetworkInfo();

            // When there is no active network, the state counts as DISCONNECTED.
            NetworkInfo.State state = NetworkInfo.State.DISCONNECTED;

            if (info != null)
                state = info.getState();

            TextView txtCommunication = (TextView) activity.findViewById(txtResID);

            Button dialBtn = (Button) activity.findViewById(R.id.btnCall);
            Button testcallBtn = (Button) activity.findViewById(R.id.btnTestCall);

            if ((state == NetworkInfo.State.CONNECTED)  && (app.sipRegistered)) {
                txtCommunication.setText("Ready");
                txtCommunication.setTextColor(Color.GREEN);

                dialBtn.setEnabled(true);
                testcallBtn.setEnabled(true);
            } else {
                dialBtn.setEnabled(false);
                testcallBtn.setEnabled(false);

                if ((state == NetworkInfo.State.CONNECTED) && (!app.sipRegistered))
                {
                        txtCommunication.setText("Not registered");
                        txtCommunication.setTextColor(Color.RED);
                }

                // This check comes after the "Not registered" branch and overwrites its text. So a
                // connected, unregistered app that is still initializing SIP shows a green
                // "Connecting..".
                if (app._inInitSip)
                {
                    txtCommunication.setText("Connecting..");
                    txtCommunication.setTextColor(Color.GREEN);
                }
                else if (state != NetworkInfo.State.CONNECTED) {
                    txtCommunication.setText("No network");
                    txtCommunication.setTextColor(Color.RED);
                }
            }
        } catch (Exception ex) {
            Log.d(TAG, "connectivity exception: " + ex.getLocalizedMessage());
        }
    }

    /**
     * Must be paired with registerBroadcastReceiver. Unregistering a receiver that was never
     * registered throws IllegalArgumentException.
     */
    protected void unregisterBroadcastReceiver()
    {
        unregisterReceiver(broadcastReceiver);
    }

    /**
     * Each caller chooses whether to receive credit and network actions; the other four actions
     * are always added. A screen that skips network changes only updates its connectivity label
     * when it calls updateConnectivity itself.
     */
    protected void registerBroadcastReceiver(boolean gettingCredit, boolean gettingNetworkChanges)
    {
        IntentFilter messageReceiverIntentFilter = new IntentFilter();

        if (gettingCredit)
            messageReceiverIntentFilter.addAction("com.intcalls.creditchange");
        if (gettingNetworkChanges)
            messageReceiverIntentFilter.addAction("com.intcalls.networkchange");
        messageReceiverIntentFilter.addAction("com.intcalls.initfinished");
        messageReceiverIntentFilter.addAction("com.intcalls.initfinishederror");
        messageReceiverIntentFilter.addAction("com.intcalls.callfinished");
        messageReceiverIntentFilter.addAction("com.intcalls.showmsg");
        registerReceiver(broadcastReceiver, messageReceiverIntentFilter);
    }
}
