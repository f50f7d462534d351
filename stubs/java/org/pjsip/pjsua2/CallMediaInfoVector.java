/* Stand-in for the pjsip pjsua2 Java binding (native SIP stack and sound device), written from the calls com.lanbedex.sip.Sip makes; no native code. */
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.List;

public class CallMediaInfoVector {
	private final List<CallMediaInfo> items = new ArrayList<>();

	void add(CallMediaInfo item) {
		items.add(item);
	}

	public int size() {
		return items.size();
	}

	public CallMediaInfo get(int i) {
		return items.get(i);
	}
}
