/* Stand-in for the Google Play in-app billing helper (play_billing_util), written from the calls BuyPopupActivity makes; no Play service, and purchases are unpaid unless a test marks one paid. */
package com.lanbedex.play_billing_util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Setup, inventory (always empty) and consumption succeed, with their results posted on the main
 * looper. launchPurchaseFlow answers the way the platform does once the Play purchase screen
 * closes: it posts the activity's onActivityResult. That result is a failure (RESULT_OK with
 * RESPONSE_CODE 6, Error) unless a test called markNextPurchasePaid: then it carries the purchase
 * JSON and its signature (Base64 of the JSON's SHA-256), and handleActivityResult reports success.
 */
public class IabHelper {
	private static final String TAG = "IabHelper";
	private static final int RESULT_OK = 0;
	private static final int RESULT_ERROR = 6;
	private static final int BAD_RESPONSE = -1002;
	private static final int VERIFICATION_FAILED = -1003;
	private static final int USER_CANCELLED = -1005;
	private static final int UNKNOWN_PURCHASE_RESPONSE = -1006;
	private static final int UNKNOWN_ERROR = -1008;
	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	private static final String PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	private static final String DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

	private static String nextPaidOrderId;

	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private boolean debugLogging;
	private boolean setupDone;
	private boolean disposed;
	private int purchaseRequestCode;
	private String purchaseSku;
	private OnIabPurchaseFinishedListener purchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	/**
	 * The base64PublicKey argument is ignored; the library keeps that key to verify each purchase
	 * signature with RSA, while this stub instead compares the signature with signatureOf(json) in
	 * handleActivityResult.
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
		context = ctx.getApplicationContext();
	}

	/**
	 * Test hook: the next launchPurchaseFlow (of any helper) is paid, with this order id. The mark
	 * is used up by that purchase.
	 */
	public static synchronized void markNextPurchasePaid(String orderId) {
		nextPaidOrderId = orderId;
	}

	private static synchronized String takePaidOrderId() {
		String orderId = nextPaidOrderId;
		nextPaidOrderId = null;
		return orderId;
	}

	public void enableDebugLogging(boolean enable) {
		debugLogging = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		checkNotDisposed();
		if (setupDone)
			throw new IllegalStateException("IAB helper is already set up.");
		logDebug("Starting in-app billing setup.");
		// Setup always succeeds here without binding to the Play billing service; the library
		// reports a failure result when that service is missing or does not support billing.
		mainHandler.post(() -> {
			if (disposed)
				return;
			setupDone = true;
			if (listener != null)
				listener.onIabSetupFinished(new IabResult(RESULT_OK, "Setup successful."));
		});
	}

	/**
	 * querySkuDetails and moreSkus are ignored in this stub; the library uses them to fetch
	 * product details into the inventory it returns.
	 */
	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		checkSetupDone("queryInventory");
		mainHandler.post(() -> {
			if (!disposed && listener != null)
				listener.onQueryInventoryFinished(new IabResult(RESULT_OK, "Inventory refresh successful."), new Inventory());
		});
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		checkSetupDone("consume");
		mainHandler.post(() -> {
			if (!disposed && listener != null)
				listener.onConsumeFinished(purchase, consumed(purchase));
		});
	}

	public void consumeAsync(List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
		checkSetupDone("consume");
		final List<Purchase> consumedPurchases = new ArrayList<>(purchases);
		mainHandler.post(() -> {
			List<IabResult> results = new ArrayList<>();
			for (Purchase purchase : consumedPurchases)
				results.add(consumed(purchase));
			if (!disposed && listener != null)
				listener.onConsumeMultiFinished(consumedPurchases, results);
		});
	}

	public void launchPurchaseFlow(final Activity act, String sku, final int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		checkSetupDone("launchPurchaseFlow");
		logDebug("Launching purchase flow for " + sku);
		purchaseRequestCode = requestCode;
		purchaseSku = sku;
		purchaseListener = listener;
		final Intent data = new Intent();
		String orderId = takePaidOrderId();
		if (orderId == null) {
			data.putExtra(RESPONSE_CODE, RESULT_ERROR);
		} else {
			String json = purchaseJson(orderId, sku, extraData);
			data.putExtra(RESPONSE_CODE, RESULT_OK);
			data.putExtra(PURCHASE_DATA, json);
			data.putExtra(DATA_SIGNATURE, signatureOf(json));
		}
		// No purchase screen is started here; the library launches the Play purchase intent with
		// startIntentSenderForResult, and the platform calls onActivityResult only once that
		// screen closes.
		mainHandler.post(() -> deliverActivityResult(act, requestCode, Activity.RESULT_OK, data));
	}

	/** Handles the purchase screen's result; false when it is not the pending purchase's. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (purchaseListener == null || requestCode != purchaseRequestCode)
			return false;
		OnIabPurchaseFinishedListener listener = purchaseListener;
		purchaseListener = null;
		Purchase purchase = null;
		IabResult result;
		if (data == null) {
			result = new IabResult(BAD_RESPONSE, "Null data in IAB activity result.");
		} else if (resultCode == Activity.RESULT_OK && data.getIntExtra(RESPONSE_CODE, RESULT_OK) == RESULT_OK) {
			String json = data.getStringExtra(PURCHASE_DATA);
			String signature = data.getStringExtra(DATA_SIGNATURE);
			if (json == null || signature == null) {
				result = new IabResult(UNKNOWN_ERROR, "IAB returned null purchase data or signature.");
			} else if (!signature.equals(signatureOf(json))) {
				result = new IabResult(VERIFICATION_FAILED, "Signature verification failed.");
			} else {
				try {
					purchase = new Purchase(json, signature);
					if (purchase.getSku().equals(purchaseSku)) {
						result = new IabResult(RESULT_OK, "Success.");
					} else {
						result = new IabResult(VERIFICATION_FAILED, "Purchase data is for another product: " + purchase.getSku());
						purchase = null;
					}
				} catch (JSONException e) {
					result = new IabResult(BAD_RESPONSE, "Failed to parse purchase data.");
				}
			}
		} else if (resultCode == Activity.RESULT_OK) {
			result = new IabResult(data.getIntExtra(RESPONSE_CODE, RESULT_ERROR), "Problem purchasing item.");
		} else if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(USER_CANCELLED, "User canceled.");
		} else {
			result = new IabResult(UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
		}
		logDebug("Purchase of " + purchaseSku + " finished: " + result);
		if (listener != null)
			listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	public void dispose() {
		disposed = true;
		setupDone = false;
		purchaseListener = null;
	}

	private IabResult consumed(Purchase purchase) {
		return new IabResult(RESULT_OK, "Successful consume of sku " + (purchase == null ? null : purchase.getSku()));
	}

	private String purchaseJson(String orderId, String sku, String developerPayload) {
		try {
			JSONObject o = new JSONObject();
			o.put("orderId", orderId);
			o.put("packageName", context.getPackageName());
			o.put("productId", sku);
			o.put("developerPayload", developerPayload);
			o.put("purchaseState", 0);
			o.put("purchaseToken", "token." + orderId);
			return o.toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String signatureOf(String json) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(digest);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Calls the activity's onActivityResult, as the platform does when the purchase screen closes. */
	private static void deliverActivityResult(Activity act, int requestCode, int resultCode, Intent data) {
		if (act.isDestroyed())
			return;
		try {
			Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
			m.setAccessible(true);
			m.invoke(act, requestCode, resultCode, data);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException)
				throw (RuntimeException) cause;
			if (cause instanceof Error)
				throw (Error) cause;
			throw new IllegalStateException(cause);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private void checkNotDisposed() {
		if (disposed)
			throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
	}

	private void checkSetupDone(String operation) {
		checkNotDisposed();
		if (!setupDone)
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
	}

	private void logDebug(String msg) {
		if (debugLogging)
			Log.d(TAG, msg);
	}
}
