/* Stand-in for the SupersonicAds offer wall SDK, written from the calls BuyPopupActivity makes: it keeps the app key and user id and counts the times the offer wall was asked for; no wall is shown. */
package com.supersonicads.sdk.android;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

public class SupersonicAdsPublisherAgent {
	private static SupersonicAdsPublisherAgent instance;

	private String appKey;
	private String userId;
	private int offerWallCount;

	private SupersonicAdsPublisherAgent() {
	}

	public static synchronized SupersonicAdsPublisherAgent getInstance(Context context) {
		if (instance == null)
			instance = new SupersonicAdsPublisherAgent();
		return instance;
	}

	public synchronized void showOfferWall(Activity activity, String appKey, String userId, Map<String, String> extraParameters) {
		this.appKey = appKey;
		this.userId = userId;
		offerWallCount++;
	}

	/** The app key of the last showOfferWall, or null. */
	public synchronized String getAppKey() {
		return appKey;
	}

	/** The user id of the last showOfferWall, or null. */
	public synchronized String getUserId() {
		return userId;
	}

	/** How many times showOfferWall was called. */
	public synchronized int getOfferWallCount() {
		return offerWallCount;
	}
}
