/*
 * Runs a Runnable on a new thread named after the tag, logging start and finish with the thread id
 * and catching any Throwable so it is only logged.
 */
package com.GG.IntCalls.Utils;

import android.util.Log;

public class AsyncHelper {
	public static void runInBackground(final String TAG, final Runnable runnable) {
		Thread t = new Thread(new Runnable() {
			public void run() {
			  Log.d(TAG, "async thread start:  " + Thread.currentThread().getId());
			  try {
			    runnable.run();
			  } catch (Throwable t) {
			    Log.e(TAG, "thread exception", t);
			  }
			  Log.d(TAG, "async thread finish: " + Thread.currentThread().getId());
			}
		}, TAG + "-Thread");

		t.start();
	}
}
