package com.GG.CheapCalls.Activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.GG.IntCalls.R;
import com.lanbedex.sip.Sip;

/**
 * The call screen. The caller passes "incoming", "number" and "name". An outgoing call is placed
 * at once; when it ends, or cannot be placed, it is written to the history and the screen closes.
 */
public class IncallActivity extends CheapCallsActivity {

	private static final String TAG = "IncallActivity";

	public static boolean GLOBAL_IN_CALL = false;

	String _number;
	String _name;
	// 0 until the call is answered
	long _answeredAt = 0;
	Handler _timerHandler = new Handler();

	private Runnable _durationTask = new Runnable() {
		public void run() {
			long seconds = (SystemClock.elapsedRealtime() - _answeredAt) / 1000;
			TextView lblState = (TextView) findViewById(R.id.lblState);
			lblState.setText(String.format("%02d:%02d", seconds / 60, seconds % 60));
			_timerHandler.postDelayed(this, 1000);
		}
	};

	private BroadcastReceiver sipReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Sip.SipEvent sipEvent = (Sip.SipEvent) intent.getSerializableExtra("sipevent");
			if (sipEvent == Sip.SipEvent.CALL_ANSWERED) {
				_answeredAt = SystemClock.elapsedRealtime();
				_durationTask.run();
			} else if (sipEvent == Sip.SipEvent.DISCONNECTED && !isFinishing()) {
				callEnded();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.incall);

		Intent intent = getIntent();
		boolean incoming = intent.getBooleanExtra("incoming", false);
		_number = "" + intent.getStringExtra("number");
		_name = "" + intent.getStringExtra("name");

		((TextView) findViewById(R.id.lblName)).setText(_name);
		((TextView) findViewById(R.id.lblNumber)).setText(_number);
		((TextView) findViewById(R.id.lblState)).setText(incoming ? "Incoming call" : "Calling..");

		registerReceiver(sipReceiver, new IntentFilter(Sip.ACTION_NOTIFY));
		GLOBAL_IN_CALL = true;

		if (!incoming) {
			Sip sip = ((SipClientApplication) getApplication()).getSip();
			if (sip == null || !sip.makecall(_number)) {
				Log.d(TAG, "call failed");
				callEnded();
			}
		}
	}

	@Override
	protected void onDestroy() {
		_timerHandler.removeCallbacks(_durationTask);
		unregisterReceiver(sipReceiver);
		super.onDestroy();
	}

	public void clickHandler(View view) {
		Sip sip = ((SipClientApplication) getApplication()).getSip();
		switch (view.getId()) {
		case R.id.btnHangup:
			sip.hangup();
			break;
		case R.id.btnMute:
			sip.toggleMute(((ToggleButton) view).isChecked());
			break;
		case R.id.btnSpeaker:
			sip.toggleSpeaker(((ToggleButton) view).isChecked());
			break;
		default:
			// the keypad: each key shows its DTMF digit
			sip.dtmf("" + ((Button) view).getText());
			break;
		}
	}

	/**
	 * Writes the call to the history with the seconds since it was answered, asks for the credit
	 * and closes the screen.
	 */
	protected void callEnded() {
		long seconds = (_answeredAt == 0) ? 0 : (SystemClock.elapsedRealtime() - _answeredAt) / 1000;
		_db.historyAddLog(_number, seconds, _name);
		((SipClientApplication) getApplication()).startDelayedCredit();
		GLOBAL_IN_CALL = false;
		finish();
	}
}
