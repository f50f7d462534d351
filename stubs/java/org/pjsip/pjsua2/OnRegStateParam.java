/* Stand-in for the pjsip pjsua2 Java binding (native SIP stack and sound device), written from the calls com.lanbedex.sip.Sip makes; no native code. */
package org.pjsip.pjsua2;

public class OnRegStateParam {
	private final pjsip_status_code code;

	OnRegStateParam(pjsip_status_code code) {
		this.code = code;
	}

	public pjsip_status_code getCode() {
		return code;
	}
}
