/*
 * Runs the dial-pad screen: the user builds a number in a read-only field with on-screen keys or
 * by picking a contact, and call() checks it against the stored prefix and opens IncallActivity
 * with it. The methods share the field's text and cursor, the SelPrefix and SelCountry values kept
 * in _db, and the name and number of the last picked contact, which call() compares against when
 * choosing a display name. onCreate prepares the key tone, an interstitial ad and the broadcast
 * receiver. onResume refreshes the screen, can start fetching initial settings and reporting the
 * app version, and loads an ad when a reload is pending; onPause unregisters the receiver. Results
 * from the country list, the buy popup and the contact picker come back through onActivityResult.
 */
package com.GG.CheapCalls.Activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.GG.IntCalls.R;
import com.GG.IntCalls.Utils.CountryCode;
import com.GG.IntCalls.Utils.IFutureCallback;
import com.GG.IntCalls.Utils.PhoneUtil;
import com.GG.IntCalls.Utils.ServerApi;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Uses _db, _progressDlg, updateCountry, getBalance and the receiver helpers, none of which is
 * declared in this class, so they come from CheapCallsActivity or its ancestors.
 */
public class DialActivity extends CheapCallsActivity
{        
    private static final String TAG = "DialActivity";
    /**
     * Request codes for startActivityForResult; onActivityResult branches on them, so each must
     * differ from the others and from CONTACT_PICKER_RESULT.
     */
    private static final int COUNTRIES_ACTIVITY = 1;
    private static final int PAY_ACTIVITY = 2;
    private static final int CONTACT_PICKER_RESULT = 1001;
    private EditText edtNumber;
    
    /**
     * Display name and cleaned number from the last contact pick; call() uses the name only when
     * the stored prefix plus this number equals the number being dialed.
     */
    protected String _selABName;
    protected String _selABNumber;
    protected InterstitialAd _interstitial;
    protected AdRequest _adRequest;
    /**
     * When true, the next onResume loads a new interstitial; it is set in onCreate and after each
     * shown ad, and cleared on every resume.
     */
    protected boolean _interstitialReload;

    private SoundPool _soundPool;
    private int _soundID;
    /**
     * Set by the load-complete listener; until then playKeypad stays silent instead of playing an
     * unloaded sample.
     */
    boolean _soundLoaded = false;
    /**
     * Kept at 0 or 1: registration happens only when it is 0 and unregistration only when it is 1,
     * so the receiver is never registered twice or unregistered while not registered.
     */
    int _receiverTimes = 0;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.dial_tab);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        edtNumber = (EditText)findViewById(R.id.edtNumber);
        // Consuming every touch blocks typing, the soft keyboard and cursor moves by finger, so
        // only the keypad handlers change the text and the cursor.
        edtNumber.setOnTouchListener(noInputTouchListener);
        edtNumber.setCursorVisible(false);

        // Set up the raw sounds
        _soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        _soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                _soundLoaded = true;
            }
        });
        // The returned sample id is what playKeypad passes to play().
        _soundID = _soundPool.load(this, R.raw.dtmf, 1);
        
        // onResume runs straight after onCreate; because the counter is already 1, its own guard
        // skips a second registration.
        if (_receiverTimes == 0)
        {
            registerBroadcastReceiver(true, true);
            ++_receiverTimes;
        }    
        
        // create the interstitial
        _interstitial = new InterstitialAd(this);
        _interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        Log.d(TAG, "onCreate3");
        
        // Create ad request.
        _adRequest = new AdRequest.Builder().build();
        
        // Both callbacks only log or do nothing; loading and showing are driven by onResume and
        // displayInterstitial.
        _interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.d(TAG, "ad loaded");
            }
            
            @Override
            public void onAdClosed() {
            }
        });
        
        // Allow reloading of interstitial
        _interstitialReload = true;
    }
    
    @Override
    protected void onUserLeaveHint ()
    {
        super.onUserLeaveHint();
        Log.d("devlog", "on user leave hint");
    }    
    
    @Override
    protected void onResume ()
    {
        super.onResume();

        // Refreshes what may have changed while another screen was in front, for example the
        // country chosen in CountriesActivity.
        updateCountry(false);
        updateConnectivity(this, R.id.lblConnectivity);
        updateBalanceDisplay();
        
        if (_receiverTimes == 0)
        {
            registerBroadcastReceiver(true, true);
            ++_receiverTimes;
        }    

        // Fetch the initial settings if SIP is not initialized yet
        SipClientApplication app = (SipClientApplication)getApplication();
        // The progress dialog and the version report happen only while initial settings are
        // enabled and SIP has not been initialized yet.
        if (app._initSettings && !app.sipInitialized)
        {
            // Show progress while initializing
            _progressDlg = ProgressDialog.show(this, "", "Initializing...", true, false);
            app.getInitialSettings(this);
            
            updateAppVersion();
        }
        
        if (_interstitialReload)
        {
            // A reload is pending, so load the interstitial now
            _interstitial.loadAd(_adRequest);
        }
        
        // Cleared whatever happened above, so later resumes load no new ad until
        // displayInterstitial has shown the current one.
        _interstitialReload = false;
        
        // Concatenating with an empty string turns the Editable into a String; the cursor is then
        // put at the end of the number.
        String phone = "" + edtNumber.getText();
        edtNumber.setSelection(phone.length(), phone.length());
    }
    
    /**
     * Reports the installed version to the server once per new version: the stored AppVersion is
     * replaced only after a success reply, so a failed or skipped report is retried the next time
     * this runs. If the package lookup fails, the version stays an empty string.
     */
    protected void updateAppVersion ()
    {
        String version = "";
    
        try
        {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        
        String ver = _db.getString("AppVersion", "");
        
        // For example, stored "1.2" and installed "1.3" trigger a report; equal values send
        // nothing.
        if (!ver.contentEquals(version))
        {
            // Update the version value
            
            final TelephonyManager telephonyManager = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
            
            String updateApiURL = "https://reg.example/cheapcalls/verupdate1.php";

            String phoneModel = "" + android.os.Build.DEVICE + " " + android.os.Build.VERSION.RELEASE;
            String appver = "android_cheap";
            // For example, version "1.3" gives "android_cheap1.3".
            appver += version;
            String adid = "";
            String phone = _db.getString("SipyUser", "");
            // Without a stored SipyUser phone nothing is sent and AppVersion stays unchanged, so
            // the report waits until a user is registered.
            if (!phone.equals(""))
            {
                String tip = String.valueOf(SipClientApplication.calcTip(phone));
                     
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(10);
                
                // Add the phone number
                nameValuePairs.add(new BasicNameValuePair("phone", phone));
                
                nameValuePairs.add(new BasicNameValuePair("tip", tip));
                nameValuePairs.add(new BasicNameValuePair("ver", appver));   
                nameValuePairs.add(new BasicNameValuePair("appb", "cheap"));
                nameValuePairs.add(new BasicNameValuePair("phonemodel", phoneModel));
                nameValuePairs.add(new BasicNameValuePair("adid", adid));
                nameValuePairs.add(new BasicNameValuePair("version", "4"));
                
                // The anonymous callback can only read a final local, so the version is copied
                // here.
                final String fVersion = version;
                
                ServerApi sApi = new ServerApi();
                sApi.fetchSSLArrayAsync(getApplicationContext(),
                                        nameValuePairs,
                                        true,
                                        updateApiURL,
                                        0,
                                        new IFutureCallback<List<String>>()
                                        {
                                            public void futureCallbackSuccess (int requestcode, List<String> resp)
                                            {
                                                String retStatStr = resp.get(0);
                                                // The response starts with a status code, '0' means OK
                                                int retStat = Integer.parseInt(retStatStr);
                         
                                                // Any other status leaves the old AppVersion in
                                                // place, which makes the next call send the report
                                                // again.
                                                if (retStat == ServerApi.SUCCESS_CODE)
                                                    _db.putString("AppVersion", fVersion);
                                            }
                    
                                            // Errors are only logged; AppVersion is left unchanged
                                            // for a later retry.
                                            public void futureCallbackError (int requestcode, int errcode, Object obj)
                                            {
                                                // Inform that there was an error in fetching the version update info
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Log.d("DialActivity", "update ver callback err");
                        
                                                    }
                                                });
                                            }
                                        });
            }
        }
    }
    
    /**
     * Paid users never see ads. An ad is shown only if one has finished loading; if none is ready
     * nothing happens and no reload is requested.
     */
    @Override
    public void displayInterstitial()
    {
        SipClientApplication app = (SipClientApplication)getApplication();
        if (app._hasPaid)   
            return;
      
        // If ad is ready, show it
        if (_interstitial.isLoaded())
        {
            _interstitial.show();
            // Marks the shown ad as used up so the next onResume loads a fresh one.
            _interstitialReload = true;
        }
    }
    
    @Override
    protected void onPause ()
    {
        super.onPause();
     
        // Undoes the registration from onCreate or onResume and brings the counter back to 0 for
        // the next resume.
        if(_receiverTimes == 1)
         {
            unregisterBroadcastReceiver();
            --_receiverTimes;
         }
        if (_progressDlg != null && _progressDlg.isShowing())
            _progressDlg.dismiss();
    }

    /**
     * Routes each button by its view id; the screens it opens for a result are handled in
     * onActivityResult.
     */
    public void clickHandler(View view)
    {
        switch (view.getId()) {

        case R.id.imgPrefixBG:
            edtNumber.setCursorVisible(false);
            countriesClicked();
            break;
            
        case R.id.imgCartButton:
            edtNumber.setCursorVisible(false);
            buyClicked();
            break;
            
        case R.id.btnDial0:
        case R.id.btnDial1:
        case R.id.btnDial2:
        case R.id.btnDial3:
        case R.id.btnDial4:
        case R.id.btnDial5:
        case R.id.btnDial6:
        case R.id.btnDial7:
        case R.id.btnDial8:
        case R.id.btnDial9:
            keyPadClicked(view);
            break;

        case R.id.btnDialx:
            keyPadRemove();
            break;

        // Always moves the cursor left; at the start it wraps to the end of the number.
        case R.id.btnDial11:
            keyPadCursor(true);
            break;
            
        case R.id.btnCall:
            edtNumber.setCursorVisible(false);
            call();
            break;

        case R.id.btnContacts:
            edtNumber.setCursorVisible(false);
            selectContact(view);
            break;
            
        // The test call opens the call screen with fixed values, skipping the length and self
        // checks and not saving LastPhone.
        case R.id.btnTestCall:
            edtNumber.setCursorVisible(false);
            
            Intent i = new Intent(getApplicationContext(), IncallActivity.class);
            i.putExtra("incoming", false);
            i.putExtra("number", SipClientApplication.TEST_CALL_NUMBER);
            i.putExtra("name", SipClientApplication.TEST_CALL_NAME);
            startActivity(i);
            
            break;
        }
    }
    
    protected void countriesClicked()
    {
        Intent newIntent = new Intent().setClass(getApplicationContext(), CountriesActivity.class);
        startActivityForResult(newIntent, COUNTRIES_ACTIVITY);
    }

    protected void buyClicked()
    {
        Intent newIntent = new Intent(getApplicationContext(), BuyPopupActivity.class);
        startActivityForResult(newIntent, PAY_ACTIVITY);
    }

    /**
     * Cleans the typed number against the selected prefix, shows the cleaned form, refuses the
     * user's own number and illegal lengths, then opens the call screen and saves the full number
     * as LastPhone.
     */
    private void call()
    {
        String phone = "" + edtNumber.getText();
        String prefix = _db.getString("SelPrefix", "");
        // The cleaned value is written back so the field shows exactly the number that will be
        // dialed.
        phone = PhoneUtil.cleanNumber(phone, prefix, this);
        edtNumber.setText(phone);
  
        // Check that the user is not calling their own number
        String selfPhone = _db.getString("SipyUser", "");
        // The stored SipyUser is compared with prefix plus local number, so both must be in the
        // same digits-only form for the match to work.
        if (selfPhone.contentEquals(prefix + phone))
        {
            Context context = getApplicationContext();
            CharSequence text = "It is not possible to call yourself";
            int duration = Toast.LENGTH_SHORT;

            Toast toast = Toast.makeText(context, text, duration);
            toast.show();
            return;
        }
        
        // For example, prefix "1" and number "2125550100" give "12125550100", which is what is
        // checked and dialed.
        String longPhone = prefix + phone;
        if (!PhoneUtil.isLegalLength(longPhone))
        {
            Context context = getApplicationContext();
            int duration = Toast.LENGTH_LONG;

            Toast toast = Toast.makeText(context, R.string.incorrect_number, duration);
            toast.show();
            return;
        }

        SipClientApplication app = (SipClientApplication)getApplication();
        
        // Create the intent to start the in call activity
        Intent newIntent = new Intent().setClass(this, IncallActivity.class);
        newIntent.putExtra("incoming", false);
        newIntent.putExtra("number", longPhone);
        
        String displayName = longPhone;
        // If the dialed number is the one selected from the address book, show its name
        String num = prefix + _selABNumber;
        if (num.equals(longPhone))
            displayName = _selABName;
        newIntent.putExtra("name", displayName);
        
        try
        {
            startActivity(newIntent);
        }
        catch(Exception ee)
        {
            Log.d("devlog", ee.getMessage());
        }

        _db.putString("LastPhone", longPhone);
    }

    /**
     * The id is not checked, so every dialog request gets this same dialing tip.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Tip");
        builder.setMessage("Dial the number in the following way: \n" +
                           "country code + area code + number\n\n" +
                           "No leading zeros are required (00, 001, 0011 etc)!\n\n" +
                           "For example, to call a number in USA, dial 1 followed by the rest of the number.");
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.wrnOK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Do nothing
            }
        });

        return builder.create();
    }
    
    /**
     * Plays the key tone at the music stream's current level relative to its maximum, for example
     * 7 of 15 gives about 0.47 on both channels.
     */
    private void playKeypad()
    {
      AudioManager audioManager = (AudioManager)this.getSystemService(AUDIO_SERVICE);
      float actualVolume = audioManager       
              .getStreamVolume(AudioManager.STREAM_MUSIC);
      float maxVolume = audioManager
              .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
      float volume = actualVolume / maxVolume;

      if (_soundLoaded)
      {
          _soundPool.play(_soundID,volume, volume, 1, 0, 1f);
          Log.e("Test", "Played sound");
      }
    }
    
    /**
     * Inserts the pressed digit at the cursor and moves the cursor just past it, as long as the
     * result is at most 15 characters.
     */
    private void keyPadClicked(View view)
    {
        playKeypad();
        
        Button btnDial = (Button) view;

        String phone = "" + edtNumber.getText();
        String symbol = "";
        
        if (btnDial.getId() == R.id.btnDial0) {
            symbol = "0";
        }
        if (btnDial.getId() == R.id.btnDial1) {
            symbol = "1";
        }
        if (btnDial.getId() == R.id.btnDial2) {
            symbol = "2";
        }
        if (btnDial.getId() == R.id.btnDial3) {
            symbol = "3";
        }
        if (btnDial.getId() == R.id.btnDial4) {
            symbol = "4";
        }
        if (btnDial.getId() == R.id.btnDial5) {
            symbol = "5";
        }
        if (btnDial.getId() == R.id.btnDial6) {
            symbol = "6";
        }
        if (btnDial.getId() == R.id.btnDial7) {
            symbol = "7";
        }
        if (btnDial.getId() == R.id.btnDial8) {
            symbol = "8";
        }
        if (btnDial.getId() == R.id.btnDial9) {
            symbol = "9";
        }
        
        // These defaults append the digit at the end when none of the branches below applies.
        String s1 = phone;
        String s2 = "";
        int cursorPosition = edtNumber.getSelectionStart();
        
        // For example, "12345" with the cursor at 3 splits into "123" and "45"; pressing 9 gives
        // "123945" with the cursor at 4.
        if (cursorPosition > 0 && cursorPosition < phone.length()) {
            
           s1 = phone.substring(0, cursorPosition);
           s2 = phone.substring(cursorPosition, phone.length());
        }
        else if (cursorPosition == phone.length()) {
            
            s1 = phone;
            s2 = "";
        }
        else if (cursorPosition == 0) {
            
            s1 = "";
            s2 = phone;
        }
        
        phone = s1 + symbol + s2;
        
        // At 15 characters a further digit is dropped and the text and cursor stay as they were.
        if (phone.length() <= 15)
        {
            edtNumber.setText(phone);
            edtNumber.setSelection(cursorPosition+1, cursorPosition+1);  
        }
    }
    
    /**
     * Deletes the character before the cursor, for example "12345" with the cursor at 3 becomes
     * "1245" with the cursor at 2; at position 0 or on an empty field nothing changes.
     */
    private void keyPadRemove()
    {
        playKeypad();
        
        String phone = "" + edtNumber.getText();
        int cursorPosition = edtNumber.getSelectionStart();

        if (!phone.contentEquals("") && cursorPosition > 0) {
            String s1 = "";
            String s2 = "";
            s1 = phone.substring(0, cursorPosition-1);
            s2 = phone.substring(cursorPosition, phone.length());
            phone = s1 + s2;
            edtNumber.setText(phone);
            // With the field empty there is nothing to point into, so the cursor is hidden again.
            if (phone.isEmpty()) {
                edtNumber.setCursorVisible(false);
            }
            edtNumber.setSelection(cursorPosition-1, cursorPosition-1);
        }
    }
    
    /**
     * Moving left from position 0 wraps to the end and hides the cursor, so a hidden cursor means
     * typing at the end; moving right from the end wraps to 0.
     */
    private void keyPadCursor(boolean left)
    {
        playKeypad();
        
        String phone = "" + edtNumber.getText();
        int cursorPosition = edtNumber.getSelectionStart();
        
        if (left) {
            if (cursorPosition > 0) {
                edtNumber.setSelection(cursorPosition-1, cursorPosition-1);
                edtNumber.setCursorVisible(true);
            }
            else {
                edtNumber.setSelection(phone.length(), phone.length());
                edtNumber.setCursorVisible(false);
            }
        }
        else {
            if (cursorPosition < phone.length()) {
                edtNumber.setSelection(cursorPosition+1, cursorPosition+1);
            }
            else {
                edtNumber.setSelection(0, 0); 
            }
        }
    }
    
    /**
     * Returning true marks each touch as handled, so the EditText never gets it.
     */
    private View.OnTouchListener noInputTouchListener = new View.OnTouchListener()
    {
        @Override
        //do not allow user's input into edtNumber
        public boolean onTouch (View v, MotionEvent event)
        {
            return true;
        }
    };
    
    /**
     * Restricting the picker to phone entries makes the returned URI point at a single phone data
     * row, whose id onActivityResult uses in its query.
     */
    public void selectContact(View view) {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        startActivityForResult(intent, CONTACT_PICKER_RESULT);
    }
    
    /**
     * Returning from the buy popup refreshes the balance whatever the result code; the country
     * list needs nothing here because onResume updates the country; the contact pick is read only
     * on RESULT_OK.
     */
    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data)
    {
        if (reqCode == PAY_ACTIVITY) {
            // Coming back from the buy popup - refresh the balance
            getBalance();
        }
        else if (reqCode == COUNTRIES_ACTIVITY) {
            // Coming back from the country activity - do nothing
        }
        else if (resultCode == RESULT_OK) {
            Cursor cursor = null;
            switch (reqCode) {
                case CONTACT_PICKER_RESULT:
                    try {
                        Uri result = data.getData();
                        String id = result.getLastPathSegment();
                        // Querying the Phone table by the row id from the picked URI returns that
                        // phone row.
                        cursor = getContentResolver().query(Phone.CONTENT_URI, null, Phone._ID + "=?", new String[]{id}, null);
                        int phoneIdx = cursor.getColumnIndex(Phone.DATA);
                        int nameIdx = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                        int fnameIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
                        int lnameIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME);
                        // Replaced on each pick so the selection dialog lists only the numbers
                        // from this result.
                        phones = new ArrayList<CharSequence>();
                        while (cursor.moveToNext()) {
                            String phone = cursor.getString(phoneIdx);
                            String fname = "";
                            String lname = "";
                            String name = "";
                            if (cursor.getString(fnameIdx) != null)
                                fname = cursor.getString(fnameIdx);
                            if (cursor.getString(lnameIdx) != null)
                                lname = cursor.getString(lnameIdx);
                            if (cursor.getString(nameIdx) != null)
                                name = cursor.getString(nameIdx);
                            // The name built from given and family names is overwritten on the
                            // next line, so _selABName ends as the display name, or an empty
                            // string when that column is null.
                            if (!fname.equals("") && !lname.equals(""))
                                _selABName = fname + " " + lname; 
                            else
                                _selABName = fname.equals("") ? lname : fname;
                            _selABName = name;
                            phones.add(phone);
                        }
                        
                        // Open selection of phone number
                        if (phones.size() == 1) {
                            // Only one phone number is available, so just populate it
                            String p = phones.get(0) + "";
                            setPhoneFromAddressBook(p);

                            // Select only the phone number from the address book
                            p = cleanNumber(phones.get(0) + "");
                            edtNumber.setText(p);
                            // Set cursor to end
                            edtNumber.setSelection(p.length(), p.length());  
                        }
                        else if (phones.size() > 1) {
                            showSelectPhoneDialog();                            
                        }
                    }
                    catch (Exception e) {
                        // Ignore failures while reading the picked contact
                    }
                    finally {
                        if (cursor != null) cursor.close();
                    }
                    break;
            }
        }
    }
    
    /**
     * Starts from the initial prefix and country; when the number begins with "+", it tries its
     * leading digits from four down to zero, longest first, and keeps the first prefix the lookup
     * knows. For example, "+44 20 7946 0000" becomes "442079460000" and "4420", "442" and then
     * "44" are tried. A changed country or prefix is saved and shown, and the cleaned number
     * becomes _selABNumber and the field text.
     */
    protected void setPhoneFromAddressBook (String p)
    {
        SipClientApplication app = (SipClientApplication)getApplication();

        // Start from the initial country and prefix
        String prefix = _db.getString("InitialPrefix", "");
        String country = _db.getString("InitialCountry", "");
        
        // Find if has country code
        if (p.startsWith("+")) {
            String ph = p.substring(1);
            String phNoNonDigits = PhoneUtil.removeNonDigits(ph);
            p = phNoNonDigits;
            
            // Try to set from long phone
            for (int idx = 4; idx >= 0; --idx)
            {
                // Skips prefix lengths longer than the number so substring stays in range; length
                // 0 tries the empty prefix.
                if (phNoNonDigits.length() >= idx)
                {
                    String currPrefix = phNoNonDigits.substring(0, idx);
                    CountryCode countryCode = app._phoneUtil.getCountryByPrefix(currPrefix);
                    
                    // We found a match
                    if (countryCode != null) {
                        country = countryCode.getCountryName();
                        // Prefix "1" always reports United States, whatever country the lookup
                        // returned.
                        if (currPrefix.equals("1")) country = "United States";
                        prefix = currPrefix;
                        break;
                    }   
                }
            }
        }

        // Update the new country and prefix
        String selCountry = _db.getString("SelCountry", "");
        String selPrefix = _db.getString("SelPrefix", "");
        // Writes and refreshes only on a real change, so picking a number with the current prefix
        // leaves the stored selection untouched.
        if (!selCountry.equals(country) || !selPrefix.equals(prefix))
        {
            _db.putString("SelCountry", country);
            _db.putString("SelPrefix", prefix);
            updateCountry(false);
        }
        
        // Clean it from non-digits
        p =  PhoneUtil.cleanNumber(p, prefix, this);

        // Set the selected AB number
        _selABNumber = p;
        
        edtNumber.setText(p);
        edtNumber.setSelection(p.length(), p.length());
    }
    
    /**
     * Numbers from the last contact pick; the selection dialog's click listener reads it later, so
     * an item index maps straight to an entry here.
     */
    protected ArrayList<CharSequence> phones = new ArrayList<CharSequence>();
    
    /**
     * Lists the picked contact's numbers; choosing one sets it through setPhoneFromAddressBook
     * just like a single-number pick.
     */
    protected void showSelectPhoneDialog ()
    {   
        // Convert to char sequence array
        CharSequence[] chSeq = new CharSequence[phones.size()];
        for (int idx = 0; idx < phones.size(); ++idx)
            chSeq[idx] = phones.get(idx); 
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select a phone");
        builder.setItems(chSeq, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // Set the number into the edt
                String p = phones.get(item) + "";
                setPhoneFromAddressBook(p);
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    /**
     * For example, "+1 (212) 555-0100" becomes "12125550100"; unlike PhoneUtil.cleanNumber, no
     * prefix is involved.
     */
    protected String cleanNumber (String phone)
    {
        // Remove non-digits (e.g., "-", spaces)
        return phone.replaceAll("[^\\d]", "");
    }
    
}
