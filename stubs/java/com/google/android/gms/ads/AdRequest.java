/* Stand-in for Google Mobile Ads (AdMob) interstitials, written from the calls DialActivity makes: an ad loads at once and closes as soon as it is shown. */
package com.google.android.gms.ads;

public final class AdRequest {
	private AdRequest() {
	}

	public static final class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
