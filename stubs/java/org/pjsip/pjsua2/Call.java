/* Stand-in for the pjsip pjsua2 Java binding (native SIP stack and sound device), written from the calls com.lanbedex.sip.Sip makes; no native code. */
package org.pjsip.pjsua2;

/**
 * An outgoing call. makeCall needs the newest endpoint started and the account registered on it;
 * the far end answers at once. On the endpoint's callback thread the call then reports, in order:
 * onCallState (EARLY), onStreamCreated, onCallMediaState (one active audio media), onCallState
 * (CONFIRMED). hangup reports onStreamDestroyed and onCallState (DISCONNECTED). A deleted call
 * reports nothing more.
 */
public class Call {
	private static final String DESTINATION = "sip:[0-9]+@[^@\\s;:]+(:[0-9]+)?(;\\S*)?";

	private final Account account;
	private int id;
	private Endpoint endpoint;
	private pjsip_inv_state state = pjsip_inv_state.PJSIP_INV_STATE_NULL;
	private AudioMedia audio;
	private boolean ending;
	private boolean deleted;
	private final StringBuilder dtmfSent = new StringBuilder();

	/** call_id -1 (PJSUA_INVALID_ID) makes a Call object for a new outgoing call. */
	public Call(Account acc, int call_id) {
		account = acc;
		id = call_id;
	}

	public void makeCall(String dst_uri, CallOpParam prm) throws Exception {
		Endpoint ep = Endpoint.current();
		synchronized (this) {
			if (deleted || endpoint != null || id != -1)
				throw new Exception("makeCall: this Call object cannot make a new call");
		}
		if (ep == null || !ep.isStarted())
			throw new Exception("makeCall: library is not started");
		if (account == null || !account.isRegisteredOn(ep))
			throw new Exception("makeCall: account is not registered");
		if (dst_uri == null || !dst_uri.matches(DESTINATION))
			throw new Exception("makeCall: invalid destination URI " + dst_uri);
		final boolean withAudio = prm.getOpt().audioCount > 0;
		int callId = ep.addCall(this);
		synchronized (this) {
			id = callId;
			endpoint = ep;
		}
		ep.post(() -> {
			if (!setState(pjsip_inv_state.PJSIP_INV_STATE_EARLY))
				return;
			onCallState(new OnCallStateParam());
			if (withAudio) {
				synchronized (this) {
					if (ending || deleted)
						return;
					audio = new AudioMedia();
				}
				onStreamCreated(new OnStreamCreatedParam());
				if (!isLive())
					return;
				onCallMediaState(new OnCallMediaStateParam());
			}
			if (!setState(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED))
				return;
			onCallState(new OnCallStateParam());
		});
	}

	public void hangup(CallOpParam prm) throws Exception {
		synchronized (this) {
			if (deleted || endpoint == null || ending)
				throw new Exception("hangup: no call in progress");
		}
		end();
	}

	/** Sends DTMF digits (0-9, * and #) on a confirmed call with active audio. */
	public void dialDtmf(String digits) throws Exception {
		synchronized (this) {
			if (deleted || audio == null || state != pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED)
				throw new Exception("dialDtmf: call has no active audio");
			if (digits == null || !digits.matches("[0-9*#]+"))
				throw new Exception("dialDtmf: invalid DTMF digits " + digits);
			dtmfSent.append(digits);
		}
	}

	/** Every DTMF digit sent on this call so far, in order. */
	public synchronized String getDtmfSent() {
		return dtmfSent.toString();
	}

	public synchronized CallInfo getInfo() throws Exception {
		if (deleted)
			throw new Exception("getInfo: call was deleted");
		CallMediaInfoVector media = new CallMediaInfoVector();
		if (audio != null)
			media.add(new CallMediaInfo(pjmedia_type.PJMEDIA_TYPE_AUDIO, pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE));
		return new CallInfo(state, stateText(state), media);
	}

	/** The call's audio media for index 0 while the call has it, else null. */
	public synchronized Media getMedia(int med_idx) {
		return med_idx == 0 ? audio : null;
	}

	/** Frees the Call object; a call still up is ended without further callbacks. */
	public void delete() {
		Endpoint ep;
		synchronized (this) {
			if (deleted)
				return;
			deleted = true;
			ep = endpoint;
			if (audio != null)
				audio.remove();
			audio = null;
		}
		if (ep != null)
			ep.removeCall(this);
	}

	public void onCallState(OnCallStateParam prm) {
	}

	public void onCallMediaState(OnCallMediaStateParam prm) {
	}

	public void onStreamCreated(OnStreamCreatedParam prm) {
	}

	public void onStreamDestroyed(OnStreamDestroyedParam prm) {
	}

	/** Ends the call: hangup, or the endpoint shutting down. */
	void end() {
		Endpoint ep;
		synchronized (this) {
			if (ending || deleted || endpoint == null)
				return;
			ending = true;
			ep = endpoint;
		}
		ep.post(() -> {
			boolean hadStream;
			synchronized (this) {
				if (deleted)
					return;
				hadStream = audio != null;
			}
			if (hadStream)
				onStreamDestroyed(new OnStreamDestroyedParam());
			synchronized (this) {
				if (deleted)
					return;
				if (audio != null)
					audio.remove();
				audio = null;
				state = pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED;
			}
			ep.removeCall(this);
			onCallState(new OnCallStateParam());
		});
	}

	private synchronized boolean isLive() {
		return !ending && !deleted;
	}

	/** Moves to a new state unless the call is being ended or was deleted. */
	private synchronized boolean setState(pjsip_inv_state next) {
		if (ending || deleted)
			return false;
		state = next;
		return true;
	}

	private static String stateText(pjsip_inv_state state) {
		switch (state) {
		case PJSIP_INV_STATE_EARLY:
			return "EARLY";
		case PJSIP_INV_STATE_CONFIRMED:
			return "CONFIRMED";
		case PJSIP_INV_STATE_DISCONNECTED:
			return "DISCONNCTD";
		default:
			return "NULL";
		}
	}
}
