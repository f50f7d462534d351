/*
 * Follows the Dial tab's credit label through a cancelled purchase and a test call. It then stops
 * the backend so that the delayed refresh after the call fails and is toasted. The backend is
 * restarted in the finally block because later tests need it.
 */
package com.GG.CheapCalls.Activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.widget.TextView;

import com.GG.IntCalls.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class BalanceTest extends AppTestBase {

	static String credit(Activity activity) {
		return "" + ((TextView) activity.findViewById(R.id.lblCredit)).getText();
	}

	/** Back from buying the credit label refreshes (get_balance.php); after a call it refreshes 3 s later, and a failure is toasted. */
	@Test
	public void balanceRefreshesAfterBuyingAndAfterACall() throws Exception {
		registerNewAccount();
		ActivityController<DialActivity> controller = Robolectric.buildActivity(DialActivity.class).setup();
		DialActivity dial = controller.get();
		waitFor(() -> app.sipRegistered);

		click(dial, R.id.imgCartButton);
		ShadowActivity.IntentForResult buy = shadowOf(dial).getNextStartedActivityForResult();
		assertEquals(BuyPopupActivity.class.getName(), buy.intent.getComponent().getClassName());
		// Even a cancelled purchase makes the Dial tab refresh the credit.
		shadowOf(dial).receiveResult(buy.intent, Activity.RESULT_CANCELED, new Intent());
		assertEquals("Refreshing credit..", credit(dial));
		waitFor(() -> "$0.25".equals(credit(dial)));
		assertEquals(Color.rgb(50, 79, 133), ((TextView) dial.findViewById(R.id.lblCredit)).getCurrentTextColor());

		click(dial, R.id.btnTestCall);
		Intent call = shadowOf(dial).getNextStartedActivity();
		controller.pause();
		IncallActivity incall = Robolectric.buildActivity(IncallActivity.class, call).setup().get();
		// 00:00 appears only when the call is answered and the duration timer starts.
		waitFor(() -> "00:00".equals("" + ((TextView) incall.findViewById(R.id.lblState)).getText()));
		click(incall, R.id.btnHangup);
		waitFor(incall::isFinishing);
		controller.resume();
		stopBackend();
		try {
			// Ending the call schedules the credit refresh for 3 s later, so the fake clock is
			// moved that far while the backend is down.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			waitFor(() -> "Communication error".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			startBackendWith("United States,1");
		}
	}
}
