/* Stand-in for the pjsip pjsua2 Java binding (native SIP stack and sound device), written from the calls com.lanbedex.sip.Sip makes; no native code. */
package org.pjsip.pjsua2;

/** A snapshot of a call, as Call.getInfo() gives it. */
public class CallInfo {
	private final pjsip_inv_state state;
	private final String stateText;
	private final CallMediaInfoVector media;

	CallInfo(pjsip_inv_state state, String stateText, CallMediaInfoVector media) {
		this.state = state;
		this.stateText = stateText;
		this.media = media;
	}

	public pjsip_inv_state getState() {
		return state;
	}

	public String getStateText() {
		return stateText;
	}

	public CallMediaInfoVector getMedia() {
		return media;
	}
}
