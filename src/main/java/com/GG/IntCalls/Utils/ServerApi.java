/*
 * Fetches data from the remote service, either as the text of every "string" element in an XML
 * reply or as a raw UTF-8 string. fetchArray and fetchString block on a URLConnection opened by
 * getInputStream and return null on failure. The async variants run those calls on a new thread
 * and report through IFutureCallback with the caller's requestCode. fetchSSLArrayAsync instead
 * sends a GET or form POST through ExHttpClient and parses the reply with xmlToList. The remaining
 * static helpers encode query values, check connectivity, resolve hosts and map the service's
 * numeric result codes to messages.
 */
package com.GG.IntCalls.Utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ServerApi {
	public static final String TAG = "ServerAccess";
	public static final String VERSION = "4";
	public static final String INIT_URL = "https://reg.callservice.example/cheapcalls/init2.php";
	public static final String NEW_USER_URL = "https://reg.callservice.example/cheapcalls/new_user2.php";
	public static final String TERMS_URL = "http://www.callservice.example/terms_app.html";
	public static final String FAQ_URL = "http://www.callservice.example/app_help/faq.php";
	public static final String TUTORIAL_URL = "http://www.callservice.example/app_help/about.php";
	public static final String VER_UPDATE_URL = "https://reg.callservice.example/cheapcalls/verupdate1.php";
	public static final String GET_BALANCE_URL = "https://reg.callservice.example/cheapcalls/get_balance.php";
	public static final String PRICES_URL = "https://reg.callservice.example/cheapcalls/rats.php";
	public static final String CHANGE_NUMBER_URL = "https://reg.callservice.example/cheapcalls/change_num.php";
	public static final String RECHARGE_URL = "https://reg.callservice.example/cheapcalls/billing_recharge_a.php";
	public static final String UPDATE_EMAIL_URL = "https://reg.callservice.example/cheapcalls/update_email.php";
	public static final String EARN_URL = "https://reg.callservice.example/cheapcalls/earn_lanbedex.php";
	public static final String COUNTRYCODE_URL = "https://reg.callservice.example/sipbilling1/getcountry.php";
	/**
	 * Written by fetchSSLArrayAsync and read by its worker thread, which takes the context from
	 * this field, not from the parameter, when it builds the client.
	 */
	Context _sslcontext;

	// results codes
	public static final int SUCCESS_CODE = 0;
	/**
	 * Each async method reports this code for every failure it catches, whatever the cause.
	 */
	public static final int ERR_SETTING = -1;
	public static final int ERR_INCORRECT_NUMBER = 1;
	public static final int ERR_USER_DOESNT_EXIST = 2;
	public static final int ERR_USER_ALREADY_EXISTS = 3;
	public static final int ERR_DB_ADD = 4;
	public static final int ERR_SIP = 5;
	public static final int ERR_BILLING = 6;
	public static final int ERR_UPDATE_EMAIL = 7;
	public static final int ERR_PWD = 8;
	public static final int ERR_CREDIT = 9;
	public static final int ERR_UDID = 10;

	/**
	 * Blocks the calling thread for up to the connect and read timeouts. Any failure, including a
	 * parse error, is logged and returns null, so callers must treat null as failure.
	 */
	public static List<String> fetchArray(String surl) {
		List<String> result = null;

		try {
			Log.d(TAG, "fetchArray: " + surl);
			URL url = new URL(surl);
			InputStream is = getInputStream(url);
			try {
				result = xmlToList(is);
			} finally {
				// Closing in finally releases the connection even when parsing throws.
				is.close();
			}
			Log.d(TAG, "server result: " + result);
		} catch (Exception e) {
			Log.e(TAG, "failed to fetch from server " + e.getMessage());
		}

		return result;
	}

	/**
	 * Takes the first child node of each "string" element, in document order, anywhere in the
	 * tree. For example, <r><string>a</string><string/></r> gives ["a", ""].
	 */
	public static List<String> xmlToList(InputStream src) throws Exception {
		LinkedList<String> result = new LinkedList<String>();
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

		dbf.setIgnoringElementContentWhitespace(true);
		dbf.setValidating(false);
		// Turning off external entities stops the parser from loading outside resources named in
		// the document.
		try {
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// not every parser supports these features
		}
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.parse(new InputSource(src));
		doc.getDocumentElement().normalize();
		NodeList nl = doc.getElementsByTagName("string");
		for (int i = 0; i < nl.getLength(); i++) {
			// An element with no children becomes an empty string, which keeps list positions
			// aligned with the elements.
			Node n = nl.item(i).getFirstChild();
			if (n == null)
				result.add("");
			else
				result.add(n.getNodeValue());
		}

		return result;
	}

	/**
	 * Returns the whole body decoded as UTF-8, an empty string for an empty body, or null after
	 * any failure.
	 */
	public static String fetchString(String surl) {
		String result = null;
		try {
			Log.d(TAG, "fetchString: " + surl);

			URL url = new URL(surl);
			InputStream is = getInputStream(url);
			Writer writer = new StringWriter();
			char[] buffer = new char[1024];
			try {
				Reader reader = new BufferedReader(new InputStreamReader(is,
						"UTF-8"));
				int n;
				// Copies in 1024-char chunks until read returns -1 at end of stream.
				while ((n = reader.read(buffer)) != -1) {
					writer.write(buffer, 0, n);
				}
			} finally {
				is.close();
			}
			result = writer.toString();
			Log.d(TAG, "server result: " + result);
		} catch (Exception e) {
			Log.e(TAG, "failed to fetch from server " + e.getMessage());
		}

		return result;
	}

	/**
	 * fetchArray catches its own errors, so a failed fetch reaches futureCallbackSuccess with a
	 * null value. The catch here runs only if something else throws, such as the success callback
	 * itself.
	 */
	public static void fetchArrayAsync(final String surl,
			final int requestCode, final IFutureCallback<List<String>> callback) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					List<String> value = fetchArray(surl);

					// The callback runs on the worker thread, not on the caller's thread.
					callback.futureCallbackSuccess(requestCode, value);
				} catch (Exception e) {
					Log.e(TAG, "fetchArrayAsync", e);
					callback.futureCallbackError(requestCode, ERR_SETTING, e);
				}
			}
		}, "ServerAccess Thread");

		t.start();
	}
	
	/**
	 * params are sent only when postRequest is true; a GET uses surl as given. Every exception,
	 * including a null entity, becomes futureCallbackError with ERR_SETTING.
	 */
	public void fetchSSLArrayAsync(final Context sslcontext, final List<NameValuePair> params, final boolean postRequest, 
			final String  surl, final int requestCode, 
			final IFutureCallback<List<String>> callback)
	{
		_sslcontext = sslcontext;
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {

		        DefaultHttpClient client = new ExHttpClient(_sslcontext);

		        try {
		            HttpEntity responseEntity = null;
	            	if (postRequest) {
			            HttpPost httpPost = new HttpPost(surl);
			            // The form body is URL-encoded as UTF-8, so "a b" is sent as "a+b".
			            httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			            HttpResponse httpResponse = client.execute(httpPost);
			            responseEntity = httpResponse.getEntity();
	            	} else {
	            		HttpGet httpGet = new HttpGet(surl);
	            		HttpResponse httpResponse = client.execute(httpGet);
			            responseEntity = httpResponse.getEntity();
	            	}
		            List<String> result = xmlToList(responseEntity.getContent());
					callback.futureCallbackSuccess(requestCode, result);
		        } catch (ClientProtocolException e) {
					callback.futureCallbackError(requestCode, ERR_SETTING, e);
		            e.printStackTrace();
		        } catch (IOException e) {
					callback.futureCallbackError(requestCode, ERR_SETTING, e);
		            e.printStackTrace();
		        } catch (IllegalStateException e) {
					callback.futureCallbackError(requestCode, ERR_SETTING, e);
		            e.printStackTrace();
		        } catch (Exception e) {
					callback.futureCallbackError(requestCode, ERR_SETTING, e);
		            e.printStackTrace();			
		        } finally {
		        	// Shutting down in finally frees the client's connections on both success and
		        	// error paths, because a new client is built for each request.
		        	client.getConnectionManager().shutdown();
		        }


			}
		}, "ServerAccess Thread");

		t.start();
	}

	/**
	 * As with fetchArrayAsync, a null value passed to futureCallbackSuccess means the fetch
	 * failed.
	 */
	public static void fetchStringAsync(final String surl,
			final int requestCode, final IFutureCallback<String> callback) {

		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String value = fetchString(surl);

					callback.futureCallbackSuccess(requestCode, value);
				} catch (Exception e) {
					Log.e(TAG, "fetchStringAsync", e);
					callback.futureCallbackError(requestCode, ERR_SETTING, e);
				}
			}
		}, "ServerAccess Thread");
		t.start();
	}

	/**
	 * Uses form encoding, so spaces become "+": "a b&c" becomes "a+b%26c". A null input returns
	 * null instead of throwing.
	 */
	public static String encodeURIComponent(String str) {
		try {
			if (str == null)
				return null;
			else
				return URLEncoder.encode(str, "UTF-8");
		} catch (Exception e) {
			Log.e(TAG, "failed to encode sting" + e.getMessage());
			// An encoding failure is thrown unchecked rather than returned as null, so callers can
			// keep treating null as "no input".
			throw new RuntimeException(e);
		}
	}

	/**
	 * Only reports whether the active network is connected or connecting. It sends nothing to any
	 * host, so true does not mean the service will answer.
	 */
	public static boolean isServerReachable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni != null && ni.isConnectedOrConnecting()) {
				return true;
			}
		}
		return false;
	}

	// Resolves the host and packs its address into an int, first byte lowest; -1 if unresolved
	public static int lookupHost(String hostname) { 
		InetAddress inetAddress; 
		try { 
			inetAddress = InetAddress.getByName(hostname); 
		} 
		catch (UnknownHostException e) { 
			return -1; 
		} 
		byte[] addrBytes; 
		int addr; 
		addrBytes = inetAddress.getAddress(); 
		addr = ((addrBytes[3] & 0xff) << 24) 
				| ((addrBytes[2] & 0xff) << 16) 
				| ((addrBytes[1] & 0xff) << 8) 
				|  (addrBytes[0] & 0xff); 
		return addr; 
	} 

	/**
	 * Both timeouts are 20 seconds. The caller owns the returned stream and must close it.
	 */
	public static InputStream getInputStream(URL url) throws IOException{
		URLConnection urlConn = url.openConnection();
		urlConn.setConnectTimeout(20000);
		urlConn.setReadTimeout(20000);
		return urlConn.getInputStream();
	}

	/**
	 * SUCCESS_CODE, ERR_SETTING and any code without a case fall to "Other error". Some codes map
	 * to the generic "Internal error (n)" messages, which carry the numeric code.
	 */
	public static String GetErrorText(int error) {
		String s;

		switch (error) {
		case ERR_INCORRECT_NUMBER:
			s = "Incorrect phone number: the number should be a real phone number in international format";
			break;
		case ERR_SIP:
			s = "Internal error (5)";
			break;
		case ERR_UDID:
			s = "You already have an account for this device: login as an existing user - your username and password were just sent to your email";
			break;
		case ERR_CREDIT:
			s = "Credit error";
			break;
		case ERR_USER_DOESNT_EXIST:
			s = "The user doesn't exist";
			break;
		case ERR_USER_ALREADY_EXISTS:
			s = "This user already exists: login as an existing user";
			break;
		case ERR_BILLING:
			s = "Billing error";
			break;
		case ERR_UPDATE_EMAIL:
			s = "Internal error (7)";
			break;
		case ERR_PWD:
			s = "Wrong password: the password was resent to your email";
			break;
		case ERR_DB_ADD:
			s = "Internal error (4)";
			break;
		default:
			s = "Other error";
			break;
		}
		return s;
	}

}
