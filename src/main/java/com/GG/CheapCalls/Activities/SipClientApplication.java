/*
 * Keeps app-wide calling state and connects the UI, a SIP engine and a remote account server.
 * Settings fetched by getInitialSettings fill fields such as _sipServer, which initCallSettings
 * copies into the shared calldata; reinitAndRegisterSip, or initSipLib followed by registerSip,
 * then starts and registers the engine. Engine events arrive through sipServiceReceiver and update
 * sipInitialized and sipRegistered, which the worker threads check. Most changes are announced as
 * action-only broadcasts, so listeners read the new values back from this object's fields. The
 * static helpers convert numbers and strings and build the checksum sent with every server
 * request.
 */
package com.GG.CheapCalls.Activities;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;

import com.GG.IntCalls.R;
import com.GG.IntCalls.Utils.DB;
import com.GG.IntCalls.Utils.FileUtils;
import com.GG.IntCalls.Utils.IFutureCallback;
import com.GG.IntCalls.Utils.PhoneUtil;
import com.GG.IntCalls.Utils.ServerApi;
import com.lanbedex.sip.Sip;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SipClientApplication extends Application {

	private static final String TAG = "SipClientApplication";
	
	/**
	 * Action names used with broadcastChange; the intents carry no extras, so receivers read the
	 * values from this object.
	 */
	public static final String ACTION_INITFINISHED       = "com.intcalls.initfinished";
	public static final String ACTION_INITFINISHED_ERROR = "com.intcalls.initfinishederror";
	public static final String ACTION_CALLFINISHED       = "com.intcalls.callfinished";
	public static final String ACTION_CREDIT             = "com.intcalls.creditchange";
	public static final String ACTION_NETWORK            = "com.intcalls.networkchange";
	public static final String ACTION_SHOW_MSG           = "com.intcalls.showmsg";

	public static final int    CHANGE_NUM_OK             = 0;
	public static final int    CHANGE_NUM_CHANGED        = 1;
	public static final int    CHANGE_NUM_NOCREDIT       = 2;

	public static final String TEST_CALL_NUMBER    = "1234567890";
	public static final String TEST_CALL_NAME      = "Test Call";
	
	/**
	 * Fixed ID, so each showRegisteredNotification call replaces the previous notification and
	 * hideRegisteredNotification can cancel it.
	 */
	private static final int REGISTER_NOTIF_ID = 1;

	public int     _lastError     = 0;  
	public String  _lastErrorStr  = "";
	String         _sipServer = "";
	int            _pricePlan;
	double         _lastBalance;
	boolean        _blockAni;
	boolean        _playBeep;
	String         _msgText;
	String         _msgUrl;
	boolean        _notifMsgReceivedBG;
	String         _notifMsgTitle;
	String         _notifMsgText;
	String         _notifMsgUrl;
	boolean        _notifMsgShowOnViewAppear;
	boolean        _notifMsgShowPopup;
	public DB      _db;
	boolean        _earnCreditTapjoy;
	boolean        _earnCreditSSads;
	boolean        _earnCreditLanbedex;
	boolean        _allowTabSwitch;
	boolean        _needinit;
	boolean        _inGetSettings     = false;
	ServerApi      _serverApi         = null;  
	int            _changeNumber;
	boolean        _showLocalPrice;
	int            _tryRegister;
	boolean        _hasPaid;
	boolean        _duringIAP;
	boolean        _needregister;
	boolean        _inBG;
	String         _openUrlPhone;
	public boolean _shouldInitsip     = false;
	public PhoneUtil _phoneUtil;
	
	// Simple numeric obfuscation: value * 97 + 3171
	public static String getEncryptedNum(String decrptedStr)
	{
		// Long.valueOf throws NumberFormatException on non-numeric or empty input; worked example:
		// "12" gives 12*97+3171 = 4335.
		long data = Long.valueOf(decrptedStr);
		
		data = data * 97 + 3171;
		return String.valueOf(data);
	}

	public static String getDecryptedNum(String encrptedStr)
	{
		// Reverses getEncryptedNum with integer division, so "4335" gives (4335-3171)/97 = 12; a
		// value not of the form n*97+3171 is truncated.
		long data = Long.valueOf(encrptedStr);
		
		data = (data - 3171) / 97;
		return String.valueOf(data);
	}
	
	// Keeps the first character of every 6-character block
	public static String getDecryptedStr(String encrptedStr)
	{
		String txt = "";		
		int space = 6;
		// The block count uses integer division, so trailing characters short of a full block are
		// dropped; for example "abcdefghijkl" gives "ag" and a 13-character input gives the same
		// result.
		for(int i=0; i<(encrptedStr.length()/space); i++)
		{
			String subs = encrptedStr.substring(i*space, (i*space)+1);
		    txt = txt + subs;
		}
		
		return txt;
	}
	
	// Like getDecryptedStr, but builds a dotted address of 3-digit groups, dropping leading zeros
	public static String getDecryptedIP(String encrptedStr)
	{
		String txt = "";
		int space = 6;
		int j = 0;
		for(int i=0; i<(encrptedStr.length()/space); i++)
		{
			String subs = encrptedStr.substring(i*space, (i*space)+1);
			++j;
			// bFirst is true at the very start and right after each dot, so any run of '0'
			// characters at the start of a group is skipped.
			boolean bFirst = (txt.length() == 0) || (txt.substring(txt.length() - 1, txt.length()).contentEquals(".")); 
			if (!bFirst || !subs.contentEquals("0"))
			    txt = txt + subs;
			// A dot follows only the 3rd, 6th and 9th kept position, giving four groups with no
			// trailing dot; for example first characters 0,1,0,0,0,5 produce "10.5.".
			if ((j == 3) || (j == 6) || (j == 9))
			  txt = txt + ".";
		}
		
		return txt;
	}
	
	// Checksum sent to the server: digits weighted alternately by 7 and 3
	public static int calcTip(String phone)
	{
		int sum = 0;
		boolean even = true;
		for (int i = 0; i < phone.length(); ++i)
		{
			// Each character must be a digit or parseInt throws; worked example: "12" gives 1*7 +
			// 2*3 = 13, then 13*3+5371 = 5410, and an empty string gives 5371.
			int num = Integer.parseInt(phone.substring(i, i + 1));
			if (even)
				sum += num * 7;
			else
				sum += num * 3;
			
			if (even)
				even = false;
			else
				even = true;
		}
		sum = sum * 3 + 5371; 
		return sum;
	}
	
	
	public Sip getSip()
	{
		return sip;
	}
	
	public boolean getSipInitialized()
	{
		return sipInitialized;
	}
	
	public void setSipInitialized(boolean sipInitialized) {
		this.sipInitialized = sipInitialized;
	}
	
	public boolean getSipRegistered() 
	{
		return sipRegistered;
	}
	
	public void setSipRegistered(boolean sipRegistered) {
		this.sipRegistered = sipRegistered;
	}
	
	public Sip.CallData getCallData() 
	{
		return calldata;
	}
	
	
	/**
	 * Created lazily by reinitAndRegisterSip or initSipLib; the other SIP methods rely on it being
	 * non-null once one of those has run.
	 */
	private Sip sip    = null;
	/**
	 * One instance shared with the engine; initCallSettings overwrites its fields in place before
	 * each initialize call.
	 */
	private Sip.CallData calldata = new Sip.CallData(); 
	/**
	 * Set true only by the INITIALIZED event in sipServiceReceiver and cleared on DESTROYED or
	 * reinitialisation, so it trails the engine's real state.
	 */
	public boolean sipInitialized = false;
	public boolean sipRegistered = false;
	public boolean incall = false;
	public boolean fastHangup = false;
	/**
	 * True from the start of reinitAndRegisterSip until the REGISTERED event arrives.
	 */
	boolean        _inInitSip     = false;

	public boolean reinitAndRegisterSip()
	{
		boolean result = false;
		
		// Nothing is touched when the server, user or password is empty, which holds until
		// getInitialSettings has filled _sipServer.
		if ( initCallSettings() )
		{
            _inInitSip = true;
            broadcastChange(ACTION_NETWORK);			
			

			Log.d(TAG,"init sip with calldata: " + calldata);
			if ( sip == null )
			{
				sipInitialized = false;
				try
				{
					sip = new Sip(getApplicationContext());
					// The receivers are registered only alongside the first Sip construction, so
					// they are not added twice.
					registerBroadcastReceiver();
				}
				catch (Exception e)
				{
					Log.d(TAG, e.getMessage());
				}
			}
			
			// An engine that was already running is torn down first so initialize starts from a
			// fresh state; the flags are reset before broadcasting so listeners see disconnected.
			if ( sipInitialized )
				sip.destroy(true);
			sipInitialized = false;
			sipRegistered = false;
            broadcastChange(ACTION_NETWORK);
            
            // Both calls run on the caller's thread, and the true result only means the start was
            // requested; the REGISTERED event later sets sipRegistered.
            sip.initialize(calldata);
            sip.register();

			result = true;
		}
		
		return result;
	}
	
	public void initSipLib()
	{
		Log.d(TAG,"init sip with calldata: " + calldata);
		if ( sip == null )
		{
			try
			{
				sip = new Sip(getApplicationContext());
				registerBroadcastReceiver();
			}
			catch (Exception e)
			{
				Log.d(TAG, e.getMessage());
			}
			
		}
		
		Thread t = new Thread(new Runnable() 
		{  
			@Override
			public void run() 
			{
				// The flag is read inside the thread when it runs, so two quick calls can both see
				// false before the INITIALIZED event arrives.
				if ( !sipInitialized )
				{
					Log.d(TAG,"init sip in thread");
					sip.initialize(calldata); 
				}
				else
					Log.e(TAG, "sip already initialized");

			}
		}, "initsip");
		t.start();
	}
	
	public void registerSip()
	{
		if ( sip != null )
		{
			Log.d(TAG,"registerSip");
			Thread t = new Thread(new Runnable() 
			{  
				@Override
				public void run() 
				{
					// registerSip should follow initialization; it checks only sipRegistered, not
					// sipInitialized.
					if ( !sipRegistered )
					{
						Log.d(TAG,"register sip in thread");
						sip.register();
					}
					else
						Log.e(TAG, "sip already registered");
				}
			}, "initsip");
			t.start();
		}
	}
	
	public boolean initCallSettings()
	{
		boolean result = true;
		
		// Both credentials are reduced by getDecryptedStr to the first character of each
		// 6-character block.
		calldata.user = "cethbehFBE46eshni7aRBS47p12BGc19lu6V223gb5aFVsChp564GNp234561*SKEG957hwb";
		calldata.pwd = "jKOTN4hHDNsdk00ljI424vSFkzxa242eeeTMs7j7Ebo23j0o3pplm3lDDr23jgve56sFFF2cavha3H";
		
		calldata.user = getDecryptedStr(calldata.user);
		calldata.pwd = getDecryptedStr(calldata.pwd);
		
		// Must be re-run after getInitialSettings, because _sipServer is copied by value here.
		calldata.sipserver         = _sipServer;
		calldata.turnserver        = "";
		calldata.stunserver        = "";
		calldata.transport         = "UDP";
		calldata.useIce            = false;
		calldata.useStun           = false;
		// The clock rate matches the codec's 8000 Hz rate.
		calldata.codec             = "PCMA/8000";
		calldata.clockRate         = 8000;
		calldata.silenceDetection  = false;
		calldata.echoCancellation  = false;
		calldata.port              = 5060;
		calldata.autoRecord        = true;		
		// Reads _db, which exists only after onCreate has run.
		calldata.recordFolder      = _db.getString("RecordFolder", "");
		
		if ( calldata.sipserver.contentEquals("") || calldata.user.contentEquals("") || calldata.pwd.contentEquals("") )
			result = false;
		
		return result;
	}
	
	public void destroySip()
	{
		if ( sip != null )
			sip.destroy(false);

	}
	
	public void showHomeScreen()
	{
		try
		{
			final Intent homeIntent = new Intent(Intent.ACTION_MAIN);
			homeIntent.addCategory(Intent.CATEGORY_HOME);
			// NEW_TASK is required because the activity is started from the application context
			// rather than from an activity.
			homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(homeIntent);
		}
		catch (Exception e)
		{
			Log.d(TAG, e.getMessage());
		}
	}
	
	public void destroySipAndQuit()
	{
		destroySip();
		showHomeScreen();
	}
	
	public void showRegisteredNotification(Class<?> cls, boolean flash, String msg, int icon)
	{
	   CharSequence tickerText = msg;
	   long when = System.currentTimeMillis();
	   
	   NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
       
	   Intent notificationIntent = new Intent().setClass(getApplicationContext(), cls);
	   notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	   // FLAG_UPDATE_CURRENT with request code 0 makes repeated calls reuse one PendingIntent and
	   // replace its target class.
	   PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

	   Notification notification = new Notification.Builder(getApplicationContext()).setSmallIcon(icon).setTicker(tickerText).setWhen(when)
	       .setContentTitle(getString(R.string.registeredNotifTitle)).setContentText(getString(R.string.registeredNotifText)).build();
	   notification.contentIntent = contentIntent;
	   // These flags make the notification ongoing, not clearable by the user, and alerting only
	   // the first time it is posted under this ID.
	   notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONLY_ALERT_ONCE | Notification.FLAG_ONGOING_EVENT;
	   
	   if ( flash )
		 notification.defaults |= Notification.DEFAULT_LIGHTS; 
	   
	   mNotificationManager.notify(REGISTER_NOTIF_ID, notification);
	}
	
	public void hideRegisteredNotification()
	{
       NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
	   mNotificationManager.cancel(REGISTER_NOTIF_ID);
	}
	
	

	private void unregisterBroadcastReceiver() 
	{
	   unregisterReceiver(sipServiceReceiver);
	   unregisterReceiver(networkStateReceiver);
	}

	private void registerBroadcastReceiver()
	{
	   IntentFilter sipMessageReceiverIntentFilter = new IntentFilter();
	   // The engine reports its events as broadcasts with this action, carrying a Sip.SipEvent in
	   // the "sipevent" extra.
	   sipMessageReceiverIntentFilter.addAction("com.voicechange.sip.inform.ui");
	   registerReceiver(sipServiceReceiver, sipMessageReceiverIntentFilter);   
	   
	   IntentFilter netMessageReceiverIntentFilter = new IntentFilter();
	   netMessageReceiverIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
	   registerReceiver(networkStateReceiver, netMessageReceiverIntentFilter);
	}

	private BroadcastReceiver sipServiceReceiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			try
			{
				Log.d(TAG,"message in from receiver");
				// Any exception in this handler, including from a missing or wrong extra, is
				// caught and logged below.
				Sip.SipEvent sipEvent = (Sip.SipEvent) intent.getSerializableExtra("sipevent");
				switch ( sipEvent )
				{
				case INITIALIZED:
					Log.d(TAG,"sip initialized");
					sipInitialized = true;
					break;
				case DESTROYED:
					Log.d(TAG,"sip destroyed");
					sipInitialized = false;
					sipRegistered = false;
		            broadcastChange(ACTION_NETWORK);
		            hideRegisteredNotification();
					break;
				case CALL_INCOMING:
				   // While a call screen is active a second incoming call only gets logged;
				   // otherwise the call screen opens with incoming=true.
				   if ( IncallActivity.GLOBAL_IN_CALL )
				   {
					   Log.d(TAG,"missed call");
				   }
				   else
				   {
					   Log.d(TAG,"sip incoming");
					   Intent incomingIntent = new Intent().setClass(getApplicationContext(),IncallActivity.class);
					   incomingIntent.putExtra("incoming", true);
					   incomingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					   startActivity(incomingIntent);
				   }
				   break;
				case REGISTERED:
				   // The guard stops repeated REGISTERED events from re-broadcasting and
				   // re-posting the notification.
				   if ( !sipRegistered )
				   {
					   Log.d(TAG,"sip registered");
					   sipRegistered = true;
			           broadcastChange(ACTION_NETWORK);
			           showRegisteredNotification(MainActivity.class, false, "Cheap Calls connected", R.drawable.registered);
			           _inInitSip = false;
				   }
				   break;
				default:
					break;
				}
			}
			catch (Exception e)
			{
				Log.d(TAG, e.getMessage());
			}
		}
	};
	
	private BroadcastReceiver networkStateReceiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			Log.d(TAG,"network change");
			// Connectivity changes are passed on as ACTION_NETWORK so screens can refresh their
			// connection state.
			broadcastChange(ACTION_NETWORK);
		}
	};	
	
	/**
	 * Acts as a lock for getInitialSettings: true means a new request may start, and every
	 * callback path sets it back to true.
	 */
	boolean _initSettings = true;
	String _promotion = "0";

	public void showCountryIsNotSupported(Context ctx) 
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(R.string.alertTitleError);
		builder.setMessage("This country is not supported");  
		builder.setCancelable(true);
		
		builder.setPositiveButton(R.string.wrnOK, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
			}
		});
		
		final Dialog dialog = builder.create();
		dialog.show();  
	}
	
	
	/**
	 * Both handlers are bound to the thread that builds the application, so posted tasks run on
	 * the main thread.
	 */
	private Handler mHandler  = new Handler();
	
	private Handler mAdHandler  = new Handler();

	private Runnable delayedAdTask = new Runnable() {
		public void run() {		
			Log.d(TAG,"broadcast call finished");
            broadcastChange(ACTION_CALLFINISHED);
		}		
	};
	
	private Runnable delayedCreditTask = new Runnable() {
		public void run() {		
			Log.d(TAG,"broadcast delayed credit");
			getBalance();
		}		
	};
	

  public void startDelayedCredit()
  {
	  Log.d(TAG,"start delayed credit");
	  // Each call removes pending tasks first, so repeated calls restart the timers rather than
	  // queueing duplicates: ACTION_CALLFINISHED after 1 s, then a balance refresh after 3 s.
	  mAdHandler.removeCallbacks(delayedAdTask);
	  mAdHandler.postDelayed(delayedAdTask, 1000);
	  
	  mHandler.removeCallbacks(delayedCreditTask);
	  mHandler.postDelayed(delayedCreditTask, 3000);
  }
  
  public static void logTrace(String text)
  {
	  try
	  {
		  Date d = new Date();
		  // The pattern gives day-month-year and a 24-hour clock where kk runs 1 to 24; each line
		  // is appended to the file from FileUtils.getLogFileName().
		  CharSequence s  = DateFormat.format("dd-MM-yy kk:mm:ss", d.getTime()); 
		  String writeText = s + ": " + text + "\n";
		  
		  String filelog = FileUtils.getLogFileName();
		  File file = new File(filelog );
          FileWriter out = new FileWriter(file, true);
          out.append(writeText);
          out.flush();
          out.close();		  
	  }
      catch (IOException e) 
	  {
	      // Write failures are only printed, never passed to the caller.
	      e.printStackTrace();
	  }
  }
	
	private void broadcastChange(String action)
	{
       Intent i = new Intent(action);
       sendBroadcast(i);
	}

	public void showMsgFromServer(Context ctx, String msg)
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle("Message");
		builder.setMessage(msg);  
		builder.setCancelable(true);
		
		builder.setNegativeButton(R.string.wrnOK, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
			}
		});
		
		// The View button appears only when the last settings response supplied a non-empty URL in
		// _msgUrl.
		if (_msgUrl != null && _msgUrl.length()>0)  
		{
			builder.setPositiveButton("View", new DialogInterface.OnClickListener()  
			{
			    @Override
			    public void onClick(DialogInterface dialog, int which)
			    {
			        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(_msgUrl));
			        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			        startActivity(browserIntent);
			    }
			});
		}
		
		final Dialog dialog = builder.create();
		dialog.show();  
	}
	
	public void getBalance()
	{
		Log.d(TAG,"start get credit");
		// The error fields are reset first, so listeners of ACTION_CREDIT see either the new
		// balance or the new error.
		_lastError = ServerApi.SUCCESS_CODE;
		_lastErrorStr = "";
		String phone = _db.getString("SipyUser", "");
		// Without a stored user nothing is requested and no broadcast is sent.
		if ( !phone.contentEquals("") )
		{
			String tip = String.valueOf(SipClientApplication.calcTip(phone));
			String url = "https://reg.server.example/cheapcalls/get_balance.php";
			
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			nameValuePairs.add(new BasicNameValuePair("phone", phone));
			nameValuePairs.add(new BasicNameValuePair("tip", tip));
			nameValuePairs.add(new BasicNameValuePair("appb", "cheap"));
			nameValuePairs.add(new BasicNameValuePair("version", "4"));


			ServerApi serverApi = new ServerApi();
			serverApi.fetchSSLArrayAsync(getApplicationContext(), nameValuePairs, true, url, 0, new IFutureCallback<List<String>>() {

				public void futureCallbackSuccess(int requestcode, List<String> result) 
				{
					Log.d(TAG,"got credit");
					// Index 0 is the result code and index 1 the balance; the float is widened
					// into the double _lastBalance.
					String errorstr = result.get(0);
					int rec = Integer.parseInt(errorstr);
					if ( rec == ServerApi.SUCCESS_CODE )
					{
						String balance = result.get(1);
						_lastBalance = Float.parseFloat(balance);						
					}
					else
					{
						_lastError = rec;
						_lastErrorStr = ServerApi.GetErrorText(_lastError);
					}

					// ACTION_CREDIT is sent on success, on a server error code and, below, on a
					// transport error, so a listener hears back whenever a request was made.
					broadcastChange(ACTION_CREDIT);
				}

				public void futureCallbackError(int requestCode, int reason, Object obj)   
				{
					Log.d(TAG,"error getting credit");
					_lastError = ServerApi.ERR_SETTING;
					_lastErrorStr = "Communication error";
					broadcastChange(ACTION_CREDIT);
				} 
			});
		}
	}
	
	
	public void getInitialSettings(Context ctx)
	{
		if ( _initSettings )
		{
			_initSettings = false;
			Log.d(TAG,"start getInitialSettings");
			_lastError = ServerApi.SUCCESS_CODE;
			_lastErrorStr = "";
			String phone = _db.getString("SipyUser", "");
			String prefix = _db.getString("InitialPrefix", "");
			if ( phone.contentEquals("") )
			{
				// With no stored user the guard is reopened at once and no broadcast is sent.
				_initSettings = true;
			}
			else
			{
				String tip = String.valueOf(SipClientApplication.calcTip(phone));
				String url = "https://reg.server.example/cheapcalls/init2.php";
				
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
				nameValuePairs.add(new BasicNameValuePair("phone", phone));
				nameValuePairs.add(new BasicNameValuePair("tip", tip));
				nameValuePairs.add(new BasicNameValuePair("appb", "cheap"));  
				nameValuePairs.add(new BasicNameValuePair("prefix", prefix));
				nameValuePairs.add(new BasicNameValuePair("version", "4"));

	
				ServerApi serverApi = new ServerApi();
				serverApi.fetchSSLArrayAsync(getApplicationContext(), nameValuePairs, true, url, 0, new IFutureCallback<List<String>>() {
					public void futureCallbackSuccess(int requestcode, List<String> result) 
					{
						Log.d(TAG,"got initial settings");
						String resultv = result.get(0); 
						int rec = Integer.parseInt(resultv);
						if ( rec == ServerApi.SUCCESS_CODE )
						{
							// Response layout by index: 0 code, 3 price plan, 4 balance, 5 SIP
							// server, 6 local price flag, 7 caller-ID blocking, 8 beep, 9 show
							// message, 10 and 11 message text and URL, 12 to 14 earn-credit flags,
							// 15 change-number value, 16 paid flag.
							_sipServer  = result.get(5);
							_pricePlan  = Integer.parseInt(result.get(3));
							_showLocalPrice = result.get(6).equals("1");
							// A price plan of 999 shows the not-supported dialog, posted to
							// mHandler so it is built on the main thread with the caller's
							// context.
							if ( _pricePlan == 999 ) mHandler.post(new Runnable() { public void run() { showCountryIsNotSupported(ctx); } });
							_lastBalance = Float.parseFloat(result.get(4));
							_blockAni    = result.get(7).equals("1");
							_playBeep    = result.get(8).equals("1");
							_earnCreditTapjoy = result.get(12).equals("1");
							_earnCreditSSads  = result.get(13).equals("1");
							_earnCreditLanbedex  = result.get(14).equals("1");
							_changeNumber     = Integer.parseInt(result.get(15));
							// _hasPaid is true when field 16 equals "0", not "1".
							_hasPaid          = result.get(16).equals("0");
							boolean showMsg  = result.get(9).equals("1");

							_msgText   = result.get(10);
							_msgUrl    = result.get(11);
							
							broadcastChange(ACTION_CREDIT);
							broadcastChange(ACTION_INITFINISHED);
							_inGetSettings = false;
							_initSettings = true;
							// ACTION_SHOW_MSG is sent only after the settings broadcasts, so
							// _msgText and _msgUrl are already set when listeners react.
							if ( showMsg ) 
							{
								broadcastChange(ACTION_SHOW_MSG);
							}
						}
						else
						{
							_lastError = rec;
							_lastErrorStr = ServerApi.GetErrorText(_lastError);
							broadcastChange(ACTION_CREDIT);
							broadcastChange(ACTION_INITFINISHED);
							_inGetSettings = false;
							_initSettings = true;
						}
					}
					public void futureCallbackError(int requestCode, int reason, Object obj)   
					{
						Log.d(TAG,"error getting initial settings");
						_lastError = ServerApi.ERR_SETTING;
						_lastErrorStr = "Error get setting";
						_inGetSettings = false;
						// A transport failure sends only ACTION_INITFINISHED_ERROR, not
						// ACTION_CREDIT or ACTION_INITFINISHED.
						broadcastChange(ACTION_INITFINISHED_ERROR);
						_initSettings = true;
					} 
				});
			}
		}
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// _db is created here rather than in the constructor, since the application context is
		// only usable from onCreate.
		_db = new DB(getApplicationContext());
	}

	public SipClientApplication()
	{
		// These helpers are built before onCreate, and the country list is loaded once when the
		// application object is constructed.
		_serverApi  = new ServerApi();
		_phoneUtil = new PhoneUtil();
		_phoneUtil.init_countries();
	}
}
