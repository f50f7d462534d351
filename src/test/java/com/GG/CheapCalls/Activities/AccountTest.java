/*
 * Drives the Account tab (CreditActivity) against the local backend. The static helpers sign a
 * fresh account in, open the tab and the buy popup, mark a purchase as paid and answer alert
 * dialogs, and BuyCreditTest reuses them. accountTab checks the shown credentials, the balance
 * colour and the path of the buy popup's result. correctNumberOnce walks the number correction
 * from the under-$3 refusal, through a purchase, to a single accepted correction.
 */
package com.GG.CheapCalls.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.GG.IntCalls.R;
import com.lanbedex.play_billing_util.IabHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTestBase {

	/** Signs a new account in as the Dial tab does on resume (init2.php), then opens the Account tab. */
	static CreditActivity openAccount(AppTestBase test) throws Exception {
		// The Dial tab's progress dialog becoming null is how the test knows its sign-in request
		// has returned before the Account tab reads the result.
		test.registerNewAccount();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		DialActivity dial = Robolectric.buildActivity(DialActivity.class, tab(main, "dial")).setup().get();
		waitFor(() -> dial._progressDlg == null);
		return Robolectric.buildActivity(CreditActivity.class, tab(main, "account")).setup().get();
	}

	static Intent tab(MainActivity main, String tag) {
		// Takes the Intent that setupTabs gave the tab with this tag, so the activity is built as
		// the tab would start it.
		return shadowOf(shadowOf(main.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
	}

	static BuyPopupActivity openBuy(CreditActivity account) {
		click(account, R.id.btnBuyCredit);
		// Under Robolectric the click only records the started activity; the popup is built from
		// that recorded Intent, and the looper is drained so its setup work runs.
		Intent intent = shadowOf(account).getNextStartedActivityForResult().intent;
		BuyPopupActivity buy = Robolectric.buildActivity(BuyPopupActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return buy;
	}

	/** Taps a buy button with the purchase marked paid under a new order id. */
	static void pay(BuyPopupActivity buy, int button) {
		// A fresh order id on each call, because the backend refuses an order id it has seen
		// before (see otherPlanAndServerErrors).
		IabHelper.markNextPurchasePaid("acct." + newLocalNumber());
		click(buy, button);
	}

	static AlertDialog waitForDialog(String messageStart) throws InterruptedException {
		waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// Matches on visibility and the message prefix, because an earlier dialog stays the
			// latest until the new one appears.
			return d != null && d.isShowing() && String.valueOf(shadowOf(d).getMessage()).startsWith(messageStart);
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String latestMessage() {
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/** Types into the latest dialog's text field and taps its positive button. */
	static void enter(String text) {
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(text);
		proceed();
	}

	static void proceed() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Stored credentials, balance, server toggles, help texts, Prices, and Buy credit's result refreshing the balance (red under a cent). */
	@Test
	public void accountTab() throws Exception {
		CreditActivity account = openAccount(this);
		assertEquals(account._db.getString("SipyUser", "-"), text(account, R.id.lblUserName));
		assertEquals(account._db.getString("SipyPwd", "-"), text(account, R.id.lblPwd));
		assertEquals("$0.25", text(account, R.id.lblCredit));
		assertTrue(((ToggleButton) account.findViewById(R.id.toggleBeep)).isChecked());
		assertFalse(((ToggleButton) account.findViewById(R.id.toggleHideNumber)).isChecked());

		click(account, R.id.btnBeepHelp);
		assertEquals(account.getString(R.string.playBeepHelp), latestMessage());
		click(account, R.id.btnHideNumberHelp);
		assertEquals(account.getString(R.string.hideNumberHelp), latestMessage());
		click(account, R.id.btnPrice);
		assertEquals(PricesActivity.class.getName(), shadowOf(account).getNextStartedActivity().getComponent().getClassName());

		BuyPopupActivity buy = openBuy(account);
		buy.onBackPressed();
		// The popup's result is handed to the Account tab by hand, since no real activity stack
		// delivers it here.
		shadowOf(account).receiveResult(buy.getIntent(), shadowOf(buy).getResultCode(), shadowOf(buy).getResultIntent());
		assertEquals("Refreshing credit..", text(account, R.id.lblCredit));
		waitFor(() -> text(account, R.id.lblCredit).equals("$0.25"));
		TextView credit = account.findViewById(R.id.lblCredit);
		assertEquals(Color.rgb(50, 79, 133), credit.getCurrentTextColor());
		// 0.004 is under one cent, so after the credit broadcast the label turns red instead of
		// rgb(50, 79, 133).
		app._lastBalance = 0.004;
		app.sendBroadcast(new Intent(SipClientApplication.ACTION_CREDIT));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Color.RED, credit.getCurrentTextColor());
	}

	/** Refused under $3; after a purchase a wrong length re-asks, a taken number is refused, a valid one is stored, once only. */
	@Test
	public void correctNumberOnce() throws Exception {
		// Kept as the number already taken; openAccount then registers a second account.
		String taken = registerNewAccount();
		CreditActivity account = openAccount(this);
		click(account, R.id.btnCorrect);
		assertEquals("You must have at least $3 credit in order to correct the number", latestMessage());

		BuyPopupActivity buy = openBuy(account);
		// The $5 purchase lifts $0.25 to $5.25, past the $3 needed to correct the number.
		pay(buy, R.id.btnBuy2);
		waitForDialog("Enter your email");
		enter("me@mail.example");
		waitFor(buy::isFinishing);

		click(account, R.id.btnCorrect);
		assertTrue(latestMessage().startsWith("Please note: it is allowed to correct the number only once"));
		proceed();
		enter("123");
		assertEquals(account.getString(R.string.incorrect_number), ShadowToast.getTextOfLatestToast());
		// The taken user begins with the prefix 1, so dropping the first character leaves the
		// local digits the dialog asks for.
		enter(taken.substring(1));
		waitFor(() -> "This phone number already exist: please contact support for further instructions".equals(ShadowToast.getTextOfLatestToast()));

		click(account, R.id.btnCorrect);
		proceed();
		String number = "1" + newLocalNumber();
		enter(number.substring(1));
		waitFor(() -> text(account, R.id.lblUserName).equals(number));
		assertEquals(number, account._db.getString("SipyUser", ""));
		click(account, R.id.btnCorrect);
		assertEquals("You have already corrected your number once - it is not allowed to change it again", latestMessage());
	}
}
