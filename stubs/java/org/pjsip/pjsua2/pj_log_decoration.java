/* Stand-in for the pjsip pjsua2 Java binding (native SIP stack and sound device), written from the calls com.lanbedex.sip.Sip makes; no native code. */
package org.pjsip.pjsua2;

/** Log decoration flags, with pjlib's bit values. */
public enum pj_log_decoration {
	PJ_LOG_HAS_NEWLINE(128),
	PJ_LOG_HAS_CR(256);

	private final int value;

	pj_log_decoration(int value) {
		this.value = value;
	}

	public final int swigValue() {
		return value;
	}
}
