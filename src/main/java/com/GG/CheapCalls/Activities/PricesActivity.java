/*
 * Shows the call rates fetched from the server, one list row per comma-separated line, behind a
 * progress dialog. The server callback parses the rows off the UI thread and builds a local-rate
 * text for the stored SelPrefix. It then hands the list to a SimpleAdapter on the UI thread, where
 * the dialog is dismissed on both the success and the error path.
 */
package com.GG.CheapCalls.Activities;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.GG.IntCalls.R;
import com.GG.IntCalls.Utils.DB;
import com.GG.IntCalls.Utils.IFutureCallback;
import com.GG.IntCalls.Utils.ServerApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PricesActivity extends ListActivity {
	private List<HashMap<String, String>> _priceList;
	ProgressDialog _progressDlg;
	String _localPriceStr;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.price_list);

		this.getPrices();
	}

	@Override
	protected void onDestroy() {
		// getPrices runs inside onCreate and assigns _progressDlg at once, so the dialog exists
		// here whatever state the request is in.
		_progressDlg.dismiss();
		super.onDestroy();
	}

	// Get prices from server
	protected void getPrices() {
		// Not cancelable, so the screen stays blocked until one of the callbacks below dismisses
		// the dialog.
		this._progressDlg = new ProgressDialog(this);
		this._progressDlg.setMessage("Processing...");
		this._progressDlg.setIndeterminate(true);
		this._progressDlg.setCancelable(false);
		this._progressDlg.show();

		String url = "http://reg.server.example/cheapcalls/rats.php";
		ServerApi.fetchArrayAsync(url, 0, new IFutureCallback<List<String>>() {
			@Override
			public void futureCallbackSuccess(int requestcode,
					List<String> result) {
				_priceList = new ArrayList<HashMap<String, String>>();

				DB db = new DB(getApplicationContext());
				String prefix = db.getString("SelPrefix", "");
				db.close();
				_localPriceStr = "";
				for (int i = 0; i < result.size(); i++) {
					String line = result.get(i);
					String[] fields = line.split(",");
					// Each line is read as country, region, prefix and a price in hundredths. For
					// example, "US,1,1,150" gives 1.5 and a priceStr of "1.500".
					double price = Double.valueOf(fields[3]) / 100.0;
					String priceStr = String.format("%.3f", price);
					Log.d("price", "price=" + fields[0] + " " + fields[1]);
					// Rows whose second field matches SelPrefix, ignoring case, build the local
					// rate. The first match gives "Country $1.500/min", and each later match
					// appends " - " and its price alone.
					if (fields[1].equalsIgnoreCase(prefix)) {
						String s1 = fields[0] + " " + "$" + priceStr + "/min";
						_localPriceStr = _localPriceStr.length() == 0 ? s1
								: (_localPriceStr + " - " + priceStr);
					}

					// put in an hashmap and add it to list
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("country", fields[0]);
					map.put("region", fields[1]);
					map.put("prefix", fields[2]);
					map.put("price", "$" + priceStr);
					_priceList.add(map);
				}

				// The adapter and views are touched only here, on the UI thread, after _priceList
				// and _localPriceStr are complete.
				runOnUiThread(new Runnable() {
					public void run() {
						SimpleAdapter adapter = new SimpleAdapter(
								getApplicationContext(), _priceList,
								R.layout.price_list_item, new String[] {
										"country", "region", "prefix", "price" },
								new int[] { R.id.txtCountry, R.id.txtCarrier,
										R.id.txtPrefix, R.id.txtPriceMin });

						setListAdapter(adapter);
						SipClientApplication app = (SipClientApplication) getApplication();
						// The label is written only when the application's _showLocalPrice flag is
						// set. With no matching row, its text starts with " - ".
						if (app._showLocalPrice) {
							TextView localPriceLabel = (TextView) findViewById(R.id.lblLocalPrice);
							localPriceLabel.setText(_localPriceStr + " - "
									+ getString(R.string.lblLocalPrice));
						}
						_progressDlg.dismiss();
					}
				});
			}

			@Override
			public void futureCallbackError(int requestCode, int reason,
					Object data) {
				runOnUiThread(new Runnable() {
					public void run() {
						_progressDlg.dismiss();
						Toast.makeText(getApplicationContext(),
								"Communication error", Toast.LENGTH_SHORT)
								.show();
					}
				});
			}
		});
	}
}
