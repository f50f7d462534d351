/* Stand-in for the pjsip pjsua2 Java binding (native SIP stack and sound device), written from the calls com.lanbedex.sip.Sip makes; no native code. */
package org.pjsip.pjsua2;

public class AuthCredInfo {
	final String scheme;
	final String realm;
	final String username;
	final int dataType;
	final String data;

	public AuthCredInfo(String scheme, String realm, String user_name, int data_type, String data) {
		this.scheme = scheme;
		this.realm = realm;
		this.username = user_name;
		this.dataType = data_type;
		this.data = data;
	}
}
