/*
 * Wraps the pjsua2 SIP stack for a one-call Android softphone: initialize creates and starts the
 * static Endpoint from a CallData, register creates the account, and makecall places a call that
 * hangup, dtmf, toggleMute and toggleSpeaker then act on. Results come back through the inner
 * account and call classes, whose pjsua2 callbacks send ACTION_NOTIFY broadcasts carrying a
 * SipEvent. The endpoint, account and current call are static and shared by every Sip instance,
 * but calldata belongs to the instance, so initialize must run on the same object before register
 * or makecall. Stream callbacks switch the Android audio mode into and out of call settings, and
 * call audio can be recorded to a file.
 */
package com.lanbedex.sip;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import com.GG.CheapCalls.Activities.SipClientApplication;
import com.GG.IntCalls.Utils.DB;
import com.GG.IntCalls.Utils.FileUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.AudioMediaRecorder;
import org.pjsip.pjsua2.AuthCredInfo;
import org.pjsip.pjsua2.AuthCredInfoVector;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallMediaInfo;
import org.pjsip.pjsua2.CallMediaInfoVector;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.CallSetting;
import org.pjsip.pjsua2.CodecInfo;
import org.pjsip.pjsua2.CodecInfoVector;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.EpConfig;
import org.pjsip.pjsua2.LogConfig;
import org.pjsip.pjsua2.LogEntry;
import org.pjsip.pjsua2.LogWriter;
import org.pjsip.pjsua2.Media;
import org.pjsip.pjsua2.MediaConfig;
import org.pjsip.pjsua2.OnCallMediaStateParam;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.OnRegStateParam;
import org.pjsip.pjsua2.OnStreamCreatedParam;
import org.pjsip.pjsua2.OnStreamDestroyedParam;
import org.pjsip.pjsua2.StringVector;
import org.pjsip.pjsua2.TransportConfig;
import org.pjsip.pjsua2.UaConfig;
import org.pjsip.pjsua2.pj_log_decoration;
import org.pjsip.pjsua2.pjmedia_type;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;
import org.pjsip.pjsua2.pjsip_transport_type_e;
import org.pjsip.pjsua2.pjsua_call_media_status;

public class Sip {  
    private static final String TAG = "Sip";
    /**
     * Action of every broadcast from notifyUI; receivers read the SipEvent from the "sipevent"
     * extra.
     */
    public final static String ACTION_NOTIFY = "com.voicechange.sip.inform.ui";
    private volatile boolean _mute=false;
    public enum PhoneState { UNINITIALISED, INITIALISED, REGISTERED, IN_CALL }
    public enum SipEvent { INITIALIZED, REGISTERED, CALL_ANSWERED, CALL_INCOMING, DISCONNECTED, DESTROYED }
    private Context _context;
    static {
      System.loadLibrary("pjsua2");
      System.out.println("Library loaded");
    }
    /**
     * Holds the one active call; makecall deletes the previous call object before storing a new
     * one, and hangup, dtmf and toggleMute act on this field.
     */
    public static LanbedexSipCall _currentCall = null;
	public static LanbedexSipAccount _account = null;
	private static AccountConfig _accCfg = null;
	private static LanbedexSipLogWriter _logWriter = null;
	/**
	 * Created at class load, and created again by initialize after destroy(true) has nulled it.
	 */
	public static Endpoint _ep = new Endpoint();
	private static EpConfig _epConfig = new EpConfig();
	private static TransportConfig _sipTpConfig = new TransportConfig();
	  
	public Sip(Context context) {
				_context = context;
	}
    /**
     * Puts the phone in normal mode with the earpiece, the voice-call stream solo and its volume
     * at 80 percent of the maximum, e.g. a maximum of 7 gives (int)5.6 = 5. savedMode ends up
     * holding the mode after the switch, because it is read again after setMode.
     */
    public void setdevice()
    {
      AudioManager mAudioManager = (AudioManager)_context.getSystemService(Context.AUDIO_SERVICE);
      savedMode = mAudioManager.getMode();
      Log.d(TAG, "savedMode done makecall-----"+savedMode);

      mAudioManager.setMode(AudioManager.MODE_NORMAL);
      mAudioManager.setSpeakerphoneOn(false);
      savedMode = mAudioManager.getMode();
      Log.d(TAG, "savedMode done makecall-----"+savedMode);
      mAudioManager.setStreamSolo(AudioManager.STREAM_VOICE_CALL,true);
      mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,(int)(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)*0.8),0);
    }
	/**
	 * Sets up the shared static endpoint. If libInit or libStart throws, the error is logged and
	 * this returns without the INITIALIZED broadcast.
	 */
	public void initialize(final CallData calldata) {
		this.calldata = calldata;
		if (_ep == null) _ep = new Endpoint();
		Log.d(TAG, "initialize start: "+calldata);
	    // Create endpoint
	    try {
	    	_ep.libCreate();
	    } catch (Exception e) {
	    	Log.e(TAG, "Error in pjsua_create() "+e.getMessage());
	    	return;
	    }
	    Log.d(TAG, "after create");
	    // Level 0 keeps pjsua2 logging to a minimum for both the writer and the console.
	    final int LOG_LEVEL = 0;
        _epConfig.getLogConfig().setLevel(LOG_LEVEL);
        _epConfig.getLogConfig().setConsoleLevel(LOG_LEVEL);
        
        LogConfig log_cfg = _epConfig.getLogConfig();

        _logWriter = new LanbedexSipLogWriter();
        log_cfg.setWriter(_logWriter);
        // Clears the CR and newline decoration bits, so each entry reaches LanbedexSipLogWriter
        // without a line ending and println adds one.
        log_cfg.setDecor(log_cfg.getDecor() &
        ~(pj_log_decoration.PJ_LOG_HAS_CR.swigValue() |
          pj_log_decoration.PJ_LOG_HAS_NEWLINE.swigValue()));
        
        UaConfig ua_cfg = _epConfig.getUaConfig();
        // Only one call at a time is allowed, which matches the single _currentCall field.
        ua_cfg.setMaxCalls(1);
       
        MediaConfig mc = _epConfig.getMedConfig();
        // Silence detection maps to VAD: noVad is false when detection is on.
        if(calldata.silenceDetection)
        	mc.setNoVad(false);
        else
        	mc.setNoVad(true);
        mc.setChannelCount(1);
        Log.d(TAG, "extracted clockrate from codec: "+calldata.clockRate);
        // Mono audio runs at the CallData clock rate; initCodecs builds its codec id from the same
        // rate, e.g. PCMA at 8000 gives PCMA/8000/1.
        mc.setClockRate(calldata.clockRate);
        // The sound device is closed one second after it goes idle.
        mc.setSndAutoCloseTime(1);
        
        if(calldata.echoCancellation)
        {
        	Log.d(TAG, "echo started");
        	// The echo tail is 200 ms when echo cancellation is on; a tail length of 0 turns it
        	// off.
        	mc.setEcTailLen(200);
        	mc.setEcOptions(3);
        }  // enable echo cancelation
        else
        	mc.setEcTailLen(0); // totally disable EC
     
        try {
        	_ep.libInit(_epConfig);
        } catch (Exception e) {
        	Log.e(TAG, "Error in libInit() "+e.getMessage());
        	return;
        }
        
        
        // The port is always set, but a transport is created only when transport is UDP, in any
        // letter case. A failure there is printed and startup still goes on to libStart.
        _sipTpConfig.setPort(calldata.port);
        
        if("UDP".equalsIgnoreCase(calldata.transport)) {
         try {
            _ep.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_UDP, _sipTpConfig);
         } catch (Exception e) {
             System.out.println(e);
         }
         Log.d(TAG, "transport done");
        }
       
        try {
        	_ep.libStart();
        } catch (Exception e) {
        	Log.e(TAG, "Error in libStart() "+e.getMessage());
        	return;
        }
        Log.d(TAG, "init done");
        // Sent only after libCreate, libInit and libStart have all succeeded.
        notifyUI(SipEvent.INITIALIZED);
	    	
	}   

	/**
	 * Registration finishes asynchronously: the result arrives in LanbedexSipAccount.onRegState,
	 * not here.
	 */
	public void register() {
		AuthCredInfo ac;
		String username = calldata.user;
		String password = calldata.pwd;
		// With user 1001 and server srv, the account id becomes sip:1001@srv, and the same server
		// serves as registrar and outbound proxy.
		String accId = "sip:"+username+"@"+calldata.sipserver;
		String registrar = "sip:"+calldata.sipserver;
		String proxy = "sip:"+calldata.sipserver;
		
		_accCfg = new AccountConfig();
		_accCfg.setIdUri(accId);
		_accCfg.getRegConfig().setRegistrarUri(registrar);

		// Add a new authentication user
		AuthCredInfoVector creds = _accCfg.getSipConfig().getAuthCreds();
		creds.clear();
		// Digest scheme with realm "*" lets the credential answer a challenge from any realm; data
		// type 0 marks the secret as a plain password.
		ac = new AuthCredInfo("Digest", "*", 
					username, 
					0, 
					password);
		creds.add(ac);


		/* Tell the server on an outbound proxy */
		StringVector proxies = _accCfg.getSipConfig().getProxies();
		proxies.clear();
		proxies.add(proxy);
		// ICE is switched off for this account.
		_accCfg.getNatConfig().setIceEnabled(false);
		
		try {
			// The account of an earlier register is removed before a new one takes its place.
			if (_account != null) _account.delete();
			_account = new LanbedexSipAccount(_accCfg);
			// A failure while creating the account is only logged, so no REGISTERED broadcast
			// follows.
			_account.create(_accCfg);
		} catch (Exception e) {
			Log.e(TAG, "Error adding account"+e.getLocalizedMessage());
		}
		Log.d(TAG, "register request done - wait for event");
	}
		 
	public boolean makecall(final String number) {
		try
		{
			DB prefs = new DB(_context);	
			// The stored value is passed through SipClientApplication.getDecryptedNum to give the
			// internal ID used below.
			String internalID = prefs.getString("Timeout","");
			internalID = SipClientApplication.getDecryptedNum(internalID);
			prefs.close();
			
			
			calldata.remotePhonenumber = number;
			String numtocall ="";
			
			// Interleave the internal ID with the dialed number, digit by digit
			int maxlen = Math.max(internalID.length(),number.length());
			for (int i=0; i<maxlen; i++){
				if (i>=number.length()){
					numtocall += internalID.substring(i,maxlen); 
					break;
				}
				if (i>=internalID.length()){
					numtocall += number.substring(i,maxlen); 
					break;
				}
				numtocall += internalID.substring(i,i+1);
				numtocall += number.substring(i,i+1);
			}
			String callUrl = "sip:"+numtocall+"@"+calldata.sipserver;

	        if (_currentCall!=null)
	        {
	        	// Frees the native object of the previous call before a new one is made, so only
	        	// one call object is kept.
	        	_currentCall.delete();
	        	_currentCall = null;
	        }
	        
			// Call id -1 creates a new outgoing call instead of wrapping an existing one.
			LanbedexSipCall call = new LanbedexSipCall(_account, -1);
			CallOpParam prm = new CallOpParam();
			CallSetting opt = prm.getOpt();
			// One audio stream and no video.
			opt.setAudioCount(1);
			opt.setVideoCount(0);
			try {
				// Success here only means the call was started; the answer and the disconnect are
				// reported later through onCallState.
				call.makeCall(callUrl, prm);
			} catch (Exception e) {
				Log.e(TAG, "Error making call "+e.getLocalizedMessage());
				_currentCall = null;			
				return false;
			}
			_currentCall = call;
	 	      Log.d(TAG, "done makecall"+savedMode);
		}
		catch (Exception e)
		{
			Log.e(TAG, "Exception while starting call",e);
			return false;
		}
	 // Any exception above, including one while reading or decrypting the internal ID, makes the
	 // method return false.
	 return true;
	}

	public void hangup() {
		Log.d(TAG, "hangup request");
		CallOpParam prm = new CallOpParam();
	    // The hangup is sent with SIP status 603 Decline.
	    prm.setStatusCode(pjsip_status_code.PJSIP_SC_DECLINE);
	    try {
			_currentCall.hangup(prm);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void dtmf(String dials) {
		Log.d(TAG, "dtmf request " + dials);
		try {
			// Digits are ignored while there is no current call.
			if (_currentCall != null) {
				_currentCall.dialDtmf(dials);
			}
			Log.d(TAG, "after dtmf request " + dials);
		} 
		catch (Exception e) {
			e.printStackTrace();
			Log.d(TAG, "dtmf request failed" + dials);
		}
	}
	
	/**
	 * Does nothing unless sync is true. The static endpoint is nulled here; initialize makes a new
	 * one. libDestroy errors are ignored, and delete still runs.
	 */
	public void destroy(boolean sync) {
		Log.d(TAG, "destory request");
    	// A garbage collection is requested on every call, whether sync is true or not.
    	Runtime.getRuntime().gc();
		if(sync) {
				if (_ep != null) {
					try {
						_ep.libDestroy();
					} catch (Exception e) {
					}
					// delete frees the native endpoint; the field is then nulled, so initialize
					// builds a new one.
					_ep.delete();
					_ep = null;
				}
		}
	}

	/**
	 * Filled once by initCodecs with a single codec id; later calls keep the first list.
	 */
	public ArrayList<String> codecs; 
	 private void initCodecs() {
		 if (codecs == null) {
			 codecs = new ArrayList<String>();
			 // For codec PCMA and clock rate 8000 this gives PCMA/8000/1, the pjsua2 codec id form
			 // of name, rate and channel count.
			 String codec = calldata.codec+"/"+calldata.clockRate+"/1";
			 codecs.add(codec);
		 }
		 
	 }
	 
	 private void setCodecsPriorities() {
		 try {
		        // Each enumerated codec gets priority 0, with its toString used as the id, and
		        // then PCMA/8000/1 gets 255, the highest priority. An exception is printed and
		        // skips the remaining steps.
		        CodecInfoVector codecInfos = _ep.codecEnum();
		        for (int i=0; i<codecInfos.size(); ++i){ 
		                    CodecInfo codecInfo = codecInfos.get(i);
		                    Log.d("galit", codecInfo.toString());
		                    _ep.codecSetPriority(codecInfo.toString(),(short) 0);
		        }
		     _ep.codecSetPriority("PCMA/8000/1",(short) 255);
		 } catch (Exception e) {
		      e.printStackTrace();
		 }
	     Log.d("Sip", "set codec  priority to 255");
	 }

	class LanbedexSipLogWriter extends LogWriter {
		@Override
		public void write(LogEntry entry) {
			// Every pjsua2 log entry is printed to standard output.
			System.out.println(entry.getMsg());
		}
	}
	
	/**
	 * Keeps the AccountConfig it was built with in cfg; register passes the same config to create.
	 */
	class LanbedexSipAccount extends Account {
		public AccountConfig cfg;
		LanbedexSipAccount(AccountConfig config) {
		    super();
		    cfg = config;
		}
		@Override
		public void onRegState(OnRegStateParam prm) {
			Log.d(TAG, "register state");
			// Only a success sends the REGISTERED broadcast. Failures are only logged, and
			// FORBIDDEN gets the same text as UNAUTHORIZED.
			int code = prm.getCode().swigValue();

			// Codes are compared through swigValue; for example, 404 logs "User does not exist"
			// and 503 logs "no internet".
			if(code != pjsip_status_code.PJSIP_SC_OK.swigValue()) {
				
				String regerr = "registration error";
				if(code == pjsip_status_code.PJSIP_SC_UNAUTHORIZED.swigValue())
					regerr = "registration error UNAUTHORIZED";
				if(code == pjsip_status_code.PJSIP_SC_FORBIDDEN.swigValue())
					regerr = "registration error UNAUTHORIZED";
				if(code == pjsip_status_code.PJSIP_SC_NOT_FOUND.swigValue())
					regerr = "registration error User does not exist";
				if(code == pjsip_status_code.PJSIP_SC_SERVICE_UNAVAILABLE.swigValue())
					regerr = "no internet";
				Log.d(TAG, regerr);
			} 
			else
			 notifyUI(SipEvent.REGISTERED);
		}

	}
	
	/**
	 * Shared by setAudioInCall and unsetAudioInCall: the flag keeps the mode and volume from being
	 * saved twice, or restored when nothing was saved.
	 */
	static boolean isSetAudioMode = false; 
	static int savedVolume = 0;
	static int savedMode = 0;
	public static boolean speakerOn = false;
	private static int currentApi = 0;
	/**
	 * Value of recordedCall while no recorder is active; 1 means a recorder is active.
	 */
	private static int INVALID_RECORD = -1; 

	/**
	 * The SipEvent enum is Serializable, so it goes straight into the intent extra.
	 */
	private void notifyUI(SipEvent event) {
		Intent notifyUI = new Intent(ACTION_NOTIFY);
        notifyUI.putExtra("sipevent", event);
        _context.sendBroadcast(notifyUI);
	}

	/**
	 * Only changes the AudioManager speakerphone flag and the static speakerOn; no pjsua2 media is
	 * touched.
	 */
	public void toggleSpeaker(boolean speaker) {
		Log.d(TAG, "set speaker: "+speaker);
        speakerOn = speaker;
        if(speakerOn) {
               AudioManager audioManager = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
               audioManager.setSpeakerphoneOn(true);
        }
        else {
        	AudioManager audioManager = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setSpeakerphoneOn(false);
        }
	}
	

	public void toggleMute(boolean mute) {
    	CallInfo ci = null;
        try {
        	// Any exception here, including the one from a null current call, ends the method with
        	// nothing changed.
        	ci = _currentCall.getInfo();
        } catch (Exception e){ 
        	e.printStackTrace();
            return;
        }
        
        CallMediaInfoVector cmiv = ci.getMedia();
        for (int i = 0; i < cmiv.size(); i++) {
            CallMediaInfo cmi = cmiv.get(i);
            // Only audio media that is active or held by the remote side is adjusted.
            if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO &&
                (cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE ||
                 cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD))
            {
                Media m = _currentCall.getMedia(i);
                AudioMedia am = AudioMedia.typecastFromMedia(m);
                try {
                	// Muting sets the receive level to 0; unmuting sets 1, or 0.2 on GT-I9000 and
                	// CRESPO devices, the same levels onCallMediaState uses.
                	if (mute)
                		am.adjustRxLevel(0);
                	else
                		if(Build.DEVICE.toUpperCase().startsWith("GT-I9000") || Build.DEVICE.toUpperCase().startsWith("CRESPO")) {
                			am.adjustRxLevel(0.2f);	
                		}
                		else
                			am.adjustRxLevel(1);	
				} catch (Exception e) {
					e.printStackTrace();
				}
            }
        }
    }

	/**
	 * Created by makecall; pjsua2 calls these callbacks as the call changes, and they report
	 * through notifyUI and the audio mode helpers.
	 */
	public class LanbedexSipCall extends Call {
		LanbedexSipCall(Account acc, int call_id)
		{
		    super(acc, call_id);
		}

		@Override
		public void onCallMediaState(OnCallMediaStateParam prm) {
			Log.d(TAG, "call media state changed");
			
			CallInfo info = null;
			try {
				info = getInfo();
				Log.d(TAG, "on call media state: "+info.getStateText());
			} catch (Exception e) {
				Log.d(TAG, "on call media state: "+"no state");
				return;
			}
			// Iterate all the call medias
			CallMediaInfoVector cmiv = info.getMedia();
			for (int i = 0; i < cmiv.size(); i++) {
	            CallMediaInfo cmi = cmiv.get(i);
	            if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO &&
	                (cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE ||
	                 cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD))
	            {
	                Media m = getMedia(i);
	                AudioMedia am = AudioMedia.typecastFromMedia(m);
	                try {
		                // This connects a media to the sound device
		                _ep.audDevManager().getCaptureDevMedia().startTransmit(am);
		                am.startTransmit(_ep.audDevManager().getPlaybackDevMedia());
		                // With autoRecord on, recording starts at the first media activation;
		                // startRecording ignores later calls while a recorder is active.
		                if (calldata.autoRecord) startRecording(am);
		            }
	                catch (Exception e)
	                {
	                	// If connecting fails, this media is skipped and its levels are left
	                	// unchanged.
	                	continue;
	                }

	                DB db = new DB(_context);
	                
	                AudioManager mAudioManager = (AudioManager)_context.getSystemService(Context.AUDIO_SERVICE);
	                mAudioManager.getMode(); 
	                db.close();

					// GT-I9000 and CRESPO devices get levels of 0.2 in both directions; all other
					// devices get 1.
					if(!Build.DEVICE.toUpperCase().startsWith("GT-I9000") && !Build.DEVICE.toUpperCase().startsWith("CRESPO")) {
						try {
							am.adjustTxLevel(1);
				        	am.adjustRxLevel(1);
						} catch (Exception e) {
						}
					}
					else
					{
						try {
							am.adjustTxLevel(0.2f);
							am.adjustRxLevel(0.2f);
						} catch (Exception e) {
						}
					}
	            }
	        }
		}
		
		@Override
		public void onCallState(OnCallStateParam prm) {
			Log.d(TAG, "on call state");
			Log.d(TAG, "on call state in thread");
			CallInfo info;

			try {
				info = getInfo();
				Log.d(TAG, "on call state: "+info.getStateText());
			} catch (Exception e) {
				Log.d(TAG, "on call state: "+"no state");
				return;
			}
			if (info.getState() == pjsip_inv_state.PJSIP_INV_STATE_EARLY) 
				// detect ring state
				Log.d(TAG, "---------------- early");
			else if (info.getState() == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
				// detect answer state
				Log.d(TAG, "---------------- confirmed");
				// CONFIRMED means the call was answered; EARLY, the ringing state, is only logged.
				notifyUI(SipEvent.CALL_ANSWERED);
			} else if (info.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED || info.getState() == pjsip_inv_state.PJSIP_INV_STATE_NULL) {
				Log.d(TAG, "---------------- disconnected");
				// Recording stops before the DISCONNECTED broadcast; the NULL state is handled the
				// same way.
				stopRecording();
				notifyUI(SipEvent.DISCONNECTED);
			}
			else
				Log.d(TAG, "---------------- default: "+info.getState());
		}
		
		private void lockCpu() {
		}

		private void unlockCpu() {
		}

		@Override
		public void onStreamCreated(OnStreamCreatedParam prm) {
			// The audio mode follows the media stream's lifetime: call settings when it is
			// created, the saved settings when it is destroyed.
			setAudioInCall();
			lockCpu();
			Log.d(TAG, "Stream created");
			
		}

		@Override
		public void onStreamDestroyed(OnStreamDestroyedParam prm) {
			Log.d(TAG, "Stream destroyed");
			unlockCpu();
			unsetAudioInCall();
		}
		
	}

	public void setAudioInCall() {
		Log.e(TAG, "Audio driver ask to set in call"+isSetAudioMode);
		// The guard makes repeated calls harmless: nothing is saved or changed again until
		// unsetAudioInCall clears the flag.
		if(isSetAudioMode || _context == null) return;
		AudioManager mAudioManager = (AudioManager)_context.getSystemService(Context.AUDIO_SERVICE);
		savedMode = mAudioManager.getMode();
		// KLTECAN devices get MODE_IN_COMMUNICATION; all other devices get MODE_NORMAL.
		if(Build.DEVICE.toUpperCase().startsWith("KLTECAN"))
			mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		else
			mAudioManager.setMode(AudioManager.MODE_NORMAL);
		mAudioManager.setSpeakerphoneOn(false);
		mAudioManager.setMicrophoneMute(false);
		mAudioManager.setStreamSolo(AudioManager.STREAM_VOICE_CALL, true);
		int vol = (int)(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)*0.8);
		// The current voice-call volume is saved before it is raised to 80 percent of the maximum,
		// so unsetAudioInCall can restore it.
		savedVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
		mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,vol,0);

		isSetAudioMode = true;
		}
			

	
	public void unsetAudioInCall() {
		Log.e(TAG, "Audio driver ask to unset in call");
		// Does nothing unless setAudioInCall saved state first; then it restores the volume, the
		// solo flag and the mode, in that order.
		if(!isSetAudioMode || _context == null) return;
		AudioManager mAudioManager = (AudioManager)_context.getSystemService(Context.AUDIO_SERVICE);

		mAudioManager.setMicrophoneMute(false);

		mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,savedVolume, 0); // Currently no flags
		mAudioManager.setStreamSolo(AudioManager.STREAM_VOICE_CALL, false);
		mAudioManager.setMode(savedMode);
		isSetAudioMode = false;
	}
	
	public void startRecording(AudioMedia am) {
		// Recording starts only when no recorder is active. recordedCall becomes 1 even if
		// creating the recorder or starting transmission throws, so stopRecording still frees it.
		if(recordedCall == INVALID_RECORD) {
			_recorder = new AudioMediaRecorder();
    		String filenameWav = FileUtils.getRecordFileName(calldata.recordFolder, calldata.remotePhonenumber);
    		File wavFile = null;
    		if(filenameWav != "")
    			wavFile = FileUtils.getRecordFile(filenameWav);
    		if(wavFile != null) {
    			_recordFilename = filenameWav;
    			calldata.recordFilename = filenameWav;
    			String filename = wavFile.getAbsolutePath();
    			try {
    			AudioMedia cap_med = _ep.audDevManager().getCaptureDevMedia();
    		   _recorder.createRecorder(filename);
    		   // Both the local microphone and the call audio feed the recorder, so the file holds
    		   // both sides of the conversation.
    		   cap_med.startTransmit(_recorder);
    		    am.startTransmit(_recorder);
    		    } catch (Exception e) {
    		    	Log.d(TAG, e.getLocalizedMessage());
    		    }
    		recordedCall = 1;
    		}
    		else {
    			// Without a usable file the recorder is freed at once and the state stays
    			// inactive.
    			_recorder.delete();
    			_recorder = null;
    			recordedCall = INVALID_RECORD;
    			Log.w(TAG, "Impossible to write file");
    		}
		}
	}
	
	public void stopRecording() {
		Log.d(TAG, "Stop recording "+recordedCall);
		// Deleting the recorder ends the recording; the state is reset in every case, so the next
		// call can record.
		if(recordedCall == 1) {
				_recorder.delete();	
				_recorder = null;
		}
		recordedCall = INVALID_RECORD;
	}
	
	private int recordedCall = INVALID_RECORD;
    AudioMediaRecorder _recorder = null;
	/**
	 * Static, so the last recording name outlives the Sip instance; calldata.recordFilename gets
	 * the same value.
	 */
	public static String _recordFilename = "";
	private CallData calldata;
	/**
	 * Settings read by initialize, register, makecall and the recording code. Being Serializable,
	 * it can be placed in Intent extras. toString leaves out user and pwd.
	 */
	public static class CallData  implements Serializable {
		private static final long serialVersionUID = 1L;
		public String sipserver;
		public String stunserver;
		public String turnserver;
		public long port;
		public String transport;
		public boolean useStun;
		public boolean useIce;
		public String user;
		public String pwd;
		public long clockRate;
		public String codec;
		public String remotePhonenumber;
		public String recordFilename;
		public String recordFolder;
		public boolean autoRecord;
		public boolean echoCancellation;
		public boolean silenceDetection;
		public int confSlot;
		
		@Override
		public String toString() {
			return "CallData [sipserver=" + sipserver + ", stunserver="
					+ stunserver + ", turnserver=" + turnserver + ", transport="
					+ transport + ", useIce=" + useIce
					+ ", port=" + port + ", remotePhonenumber="
					+ remotePhonenumber + ", codec=" + codec + "]";
		}
		
	}
}
