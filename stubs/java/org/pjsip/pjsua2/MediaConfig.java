/* Stand-in for the pjsip pjsua2 Java binding (native SIP stack and sound device), written from the calls com.lanbedex.sip.Sip makes; no native code. */
package org.pjsip.pjsua2;

/** Media settings; the stand-in keeps them but has no audio processing to apply them to. */
public class MediaConfig {
	boolean noVad;
	long channelCount = 1;
	long clockRate = 16000;
	int sndAutoCloseTime = 1;
	long ecTailLen = 200;
	long ecOptions;

	public void setNoVad(boolean noVad) {
		this.noVad = noVad;
	}

	public void setChannelCount(long channelCount) {
		this.channelCount = channelCount;
	}

	public void setClockRate(long clockRate) {
		this.clockRate = clockRate;
	}

	public void setSndAutoCloseTime(int sndAutoCloseTime) {
		this.sndAutoCloseTime = sndAutoCloseTime;
	}

	public void setEcTailLen(long ecTailLen) {
		this.ecTailLen = ecTailLen;
	}

	public void setEcOptions(long ecOptions) {
		this.ecOptions = ecOptions;
	}
}
