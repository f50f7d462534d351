/*
 * Exercises BuyPopupActivity against the local backend. It covers buying through the billing
 * helper's paid marker, the email prompt after a purchase and the server's refusals. It also
 * covers the earn-credit dialog, whose buttons the application's earn flags show or hide. The
 * shared helpers come from AccountTest.
 */
package com.GG.CheapCalls.Activities;

import static com.GG.CheapCalls.Activities.AccountTest.enter;
import static com.GG.CheapCalls.Activities.AccountTest.openAccount;
import static com.GG.CheapCalls.Activities.AccountTest.openBuy;
import static com.GG.CheapCalls.Activities.AccountTest.pay;
import static com.GG.CheapCalls.Activities.AccountTest.text;
import static com.GG.CheapCalls.Activities.AccountTest.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.GG.IntCalls.R;
import com.lanbedex.play_billing_util.IabHelper;
import com.supersonicads.sdk.android.SupersonicAdsPublisherAgent;
import com.tapjoy.TapjoyConnect;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class BuyCreditTest extends AppTestBase {

	static String labels(BuyPopupActivity buy) {
		return text(buy, R.id.btnBuy1) + " " + text(buy, R.id.btnBuy2) + " " + text(buy, R.id.btnBuy3) + " " + text(buy, R.id.btnBuy4);
	}

	/** An unpaid tap errors; a paid one is credited, the email is asked until given, and the Account tab shows the new balance. */
	@Test
	public void buyCredit() throws Exception {
		CreditActivity account = openAccount(this);
		BuyPopupActivity buy = openBuy(account);
		// The four amounts for the price plan a fresh account gets; plan 2 shifts them up (see
		// otherPlanAndServerErrors).
		assertEquals("$1 $5 $10 $19", labels(buy));
		click(buy, R.id.btnBuy1);
		// No purchase was marked paid, so the billing helper reports a failure.
		waitForDialog("Error: Error purchasing the product");

		pay(buy, R.id.btnBuy2);
		AlertDialog email = waitForDialog("Enter your email");
		// $5 added to the starting $0.25 gives 5.25, already set while the email is still being
		// asked for.
		assertEquals(5.25, app._lastBalance, 1e-9);
		assertTrue(app._hasPaid);
		assertFalse(shadowOf(email).isCancelable());
		// An empty email is refused, and a new, non-cancelable prompt replaces the old one.
		enter("");
		assertNotSame(email, waitForDialog("Enter your email"));
		enter("me@mail.example");
		waitFor(buy::isFinishing);
		assertEquals("Your purchase was successfully finished", ShadowToast.getTextOfLatestToast());
		// Handing the result back makes the Account tab refresh and show the new balance.
		shadowOf(account).receiveResult(buy.getIntent(), shadowOf(buy).getResultCode(), shadowOf(buy).getResultIntent());
		waitFor(() -> text(account, R.id.lblCredit).equals("$5.25"));
	}

	/** Rules: other plans' labels and amounts; invalid email (7) and a reused order id (6) shown; Back cancels. */
	@Test
	public void otherPlanAndServerErrors() throws Exception {
		CreditActivity account = openAccount(this);
		app._pricePlan = 2;
		BuyPopupActivity buy = openBuy(account);
		assertEquals("$5 $10 $19 $50", labels(buy));
		String order = "acct." + newLocalNumber();
		IabHelper.markNextPurchasePaid(order);
		click(buy, R.id.btnBuy4);
		waitForDialog("Enter your email");
		// Button 4 on plan 2 is $50, so 50 + 0.25 = 50.25.
		assertEquals(50.25, app._lastBalance, 1e-9);
		enter("not-an-email");
		waitForDialog("Error updating the email");
		// Marking the same order id again makes the backend see a reused order.
		IabHelper.markNextPurchasePaid(order);
		click(buy, R.id.btnBuy1);
		waitForDialog("Billing error, please contact support");
		buy.onBackPressed();
		assertTrue(buy.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(buy).getResultCode());
	}

	static void earn(BuyPopupActivity buy, int button) {
		click(buy, R.id.lblTapjoy);
		// Each earn button is taken from the latest dialog and must be visible before it is
		// clicked.
		View view = ShadowDialog.getLatestDialog().findViewById(button);
		assertEquals(View.VISIBLE, view.getVisibility());
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The offer walls get the user; the web offer and help pages open in the browser. */
	@Test
	public void earnCredit() throws Exception {
		CreditActivity account = openAccount(this);
		String user = account._db.getString("SipyUser", "");
		BuyPopupActivity buy = openBuy(account);
		TapjoyConnect tapjoy = TapjoyConnect.getTapjoyConnectInstance();
		SupersonicAdsPublisherAgent ssads = SupersonicAdsPublisherAgent.getInstance(buy);
		// Wall count before the clicks; each of the two offer-wall buttons must add exactly one.
		int walls = tapjoy.getShowOffersCount() + ssads.getOfferWallCount();
		earn(buy, R.id.btnTapjoy);
		assertEquals(user, tapjoy.getUserID());
		earn(buy, R.id.btnSSads);
		assertEquals(user, ssads.getUserId());
		assertEquals(walls + 2, tapjoy.getShowOffersCount() + ssads.getOfferWallCount());
		earn(buy, R.id.btnLanbedex);
		Intent web = shadowOf(buy).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("https://portal.example/cheapcalls/earn_lanbedex.php?user=" + user, web.getDataString());
		earn(buy, R.id.btnHelp);
		assertEquals("https://portal.example/cheapcalls/earnhelp.php", shadowOf(buy).getNextStartedActivity().getDataString());
	}

	/** Rule: a disabled earn option hides its button; all three off hide the earn label. */
	@Test
	public void earnOptionsFollowTheServerFlags() {
		// Only these two flags are set here, and the Tapjoy button is expected to stay hidden.
		app._earnCreditSSads = app._earnCreditLanbedex = true;
		BuyPopupActivity buy = Robolectric.buildActivity(BuyPopupActivity.class).setup().get();
		click(buy, R.id.lblTapjoy);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(View.GONE, dialog.findViewById(R.id.btnTapjoy).getVisibility());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.btnSSads).getVisibility());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.btnLanbedex).getVisibility());
		// With every earn option off, the earn label itself is hidden.
		app._earnCreditSSads = app._earnCreditLanbedex = false;
		buy = Robolectric.buildActivity(BuyPopupActivity.class).setup().get();
		assertEquals(View.GONE, buy.findViewById(R.id.lblTapjoy).getVisibility());
	}
}
