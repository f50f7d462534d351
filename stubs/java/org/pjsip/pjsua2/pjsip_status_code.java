/* Stand-in for the pjsip pjsua2 Java binding (native SIP stack and sound device), written from the calls com.lanbedex.sip.Sip makes; no native code. */
package org.pjsip.pjsua2;

/** SIP status codes, with their real numeric values. */
public enum pjsip_status_code {
	PJSIP_SC_OK(200),
	PJSIP_SC_BAD_REQUEST(400),
	PJSIP_SC_UNAUTHORIZED(401),
	PJSIP_SC_FORBIDDEN(403),
	PJSIP_SC_NOT_FOUND(404),
	PJSIP_SC_SERVICE_UNAVAILABLE(503),
	PJSIP_SC_DECLINE(603);

	private final int value;

	pjsip_status_code(int value) {
		this.value = value;
	}

	public final int swigValue() {
		return value;
	}
}
