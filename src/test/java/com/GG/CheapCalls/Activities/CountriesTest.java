/*
 * Drives the country picker from the Dial screen's prefix area. It checks that the list matches
 * the country table's visible entries, each with a flag bitmap. It also checks that tapping a row
 * stores the country and prefix, which the Dial labels show after the screen resumes.
 */
package com.GG.CheapCalls.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.GG.IntCalls.R;
import com.GG.IntCalls.Utils.CountryCode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class CountriesTest extends AppTestBase {

	/** From the Dial screen: the shown countries with their flags; a tap stores the choice and closes. */
	@Test
	public void dialPrefixAreaPicksACountry() throws Exception {
		registerNewAccount();
		ActivityController<DialActivity> controller = Robolectric.buildActivity(DialActivity.class).setup();
		DialActivity dial = controller.get();
		// The click below is made only once the Dial screen's _progressDlg is null.
		waitFor(() -> dial._progressDlg == null);
		click(dial, R.id.imgPrefixBG);
		Intent started = shadowOf(dial).getNextStartedActivityForResult().intent;
		assertEquals(CountriesActivity.class.getName(), started.getComponent().getClassName());

		CountriesActivity countries = Robolectric.buildActivity(CountriesActivity.class, started).setup().get();
		ListView list = countries.getListView();
		ListAdapter adapter = list.getAdapter();
		List<String> shown = new ArrayList<>();
		// Expected rows come from the same table the list reads: only entries whose getShow() is
		// 1, each formatted as "+prefix name" (for example "+49 Germany") and kept in table order,
		// so assertEquals also checks the ordering.
		for (CountryCode cc : app._phoneUtil.getCountryCodes())
			if (cc.getShow() == 1)
				shown.add("+" + cc.getPrefix() + " " + cc.getCountryName());
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.txtPrefix)).getText() + " "
					+ ((TextView) row.findViewById(R.id.txtCountry)).getText());
			// The row text is the assertion message, so a missing flag names its country.
			assertNotNull(rows.get(i), ((BitmapDrawable) ((ImageView) row.findViewById(R.id.imgCountry)).getDrawable()).getBitmap());
		}
		assertEquals(shown, rows);

		// The index is taken from the rendered rows, so the click follows the list order rather
		// than a fixed position.
		int germany = rows.indexOf("+49 Germany");
		list.performItemClick(null, germany, germany);
		assertTrue(countries.isFinishing());
		assertEquals("Germany", dial._db.getString("SelCountry", ""));
		assertEquals("49", dial._db.getString("SelPrefix", ""));

		// The choice is already in _db; the labels are checked only after a pause and resume of
		// Dial, the point at which it shows the stored country.
		controller.pause().resume();
		assertEquals("+49", "" + ((TextView) dial.findViewById(R.id.lblPrefix)).getText());
		assertEquals("Germany", "" + ((TextView) dial.findViewById(R.id.lblCountry)).getText());
	}
}
