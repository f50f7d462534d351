/*
 * Chooses at launch between the registration screen and the tabbed main screen by reading the
 * stored SipyUser value. An empty value starts RegisterActivity for a result, and only a RESULT_OK
 * reply builds the tabs; any other reply closes the activity. Each resume re-registers SIP when
 * the application's _shouldInitsip flag is set, and the options menu opens help or settings.
 */
package com.GG.CheapCalls.Activities;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TabHost;

import com.GG.IntCalls.Utils.DB;

/**
 * The launcher. Without a stored account it opens the registration first; otherwise, or once the
 * registration returns RESULT_OK, it shows the tabs Dial, History and Account.
 */
public class MainActivity extends TabActivity {

	/**
	 * Request code checked in onActivityResult; the menu ids reuse the value 1 but are matched in
	 * a separate place, onOptionsItemSelected.
	 */
	private static final int REGISTER_ACTIVITY = 1;
	private static final int MENU_HELP = 1;
	private static final int MENU_SETTINGS = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DB db = new DB(getApplicationContext());
		String user = db.getString("SipyUser", "");
		db.close();

		// An empty stored user means no account yet, so the tabs wait until the registration
		// screen reports success.
		if (user.contentEquals("")) {
			Intent newIntent = new Intent().setClass(this, RegisterActivity.class);
			startActivityForResult(newIntent, REGISTER_ACTIVITY);
		} else
			setupTabs();
	}

	/**
	 * Called once per activity instance: from onCreate when an account exists, otherwise from
	 * onActivityResult after a successful registration.
	 */
	protected void setupTabs() {
		TabHost tabHost = getTabHost();
		tabHost.addTab(tabHost.newTabSpec("dial").setIndicator("Dial")
				.setContent(new Intent().setClass(this, DialActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("history").setIndicator("History")
				.setContent(new Intent().setClass(this, HistoryActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("account").setIndicator("Account")
				.setContent(new Intent().setClass(this, CreditActivity.class)));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REGISTER_ACTIVITY) {
			if (resultCode == RESULT_OK)
				setupTabs();
			else
				finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// PrefActivity asks for this after the user changed a setting
		SipClientApplication app = (SipClientApplication) getApplication();
		if (app._shouldInitsip) {
			// The flag is cleared before reinitialising, so later resumes do not register again
			// unless the flag is set anew.
			app._shouldInitsip = false;
			app.reinitAndRegisterSip();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_HELP, Menu.NONE, "Help");
		menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, "Settings");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_HELP:
			startActivity(new Intent().setClass(this, AboutHelpPopupActivity.class));
			return true;
		case MENU_SETTINGS:
			startActivity(new Intent().setClass(this, PrefActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
