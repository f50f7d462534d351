/*
 * Chooses audio settings by device and Android API level: getAudioMode and isCompatible rely on
 * getApiLevel, which caches the SDK level in currentApi after the first successful read.
 */
package com.lanbedex.sip;

import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

public class SipSettings {
	private static final String TAG = "SipSettings";
    private static int currentApi = 0;

   
	 public static int getAudioMode() {
			int mode =  AudioManager.MODE_NORMAL;
			// Below API 9 the result is MODE_IN_CALL, except on the htc_supersonic product; from
			// API 9 on it is MODE_NORMAL.
			if(!isCompatible(9)) {
				Build.DEVICE.toUpperCase().startsWith("GT-I9000");
				if(!Build.PRODUCT.equalsIgnoreCase("htc_supersonic"))
				{
					mode = AudioManager.MODE_IN_CALL;
				}
			}
			return mode;
	    }

	public static float getSndMicLevel() {
		// Microphone gain is 0.4, or 0.5 on the htc_supersonic product.
		float receive_gain_dbl = 0.4f;
		if(Build.PRODUCT.equalsIgnoreCase("htc_supersonic"))
		{
			receive_gain_dbl = 0.5f;
			Log.d(TAG, "evo 4");
		}
		return receive_gain_dbl;
  }

     public static boolean isCompatible(int apiLevel) {
	        return SipSettings.getApiLevel() >= apiLevel;
	    }
	    public static int getApiLevel() {
	        if(currentApi > 0 ) return currentApi;
	        
	        if(Build.VERSION.SDK_INT == 3) {
	            currentApi = android.os.Build.VERSION_CODES.CUPCAKE;
	        }
	        else {
	            currentApi = 0;
	            try {
	                // Reads SDK_INT through reflection; if that fails, currentApi stays 0, so the
	                // next call tries again.
	                currentApi = android.os.Build.VERSION.class.getDeclaredField("SDK_INT").getInt(null);
	            } catch (Exception e) {
	            }	
	        }
	        return currentApi;
	    }
    
}
