/*
 * Covers what the main screen does on start. With no stored account it starts registration for a
 * result: an OK result builds the dial, history and account tabs, while a cancelled one finishes
 * the screen. With an account stored it starts nothing and shows the tabs at once. assertTabs
 * identifies each tab by the activity named in its content Intent, looked up by tag.
 */
package com.GG.CheapCalls.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TabHost;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class LaunchTest extends AppTestBase {

	@Test
	public void firstRunOpensRegistrationThenTheTabs() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(RegisterActivity.class.getName(), started.intent.getComponent().getClassName());

		// An empty OK Intent is enough; the tabs are checked right after the result arrives.
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
		assertTabs(main);
	}

	static void assertTabs(MainActivity main) {
		TabHost tabs = main.getTabHost();
		assertEquals(DialActivity.class.getName(), tabActivity(tabs, "dial"));
		assertEquals(HistoryActivity.class.getName(), tabActivity(tabs, "history"));
		assertEquals(CreditActivity.class.getName(), tabActivity(tabs, "account"));
	}

	static String tabActivity(TabHost tabs, String tag) {
		// Reads the Intent the tab was created with, so no tab has to be opened for the check.
		return shadowOf(shadowOf(tabs).getSpecByTag(tag)).getContentAsIntent().getComponent().getClassName();
	}

	@Test
	public void cancelledRegistrationClosesTheApp() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, new Intent());
		assertTrue(main.isFinishing());
	}

	@Test
	public void storedAccountOpensTheMainScreen() throws Exception {
		registerNewAccount();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Null means nothing was started for a result, so registration was skipped.
		assertEquals(null, shadowOf(main).getNextStartedActivityForResult());
		assertTabs(main);
	}

	/** The main screen's menu is the only way to Help and Settings. */
	@Test
	public void menuOpensHelpAndSettings() throws Exception {
		registerNewAccount();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Menu items are addressed by id: 1 opens the Help popup and 2 the Settings screen.
		shadowOf(main).clickMenuItem(1);
		assertEquals(AboutHelpPopupActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		shadowOf(main).clickMenuItem(2);
		assertEquals(PrefActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
