/* Stand-in for the Google Play in-app billing helper (play_billing_util), written from the calls BuyPopupActivity makes; no Play service, and purchases are unpaid unless a test marks one paid. */
package com.lanbedex.play_billing_util;

/** The outcome of a billing operation: a response code (0 is success) and a message. */
public class IabResult {
	private final int response;
	private final String message;

	public IabResult(int response, String message) {
		this.response = response;
		this.message = message + " (response: " + response + ")";
	}

	public int getResponse() {
		return response;
	}

	public String getMessage() {
		return message;
	}

	public boolean isSuccess() {
		return response == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + message;
	}
}
