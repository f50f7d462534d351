/* Stand-in for Google Mobile Ads (AdMob) interstitials, written from the calls DialActivity makes: an ad loads at once and closes as soon as it is shown. */
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdClosed() {
	}
}
