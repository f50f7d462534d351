/*
 * Loads the price list, either through the Account screen's Prices button or directly, and waits
 * for the list adapter to appear. One test compares the list with the backend's rates file and
 * checks the local price line. The other checks an empty local price line, then stops the backend
 * and expects the Communication error toast. It restores the backend in finally so later tests
 * find it running.
 */
package com.GG.CheapCalls.Activities;

import static com.GG.CheapCalls.Activities.AccountTest.openAccount;
import static com.GG.CheapCalls.Activities.AccountTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListAdapter;

import com.GG.IntCalls.R;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class PricesTest extends AppTestBase {

	/** Account's Prices lists every rates row with price/100 and the local price line. */
	@Test
	public void priceList() throws Exception {
		CreditActivity account = openAccount(this);
		click(account, R.id.btnPrice);
		PricesActivity prices = Robolectric.buildActivity(PricesActivity.class, shadowOf(account).getNextStartedActivity()).setup().get();
		waitFor(() -> prices.getListAdapter() != null);
		ListAdapter rows = prices.getListAdapter();
		// One list row per line of the rates file.
		assertEquals(Files.readAllLines(Path.of("stubs/backend/rates.csv")).size(), rows.getCount());
		// Row items are maps of strings; the Alaska row's price shows as $0.049.
		assertEquals(Map.of("country", "United States", "region", "Alaska", "prefix", "1907", "price", "$0.049"), rows.getItem(1));
		assertEquals("United States $0.019/min - 0.019 - local price", text(prices, R.id.lblLocalPrice));
	}

	/** Rules: no local price line unless the server says so; a network failure toasts. */
	@Test
	public void noLocalPriceAndNetworkFailure() throws Exception {
		PricesActivity prices = Robolectric.buildActivity(PricesActivity.class).setup().get();
		waitFor(() -> prices.getListAdapter() != null);
		assertEquals("", text(prices, R.id.lblLocalPrice));
		stopBackend();
		try {
			Robolectric.buildActivity(PricesActivity.class).setup();
			waitFor(() -> "Communication error".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			// Restores the United States, prefix 1 country reply whether or not the toast
			// appeared.
			startBackendWith("United States,1");
		}
	}
}
