/* Stand-in for the pjsip pjsua2 Java binding (native SIP stack and sound device), written from the calls com.lanbedex.sip.Sip makes; no native code. */
package org.pjsip.pjsua2;

/**
 * A SIP account. create() answers through onRegState, on the endpoint's callback thread: 200 when
 * the endpoint has a transport and the registrar URI, id URI and a credential (user name and
 * password) are all set; otherwise 503 (no transport), 400 (registrar), 404 (id URI) or 401 (no
 * credential), checked in that order.
 */
public class Account {
	private static final String SIP_URI = "(?i)sips?:([^@\\s]*@)?[^@\\s;:]+(:\\d+)?(;\\S*)?";

	private Endpoint endpoint;
	private boolean registered;

	public Account() {
	}

	public void create(AccountConfig cfg) throws Exception {
		Endpoint ep = Endpoint.current();
		if (ep == null || !ep.isInitialized())
			throw new Exception("Account.create: library is not initialized");
		synchronized (this) {
			if (endpoint != null)
				throw new Exception("Account.create: account already created");
			endpoint = ep;
		}
		final pjsip_status_code code = answer(ep, cfg);
		ep.post(() -> {
			synchronized (Account.this) {
				registered = code == pjsip_status_code.PJSIP_SC_OK;
			}
			onRegState(new OnRegStateParam(code));
		});
	}

	public void onRegState(OnRegStateParam prm) {
	}

	/** Removes the account from the library: it is no longer registered. */
	public synchronized void delete() {
		endpoint = null;
	}

	/** True once onRegState reported 200 and while the endpoint it registered on is running. */
	public synchronized boolean isRegistered() {
		return registered && endpoint != null && endpoint.isStarted();
	}

	synchronized boolean isRegisteredOn(Endpoint ep) {
		return isRegistered() && endpoint == ep;
	}

	private static pjsip_status_code answer(Endpoint ep, AccountConfig cfg) {
		if (!ep.hasTransport())
			return pjsip_status_code.PJSIP_SC_SERVICE_UNAVAILABLE;
		if (cfg.getRegConfig().registrarUri == null || !cfg.getRegConfig().registrarUri.matches(SIP_URI))
			return pjsip_status_code.PJSIP_SC_BAD_REQUEST;
		if (cfg.idUri == null || !cfg.idUri.matches(SIP_URI))
			return pjsip_status_code.PJSIP_SC_NOT_FOUND;
		for (AuthCredInfo cred : cfg.getSipConfig().getAuthCreds()) {
			if (cred.username != null && !cred.username.isEmpty() && cred.data != null && !cred.data.isEmpty())
				return pjsip_status_code.PJSIP_SC_OK;
		}
		return pjsip_status_code.PJSIP_SC_UNAUTHORIZED;
	}
}
