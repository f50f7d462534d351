/* Stand-in for the pjsip pjsua2 Java binding (native SIP stack and sound device), written from the calls com.lanbedex.sip.Sip makes; no native code. */
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.List;

public class StringVector {
	final List<String> items = new ArrayList<>();

	public void clear() {
		items.clear();
	}

	public void add(String item) {
		items.add(item);
	}
}
