/*
 * Checks ServerApi against the backend that AppTestBase runs, and its local helpers. The first
 * test reads the rates list in four ways: sync and async, as a list and as raw XML. The two forms
 * must agree, and an unreachable port gives null. The second test covers XML parsing, error texts,
 * URL encoding, network state and host lookup.
 */
package com.GG.CheapCalls.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import com.GG.IntCalls.Utils.IFutureCallback;
import com.GG.IntCalls.Utils.ServerApi;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class ServerApiTest extends AppTestBase {

	/**
	 * Stores the success result or the error object in the same ref, and drops the codes. A failed
	 * call therefore also ends the wait below, and the equality check is what catches it.
	 */
	static <T> IFutureCallback<T> into(AtomicReference<Object> ref) {
		return new IFutureCallback<T>() {
			public void futureCallbackSuccess(int code, T result) {
				ref.set(result);
			}

			public void futureCallbackError(int code, int reason, Object error) {
				ref.set(error);
			}
		};
	}

	/** fetchArray/fetchString and their async forms read the backend; a refused connection gives null. */
	@Test
	public void fetchesFromTheBackend() throws Exception {
		String url = "http://reg.server.example/cheapcalls/rats.php";
		List<String> rows = ServerApi.fetchArray(url);
		assertEquals("United States,1,1,1.9", rows.get(0));
		String xml = ServerApi.fetchString(url);
		assertTrue(xml.contains("<string>United States,1,1,1.9</string>"));
		AtomicReference<Object> array = new AtomicReference<>(), string = new AtomicReference<>();
		ServerApi.fetchArrayAsync(url, 1, into(array));
		ServerApi.fetchStringAsync(url, 2, into(string));
		// Both async calls are in flight at once. The test only compares once both refs are
		// filled.
		waitFor(() -> array.get() != null && string.get() != null);
		assertEquals(rows, array.get());
		assertEquals(xml, string.get());
		assertNull(ServerApi.fetchArray("http://reg.server.example:1/rats.php"));
		assertNull(ServerApi.fetchString("http://reg.server.example:1/rats.php"));
	}

	/** xmlToList, GetErrorText, encodeURIComponent, isServerReachable and lookupHost. */
	@Test
	public void helpers() throws Exception {
		// Nested lists are flattened in document order, and an empty <string/> reads as "". So the
		// expected list is a, "", b, c.
		String xml = "<array><string>a</string><string/><list><string>b</string></list><string>c</string></array>";
		assertEquals(List.of("a", "", "b", "c"), ServerApi.xmlToList(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));

		// Index is the error code. The last entry, 11, lies past the named codes and falls back to
		// "Other error".
		String[] texts = { "Other error",
				"Incorrect phone number: the number should be a real phone number in international format",
				"The user doesn't exist", "This user already exists: login as an existing user", "Internal error (4)",
				"Internal error (5)", "Billing error", "Internal error (7)",
				"Wrong password: the password was resent to your email", "Credit error",
				"You already have an account for this device: login as an existing user - your username and password were just sent to your email",
				"Other error" };
		for (int code = 0; code < texts.length; code++)
			assertEquals(texts[code], ServerApi.GetErrorText(code));
		assertEquals("Other error", ServerApi.GetErrorText(ServerApi.ERR_SETTING));

		// Space becomes '+', while '+', '&' and '=' are percent-escaped. 'é' becomes its two UTF-8
		// bytes, C3 then A9.
		assertEquals("a+b%2Bc%26%3D%C3%A9", ServerApi.encodeURIComponent("a b+c&=\u00e9"));
		assertNull(ServerApi.encodeURIComponent(null));

		assertTrue(ServerApi.isServerReachable(app));
		// Clearing the shadow's active network is enough to make the check report unreachable.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		assertFalse(ServerApi.isServerReachable(app));

		assertEquals(0x0100007F, ServerApi.lookupHost("reg.server.example"));
		assertEquals(-1, ServerApi.lookupHost("unknown.host.invalid"));
	}
}
