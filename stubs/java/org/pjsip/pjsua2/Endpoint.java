/* Stand-in for the pjsip pjsua2 Java binding (native SIP stack and sound device), written from the calls com.lanbedex.sip.Sip makes; no native code. */
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * The library. libCreate, libInit, transportCreate, libStart, libDestroy must come in that order
 * (a call out of order throws); delete() ends the object from any state. The newest Endpoint is
 * the one accounts and calls use. Callbacks to accounts and calls run, in order, on one thread of
 * the endpoint.
 */
public class Endpoint {
	private enum State { NEW, CREATED, INITIALIZED, STARTED, DESTROYED, DELETED }

	private static volatile Endpoint current;

	private final ExecutorService callbacks = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "pjsua2-standin");
		t.setDaemon(true);
		return t;
	});
	private final AudDevManager audDevManager = new AudDevManager(this);
	private final Map<String, Short> codecPriorities = new LinkedHashMap<>();
	private final List<Long> transportPorts = new ArrayList<>();
	private final List<Call> calls = new ArrayList<>();
	private State state = State.NEW;
	private long maxCalls;
	private int nextCallId;
	private LogWriter logWriter;
	private long logLevel;
	private long logDecor;

	public Endpoint() {
		for (String codec : new String[] { "PCMA/8000/1", "PCMU/8000/1", "G722/16000/1" })
			codecPriorities.put(codec, (short) 128);
		current = this;
	}

	public synchronized void libCreate() throws Exception {
		expect(State.NEW, "libCreate");
		state = State.CREATED;
	}

	public void libInit(EpConfig prmEpConfig) throws Exception {
		synchronized (this) {
			expect(State.CREATED, "libInit");
			LogConfig log = prmEpConfig.getLogConfig();
			logWriter = log.writer;
			logLevel = log.level;
			logDecor = log.decor;
			maxCalls = prmEpConfig.getUaConfig().maxCalls;
			state = State.INITIALIZED;
		}
		log(4, "libInit: library initialized");
	}

	public int transportCreate(pjsip_transport_type_e type, TransportConfig cfg) throws Exception {
		int id;
		synchronized (this) {
			expect(State.INITIALIZED, "transportCreate");
			if (type == null)
				throw new Exception("transportCreate: no transport type");
			if (cfg.port < 0 || cfg.port > 65535)
				throw new Exception("transportCreate: invalid port " + cfg.port);
			if (cfg.port != 0 && transportPorts.contains(cfg.port))
				throw new Exception("transportCreate: port " + cfg.port + " is already in use");
			transportPorts.add(cfg.port);
			id = transportPorts.size() - 1;
		}
		log(4, "transportCreate: " + type + " transport " + id + " on port " + cfg.port);
		return id;
	}

	public void libStart() throws Exception {
		synchronized (this) {
			expect(State.INITIALIZED, "libStart");
			state = State.STARTED;
		}
		log(4, "libStart: library started");
	}

	/** Ends the calls still up (each reports DISCONNECTED) and shuts the library down. */
	public void libDestroy() throws Exception {
		synchronized (this) {
			if (state == State.NEW || state == State.DESTROYED || state == State.DELETED)
				throw new Exception("libDestroy: out of order, library is " + state);
		}
		log(4, "libDestroy: shutting down");
		shutDown(State.DESTROYED);
	}

	/** Frees the endpoint; the library is shut down first if libDestroy was not called. */
	public void delete() {
		shutDown(State.DELETED);
		callbacks.shutdown();
		if (current == this)
			current = null;
	}

	public synchronized CodecInfoVector codecEnum() throws Exception {
		checkMedia("codecEnum");
		List<String> ids = new ArrayList<>(codecPriorities.keySet());
		ids.sort(Comparator.comparing((String id) -> codecPriorities.get(id)).reversed());
		CodecInfoVector v = new CodecInfoVector();
		for (String id : ids)
			v.add(new CodecInfo(id));
		return v;
	}

	public synchronized void codecSetPriority(String codec_id, short priority) throws Exception {
		checkMedia("codecSetPriority");
		if (!codecPriorities.containsKey(codec_id))
			throw new Exception("codecSetPriority: unknown codec " + codec_id);
		if (priority < 0 || priority > 255)
			throw new Exception("codecSetPriority: invalid priority " + priority);
		codecPriorities.put(codec_id, priority);
	}

	public AudDevManager audDevManager() {
		return audDevManager;
	}

	static Endpoint current() {
		return current;
	}

	synchronized boolean isInitialized() {
		return state == State.INITIALIZED || state == State.STARTED;
	}

	synchronized boolean isStarted() {
		return state == State.STARTED;
	}

	synchronized boolean hasTransport() {
		return !transportPorts.isEmpty();
	}

	synchronized void checkMedia(String what) throws Exception {
		if (!isInitialized())
			throw new Exception(what + ": library is " + state);
	}

	/** Takes a call slot (UaConfig maxCalls) and gives the call its id. */
	synchronized int addCall(Call call) throws Exception {
		if (state != State.STARTED)
			throw new Exception("makeCall: library is " + state);
		if (calls.size() >= maxCalls)
			throw new Exception("makeCall: too many calls (max " + maxCalls + ")");
		calls.add(call);
		return nextCallId++;
	}

	synchronized void removeCall(Call call) {
		calls.remove(call);
	}

	/** Runs a callback on the endpoint's callback thread, after the ones already queued. */
	void post(Runnable task) {
		try {
			callbacks.execute(() -> {
				try {
					task.run();
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			});
		} catch (RejectedExecutionException e) {
			// deleted: nothing more is reported
		}
	}

	private void shutDown(State to) {
		List<Call> up;
		synchronized (this) {
			if (state == State.DELETED)
				return;
			boolean wasUp = isInitialized();
			state = to;
			up = wasUp ? new ArrayList<>(calls) : new ArrayList<>();
		}
		for (Call call : up)
			call.end();
	}

	private void expect(State expected, String what) throws Exception {
		if (state != expected)
			throw new Exception(what + ": out of order, library is " + state);
	}

	/** Hands a log line to the LogWriter set in libInit when the configured level lets it through. */
	private void log(int level, String msg) {
		LogWriter writer;
		String text = msg;
		synchronized (this) {
			if (logWriter == null || level > logLevel)
				return;
			writer = logWriter;
			if ((logDecor & pj_log_decoration.PJ_LOG_HAS_CR.swigValue()) != 0)
				text += "\r";
			if ((logDecor & pj_log_decoration.PJ_LOG_HAS_NEWLINE.swigValue()) != 0)
				text += "\n";
		}
		writer.write(new LogEntry(text));
	}
}
