/* Stand-in for the pjsip pjsua2 Java binding (native SIP stack and sound device), written from the calls com.lanbedex.sip.Sip makes; no native code. */
package org.pjsip.pjsua2;

/** The sound device of an endpoint: its capture and playback ports. */
public class AudDevManager {
	private final Endpoint endpoint;
	private final AudioMedia capture = new AudioMedia();
	private final AudioMedia playback = new AudioMedia();

	AudDevManager(Endpoint endpoint) {
		this.endpoint = endpoint;
	}

	public AudioMedia getCaptureDevMedia() throws Exception {
		endpoint.checkMedia("getCaptureDevMedia");
		return capture;
	}

	public AudioMedia getPlaybackDevMedia() throws Exception {
		endpoint.checkMedia("getPlaybackDevMedia");
		return playback;
	}
}
