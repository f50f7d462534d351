package com.GG.CheapCalls.Activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;

import com.GG.IntCalls.R;
import com.lanbedex.sip.Sip;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The phone the tests run on: the app installed with its manifest's permissions, a SIM on a US
 * network, and the backend replacement answering on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	static final String SIM_OPERATOR = "310260";
	private static Process backend;
	private static int phoneCounter = 0;

	protected SipClientApplication app;

	@BeforeClass
	public static void startBackend() throws Exception {
		if (backend == null)
			startBackendWith("United States,1");
	}

	/** The backend replacement runs as its own program, as the real one does; null: no country for loopback callers. */
	static void startBackendWith(String loopbackCountry, String... options) throws Exception {
		stopBackend();
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
				"target/test-classes", "backend.Backend", "--keystore", "target/backend/server.p12"));
		if (loopbackCountry != null)
			command.addAll(List.of("--country", loopbackCountry));
		command.addAll(List.of(options));
		backend = new ProcessBuilder(command).inheritIO().start();
		Runtime.getRuntime().addShutdownHook(new Thread(backend::destroy));
		long end = System.currentTimeMillis() + 15000;
		while (!listening(80) || !listening(443)) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("backend did not start");
			Thread.sleep(50);
		}
	}

	static void stopBackend() throws InterruptedException {
		if (backend != null) {
			backend.destroy();
			backend.waitFor();
			backend = null;
		}
	}

	private static boolean listening(int port) {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Before
	public void installApp() throws Exception {
		app = (SipClientApplication) RuntimeEnvironment.getApplication();
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		shadowOf(app).grantPermissions(info.requestedPermissions);
		shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkOperator(SIM_OPERATOR);
		// the SIP endpoint is static, as in the process of a phone: each test starts with none
		new Sip(app).destroy(true);
	}

	/** Runs the main thread's queue until the condition holds; the server answers on other threads. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(10);
		}
	}

	/** A US number no other test has used: 10 digits after the prefix 1. */
	static String newLocalNumber() {
		return String.format("555%07d", ++phoneCounter);
	}

	static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Registers a new account the way a first run does, and returns the stored user. */
	String registerNewAccount() throws Exception {
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		((EditText) register.findViewById(R.id.edtPhone)).setText(newLocalNumber());
		click(register, R.id.btnOK);
		waitFor(register::isFinishing);
		return register._db.getString("SipyUser", "");
	}
}
