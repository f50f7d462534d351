/* Stand-in for the pjsip pjsua2 Java binding (native SIP stack and sound device), written from the calls com.lanbedex.sip.Sip makes; no native code. */
package org.pjsip.pjsua2;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * An audio port of the conference bridge. It keeps its rx/tx level adjustments and the ports it
 * transmits to; no audio flows.
 */
public class AudioMedia extends Media {
	/** Guards the connections of all ports, as the one conference bridge does. */
	private static final Object BRIDGE = new Object();

	private final Set<AudioMedia> sinks = new LinkedHashSet<>();
	private final Set<AudioMedia> sources = new LinkedHashSet<>();
	private boolean removed;
	private float rxLevel = 1;
	private float txLevel = 1;

	AudioMedia() {
	}

	public static AudioMedia typecastFromMedia(Media media) {
		return (AudioMedia) media;
	}

	public void startTransmit(AudioMedia sink) throws Exception {
		if (sink == null)
			throw new Exception("startTransmit: no sink");
		synchronized (BRIDGE) {
			if (removed || sink.removed)
				throw new Exception("startTransmit: port is no longer in the conference bridge");
			sinks.add(sink);
			sink.sources.add(this);
			sink.sourceAdded();
		}
	}

	public void adjustRxLevel(float level) throws Exception {
		if (level < 0)
			throw new Exception("adjustRxLevel: negative level " + level);
		synchronized (BRIDGE) {
			rxLevel = level;
		}
	}

	public void adjustTxLevel(float level) throws Exception {
		if (level < 0)
			throw new Exception("adjustTxLevel: negative level " + level);
		synchronized (BRIDGE) {
			txLevel = level;
		}
	}

	/** The last level given to adjustRxLevel (1 by default). */
	public float getAdjustRxLevel() {
		synchronized (BRIDGE) {
			return rxLevel;
		}
	}

	/** The last level given to adjustTxLevel (1 by default). */
	public float getAdjustTxLevel() {
		synchronized (BRIDGE) {
			return txLevel;
		}
	}

	public boolean isTransmittingTo(AudioMedia sink) {
		synchronized (BRIDGE) {
			return sinks.contains(sink);
		}
	}

	/** Called under the bridge lock when a port starts transmitting to this one. */
	void sourceAdded() {
	}

	/** Takes the port out of the bridge, dropping every connection to or from it. */
	void remove() {
		synchronized (BRIDGE) {
			for (AudioMedia sink : sinks)
				sink.sources.remove(this);
			for (AudioMedia source : sources)
				source.sinks.remove(this);
			sinks.clear();
			sources.clear();
			removed = true;
		}
	}
}
