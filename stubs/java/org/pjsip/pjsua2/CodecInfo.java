/* Stand-in for the pjsip pjsua2 Java binding (native SIP stack and sound device), written from the calls com.lanbedex.sip.Sip makes; no native code. */
package org.pjsip.pjsua2;

public class CodecInfo {
	private final String codecId;

	CodecInfo(String codecId) {
		this.codecId = codecId;
	}

	/** The codec id, e.g. "PCMA/8000/1", as codecSetPriority takes it. */
	@Override
	public String toString() {
		return codecId;
	}
}
