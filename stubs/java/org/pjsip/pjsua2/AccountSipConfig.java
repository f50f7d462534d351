/* Stand-in for the pjsip pjsua2 Java binding (native SIP stack and sound device), written from the calls com.lanbedex.sip.Sip makes; no native code. */
package org.pjsip.pjsua2;

public class AccountSipConfig {
	private final AuthCredInfoVector authCreds = new AuthCredInfoVector();
	private final StringVector proxies = new StringVector();

	public AuthCredInfoVector getAuthCreds() {
		return authCreds;
	}

	public StringVector getProxies() {
		return proxies;
	}
}
