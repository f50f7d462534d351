/* Stand-in for the pjsip pjsua2 Java binding (native SIP stack and sound device), written from the calls com.lanbedex.sip.Sip makes; no native code. */
package org.pjsip.pjsua2;

public class CallSetting {
	long audioCount = 1;
	long videoCount;

	public void setAudioCount(long audioCount) {
		this.audioCount = audioCount;
	}

	public void setVideoCount(long videoCount) {
		this.videoCount = videoCount;
	}
}
