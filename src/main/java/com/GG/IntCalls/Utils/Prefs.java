/*
 * Holds the key names, fixed values and enums used for the app's settings, and opens the single
 * SharedPreferences file they are stored in. get() opens the file whose name PREF_NAME holds at
 * the time of the call, so every caller shares one store. The KEY_ strings are the names under
 * which values are saved, so renaming one leaves any value saved under the old name unread.
 */
package com.GG.IntCalls.Utils;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs {
    /**
     * Not final, so assigning it changes the file that later calls to get() open, and settings
     * saved in the earlier file are no longer seen.
     */
    public static String PREF_NAME = "IntCalls";
    public static final String APP   = "android_cheap";
    public static final String APPB   = "cheap";
    public static final String KEY_USER = "User";
    public static final String KEY_PWD = "Pwd";
    public static final String KEY_DOMAIN = "Domain";
    /**
     * cleanNumber reads the value stored under this key to take a Mexican area code for 7- and
     * 8-digit local numbers.
     */
    public static final String KEY_SIPY_USER = "SipyUser";
    public static final String KEY_SIPY_PWD = "SipyPwd";
    public static final String KEY_SIPY_DOMAIN = "SipyDomain";
    public static final String KEY_OTHER_SIP_PROVIDER = "OtherSipProvider";
    public static final String KEY_INTERNAL_ID = "Timeout";
    public static final String KEY_ECHO_CANCELLING = "Echo";
    public static final String KEY_TURN_SERVER = "TurnServer";
    public static final String KEY_STUN_SERVER = "StunServer";
    public static final String KEY_SILENCE_DETECTION = "Silence";
    public static final String KEY_MIC_LEVEL_STD = "MicLevelStd";
    public static final String KEY_SPEAKER_LEVEL_STD = "SpeakerLevelStd";
    public static final String KEY_MIC_LEVEL_SPEAKER = "MicLevelSpeaker";
    public static final String KEY_SPEAKER_LEVEL_SPEAKER = "SpeakerLevelSpeaker";
    public static final String KEY_AUDIO_MODE = "AudioMode";
    public static final String KEY_NAT_MODE = "NatMode";
    public static final String KEY_CODEC = "Codec";
    public static final String KEY_RECORD_FOLDER = "RecordFolder";
    public static final String KEY_AUTO_RECORD = "AutoRecord";
    public static final String KEY_APP_VERSION = "AppVersion";
    public static final String KEY_LAST_PHONE = "LastPhone";
    public static final String KEY_QUICK_PHONE = "QuickPhone";
    public static final String KEY_QUICK_NAME = "QuickName";
    public static final String KEY_QUICK_NUMBER = "QuickNumber";
    public static final String KEY_QUICK_NUMBER_INTERNAL = "QuickNumberInternal";
    public static final String KEY_QUICK_INTERNAL = "quick_button";
    public static final String KEY_QUICK_INTERNAL1 = "quick_button1";
    public static final String KEY_QUICK_INTERNAL2 = "quick_button2";
    public static final String KEY_QUICK_INTERNAL3 = "quick_button3";
    public static final String KEY_QUICK_PHONE1 = "QuickPhone1";
    public static final String KEY_QUICK_NAME1 = "QuickName1";
    public static final String KEY_QUICK_PHONE2 = "QuickPhone2";
    public static final String KEY_QUICK_NAME2 = "QuickName2";
    public static final String KEY_QUICK_PHONE3 = "QuickPhone3";
    public static final String KEY_QUICK_NAME3 = "QuickName3";
    public static final String KEY_SEL_COUNTRY = "SelCountry";
    public static final String KEY_SEL_PREFIX = "SelPrefix";
    public static final String KEY_BLOCK_ANI = "block_ani";
    public static final String KEY_INITIAL_COUNTRY = "InitialCountry";
    public static final String KEY_INITIAL_PREFIX = "InitialPrefix";
    public static final String KEY_REGISTER_TIMEOUT= "RegisterTimeout";
    public static final String KEY_FAST_HANGUP = "FastHangup";

    public static final String PREF_KEY_NEW_INSTALL = "NewInstall";

    /**
     * These strings spell the same as the NATModes constant names, so NATModes.valueOf on any of
     * them returns the matching constant.
     */
    public static final String NAT_MODE_ICE = "Ice";
    public static final String NAT_MODE_STUN = "Stun";
    public static final String NAT_MODE_NONE = "None";
    public static final String SIP_PREFIX = "4242";

    /**
     * A mutable static flag, shared across the whole process and false until some code sets it.
     */
    public static boolean GALAXY_PROBLEM = false;
    public enum AudioModes {Default, InCall, Normal};
    public enum NATModes {None, Ice, Stun};

    /**
     * MODE_PRIVATE keeps the file readable only by this app.
     */
    public static SharedPreferences get(Context context){
        // Every caller gets the same named file.
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

}
