/*
 * Registers this device's phone number with the server and stores the SIP credentials it returns.
 * onCreate works out the country, first from the network operator's MCC and otherwise from a
 * server lookup, and saves it in _db as both the selected and the initial country and prefix. OK
 * checks the country and number in getSelections, posts the registration form over SSL, and on
 * success stores the credentials and finishes with RESULT_OK. Server status codes land in
 * _lastError, which showServerError turns into a message or an offer to continue in
 * ExistingUserActivity.
 */
package com.GG.CheapCalls.Activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.GG.IntCalls.R;
import com.GG.IntCalls.Utils.CountryCode;
import com.GG.IntCalls.Utils.IFutureCallback;
import com.GG.IntCalls.Utils.PhoneUtil;
import com.GG.IntCalls.Utils.ServerApi;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class RegisterActivity extends CheapCallsActivity {
	final int ALERT_NUMBER = 0;
	final int ALERT_COUNTRY = 1;
	final int ALERT_USERTYPE = 2;
	final int ALERT_CODE = 3;
	ServerApi _serverApi;
	ProgressDialog _progressDlg;
	String _userPhone = "";
	/**
	 * Last server status for showServerError; 0 stands for a network failure.
	 */
	int _lastError = 0;

	enum UserType {
		New, Existing;
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		_serverApi = new ServerApi();

		getCountry();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each resume copies the current SelCountry and SelPrefix into the Initial keys, so
		// whatever selection is current becomes the initial one.
		_db.putString("InitialCountry", _db.getString("SelCountry", ""));
		_db.putString("InitialPrefix", _db.getString("SelPrefix", ""));
		updateCountry(true);
	}

	public void clickHandler(View v) {
		switch (v.getId()) {
		case R.id.btnOK:
			okClicked();
			break;

		case R.id.btnBack:
			// cancel this form, close the activity
			setResult(RESULT_CANCELED);
			finish();
			break;

		case R.id.btnFlag:
			Intent newIntent = new Intent().setClass(getApplicationContext(),
					CountriesActivity.class);
			// Request code 0 is also used for ExistingUserActivity; onActivityResult does not tell
			// the two apart.
			startActivityForResult(newIntent, 0);
			break;
		}
	}

	protected void okClicked() {
		// Stops when no prefix is chosen or the number fails the length check; getSelections has
		// already shown the dialog.
		if (!getSelections())
			return;

		// populate data for new_user2.php

		TelephonyManager tm = (TelephonyManager) getBaseContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		String udid = tm.getDeviceId();
		String url = "https://reg.server.example/cheapcalls/new_user2.php";
		String country = _db.getString("SelCountry", "");
		String deviceModel = Build.DEVICE + " " + Build.VERSION.RELEASE;
		// tip is derived from the full number built by getSelections, prefix included.
		String tip = String.valueOf(SipClientApplication.calcTip(_userPhone));
		String version = "";
		// If the package isn't found, version stays empty; that empty string is stored as
		// AppVersion and the app field becomes "android_cheap".
		try
		{
		    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		    version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		    e.printStackTrace();
		}
		_db.putString("AppVersion", version);
		

		// getNetworkOperator gives the MCC followed by the MNC, for example "310260".
		String mccmnc = new StringBuilder().append(tm.getNetworkOperator())
				.toString();

		// For a versionName of "2.1", the app field becomes "android_cheap2.1".
		String appName = "cheap" + version;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(10);
		nameValuePairs.add(new BasicNameValuePair("newuser", "1"));
		nameValuePairs.add(new BasicNameValuePair("pwd", "0"));
		nameValuePairs.add(new BasicNameValuePair("phone", _userPhone));
		nameValuePairs.add(new BasicNameValuePair("email", ""));
		nameValuePairs.add(new BasicNameValuePair("phonetype", "1"));
		nameValuePairs.add(new BasicNameValuePair("phonemodel", deviceModel));
		nameValuePairs.add(new BasicNameValuePair("app", "android_" + appName));
		nameValuePairs.add(new BasicNameValuePair("appb", "cheap"));
		nameValuePairs.add(new BasicNameValuePair("udid", udid));
		nameValuePairs.add(new BasicNameValuePair("token", ""));
		nameValuePairs.add(new BasicNameValuePair("country", country));
		nameValuePairs.add(new BasicNameValuePair("mccmnc", mccmnc));
		nameValuePairs.add(new BasicNameValuePair("allowvoip", "1"));
		nameValuePairs.add(new BasicNameValuePair("vendor", ""));
		nameValuePairs.add(new BasicNameValuePair("adid",""));
		nameValuePairs.add(new BasicNameValuePair("tip",tip));
		nameValuePairs.add(new BasicNameValuePair("version","4"));

		this._progressDlg = new ProgressDialog(this);
		this._progressDlg.setMessage("Processing...");
		this._progressDlg.setIndeterminate(true);
		this._progressDlg.setCancelable(false);
		this._progressDlg.show();

		_serverApi.fetchSSLArrayAsync(getApplicationContext(), nameValuePairs,
				true, url, 0, new IFutureCallback<List<String>>() {
					public void futureCallbackSuccess(int requestcode,
							List<String> result) {
						// The first element is the status. On SUCCESS_CODE, elements 1 to 4 hold
						// the password, the SIP user, an internal ID and a promotion.
						String statusStr = result.get(0);
						int status = Integer.parseInt(statusStr);

						if (status == ServerApi.SUCCESS_CODE) {
							String pwd = result.get(1);
							String user = result.get(2);
							String internalID = result.get(3);
							String promotion = result.get(4);
							// The internal ID passes through getEncryptedNum and is stored under
							// the "Timeout" key. These DB writes run on the callback's thread,
							// before the UI step.
							internalID = SipClientApplication.getEncryptedNum(internalID);
							_db.putString("SipyPwd", pwd);
							_db.putString("SipyUser", user);
							_db.putString("Timeout", internalID);
							_db.putString("block_ani", "0");
							SipClientApplication app = (SipClientApplication) getApplication();
							app._promotion = promotion;

							runOnUiThread(new Runnable() {
								public void run() {
									// Dismissed, as on every path; the activity finishes
									// right after.
									_progressDlg.dismiss();
									Toast toast = Toast
											.makeText(
													getApplicationContext(),
													"Registered successfully",
													Toast.LENGTH_SHORT);
									toast.show();
									setResult(RESULT_OK);
									finish();
								}
							});
						} else {
							// The failing status is kept so showServerError can pick its message;
							// a network error sets 0 instead.
							_lastError = status;
							runOnUiThread(new Runnable() {
								public void run() {
									_progressDlg.dismiss();
									showServerError();
								}
							});
						}
					}

					public void futureCallbackError(int requestCode,
							int reason, Object data) {
						runOnUiThread(new Runnable() {
							public void run() {
								_progressDlg.dismiss();
								_lastError = 0;
								showServerError();
							}
						});
					}
				});
	}

	protected void getCountry() {
		ImageButton flagButton = (ImageButton) findViewById(R.id.btnFlag);
		// Stays disabled while the country is detected automatically. An unusable server reply or
		// a network error enables it below.
		flagButton.setEnabled(false);

		SipClientApplication app = (SipClientApplication) getApplication();
		TelephonyManager tel = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);

		// Get network operator
		String networkOperator = tel.getNetworkOperator();

		// The operator text must be longer than the three MCC digits, e.g. "310260" gives MCC 310
		// for getCountryByMCC. A null or short operator, or an MCC with no CountryCode, falls
		// through to the server lookup.
		if (networkOperator != null && networkOperator.length() > 3) {
			String mccStr = networkOperator.substring(0, 3);
			int mcc = Integer.parseInt(mccStr);
			// get CountryCode by MCC
			CountryCode code = app._phoneUtil.getCountryByMCC(mcc);
			if (code != null) {
				_db.putString("SelCountry", code.getCountryName());
				_db.putString("InitialCountry", code.getCountryName());
				_db.putString("SelPrefix", code.getPrefix());
				_db.putString("InitialPrefix", code.getPrefix());
				updateCountry(true);
				// Skips the progress dialog and the network lookup.
				return;
			}
		}
		this._progressDlg = new ProgressDialog(this);
		this._progressDlg.setMessage("Processing...");
		this._progressDlg.setIndeterminate(true);
		this._progressDlg.setCancelable(false);
		this._progressDlg.show();

		String url = "http://reg.server.example/sipbilling1/getcountry.php";
		// The first element of the reply is read as "Country,prefix".
		ServerApi.fetchArrayAsync(url, 0, new IFutureCallback<List<String>>() {
			@Override
			public void futureCallbackSuccess(int res, List<String> result) {
				String resStr = result.get(0);
				int loc = resStr.indexOf(",");
				// loc > 0 requires a comma after at least one character, e.g. "Kazakhstan,7" gives
				// loc 10.
				if (loc > 0) {
					String country = resStr.substring(0, loc);
					String prefix = resStr.substring(loc + 1, resStr.length());

					// "Russian Federation,7" stores the country as "Russia" and "Kazakhstan,7"
					// stores the prefix as "77". The remaining branches keep the values as
					// received.
					if (prefix.equals("7") && country.equals("Russian Federation"))
						country = "Russia";
					else if (prefix.equals("7") && country.equals("Kazakhstan")) {
						country = "Kazakhstan";
						prefix = "77";
					} else if (prefix.equals("1")
							&& country.equals("United States"))
						country = "United States";
					else if (prefix.equals("1") && country.equals("Canada"))
						country = "Canada";
					else if (prefix.equals("1") && country.equals("Puerto Rico"))
						country = "Puerto Rico";

					// Written on the callback thread; the UI step then dismisses the dialog and
					// refreshes the country.
					_db.putString("SelCountry", country);
					_db.putString("InitialCountry", country);
					_db.putString("SelPrefix", prefix);
					_db.putString("InitialPrefix", prefix);

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							_progressDlg.dismiss();
							updateCountry(true);
						}
					});
				} else {

					runOnUiThread(new Runnable() {
						public void run() {
							// The user picks the country by hand after an unusable reply, as after a
							// network error.
							ImageButton flagButton = (ImageButton) findViewById(R.id.btnFlag);
							flagButton.setEnabled(true);
							updateCountry(true);

							_progressDlg.dismiss();
							showServerError();
						}
					});
				}
			}

			@Override
			public void futureCallbackError(int requestCode, int reason,
					Object data) {
				runOnUiThread(new Runnable() {
					public void run() {
						_progressDlg.dismiss();
						_lastError = 0;
						showServerError();
						((ImageButton) findViewById(R.id.btnFlag)).setEnabled(true);
						updateCountry(true);
					}
				});
			}
		});
	}

	protected void warnExistingUser() {
		// Yes opens ExistingUserActivity with the number built by getSelections, and its RESULT_OK
		// reaches onActivityResult, which finishes this screen too. No just closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.alertTitleError);
		builder.setMessage(R.string.This_account_already_exists);
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.wrnYes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent newIntent = new Intent().setClass(
								getApplicationContext(),
								ExistingUserActivity.class);
						newIntent.putExtra("phone", _userPhone);
						startActivityForResult(newIntent, 0);
					}
				});

		builder.setNegativeButton(R.string.wrnNo,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		Dialog dialog = builder.create();
		dialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent pData) {

		// Any RESULT_OK from a child started with request code 0, either CountriesActivity or
		// ExistingUserActivity, finishes registration with RESULT_OK. Other results leave this
		// screen open.
		if (resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}

	protected void showServerError() {
		String msg = "";
		// ERR_USER_ALREADY_EXISTS and ERR_UDID both go to warnExistingUser instead of an error
		// dialog. A code not listed leaves msg empty, so the dialog shows only its title.
		switch (_lastError) {
		case 0:
			msg = "Please check your network connection";
			break;
		case ServerApi.ERR_INCORRECT_NUMBER:
			msg = "Incorrect number";
			break;
		case ServerApi.ERR_USER_DOESNT_EXIST:
			msg = "The user doesn't exist";
			break;
		case ServerApi.ERR_USER_ALREADY_EXISTS:
			warnExistingUser();
			return;
		case ServerApi.ERR_DB_ADD:
			msg = "Error adding to db";
			break;
		case ServerApi.ERR_PWD:
			msg = "Bad password";
			break;
		case ServerApi.ERR_SIP:
			msg = "Sip db error";
			break;
		case ServerApi.ERR_BILLING:
			msg = "Billing error";
			break;
		case ServerApi.ERR_UPDATE_EMAIL:
			msg = "Error updating the email";
			break;
		case ServerApi.ERR_UDID:
			warnExistingUser();
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.alertTitleError);
		builder.setMessage(msg);
		builder.setCancelable(true);
		builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		Dialog dialog = builder.create();
		dialog.show();
	}

	protected boolean getSelections() {
		String prefix = _db.getString("SelPrefix", "");
		// An empty SelPrefix means no country was detected or chosen.
		if (prefix.equals("")) {
			showDialog(ALERT_COUNTRY);
			return false;
		}
		EditText edit = (EditText) findViewById(R.id.edtPhone);
		String phone = "" + edit.getText();
		// The typed text is cleaned against the prefix, then the prefix is put in front, so with
		// prefix "44" the number checked and stored starts with "44".
		phone = PhoneUtil.cleanNumber(phone, prefix, this);
		phone = prefix + phone;

		if (!PhoneUtil.isLegalLength(phone)) {
			showDialog(ALERT_NUMBER);
			return false;
		}
		// Saved only when both checks pass; okClicked and warnExistingUser read it.
		_userPhone = phone;

		return true;
	}

	/**
	 * The Activity builds the dialog for each id once, on its first showDialog call, and reuses it
	 * after that. Only ALERT_NUMBER and ALERT_COUNTRY get a message.
	 */
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Error");

		if (id == ALERT_NUMBER)
			builder.setMessage(R.string.Incorrect_phone_number);
		else if (id == ALERT_COUNTRY)
			builder.setMessage(R.string.Select_country);

		builder.setCancelable(true);
		builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		return builder.create();
	}
}
