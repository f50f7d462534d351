/* Stand-in for the Tapjoy offer wall SDK, written from the calls BuyPopupActivity makes: it keeps the user id and counts the times the offer wall was asked for; no wall is shown. */
package com.tapjoy;

public class TapjoyConnect {
	private static TapjoyConnect instance;

	private String userId;
	private int showOffersCount;

	private TapjoyConnect() {
	}

	public static synchronized TapjoyConnect getTapjoyConnectInstance() {
		if (instance == null)
			instance = new TapjoyConnect();
		return instance;
	}

	public synchronized void setUserID(String userId) {
		this.userId = userId;
	}

	public synchronized void showOffers() {
		showOffersCount++;
	}

	/** The last user id given to setUserID, or null. */
	public synchronized String getUserID() {
		return userId;
	}

	/** How many times showOffers was called. */
	public synchronized int getShowOffersCount() {
		return showOffersCount;
	}
}
