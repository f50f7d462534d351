/*
 * Checks the Help popup reached from the main screen's menu, and the result the web payment screen
 * returns on Back. The help check walks a button array and a page array in step. Each click must
 * open a browser Intent built from the site base, the page path, lang=English and the registered
 * user id. The payment check passes one visited URL to the WebView client, presses Back and reads
 * the result code set as the activity finishes.
 */
package com.GG.CheapCalls.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.GG.IntCalls.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HelpAndWebPayTest extends AppTestBase {

	/** The main screen's Help menu; About, FAQ and Terms open the browser with lang and userid, Prices, X closes. */
	@Test
	public void helpOpensPagesAndPrices() throws Exception {
		String user = registerNewAccount();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(1);
		Intent started = shadowOf(main).getNextStartedActivity();
		AboutHelpPopupActivity help = Robolectric.buildActivity(AboutHelpPopupActivity.class, started).setup().get();

		// Buttons and pages are matched by index, so both arrays must keep the same length and
		// order.
		int[] buttons = { R.id.btnAbout, R.id.btnFAQ, R.id.btnTerms };
		String[] pages = { "app_help/about.php", "app_help/faq.php", "terms_app.html" };
		for (int i = 0; i < buttons.length; i++) {
			click(help, buttons[i]);
			Intent page = shadowOf(help).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, page.getAction());
			assertEquals("http://www.phoneapp.example/" + pages[i] + "?lang=English&userid=" + user, page.getDataString());
		}
		click(help, R.id.btnPrice);
		assertEquals(PricesActivity.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
		click(help, R.id.btnX);
		assertTrue(help.isFinishing());
	}

	/** Back returns RESULT_OK only once the PayPal return page was reached. */
	@Test
	public void webPayResultFollowsTheReturnPage() {
		// A PayPal flow page alone leaves the result cancelled; only the return form page turns it
		// into OK.
		assertEquals(Activity.RESULT_CANCELED, payAndGoBack("https://www.paypal.com/cgi-bin/webscr?cmd=_flow"));
		assertEquals(Activity.RESULT_OK, payAndGoBack("https://portal.example/pp_return_form_complete_android.php?tx=1"));
	}

	int payAndGoBack(String visited) {
		// Built directly with user and price extras, without registering an account first.
		Intent intent = new Intent(app, WebPayActivity.class).putExtra("user", "15551230000").putExtra("price", "10");
		WebPayActivity pay = Robolectric.buildActivity(WebPayActivity.class, intent).setup().get();
		WebView web = pay.findViewById(R.id.webview);
		// Calls the client's URL hook directly instead of loading a page, so no network access is
		// needed.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, visited);
		pay.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(pay.isFinishing());
		return shadowOf(pay).getResultCode();
	}
}
