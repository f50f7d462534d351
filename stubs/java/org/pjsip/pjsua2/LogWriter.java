/* Stand-in for the pjsip pjsua2 Java binding (native SIP stack and sound device), written from the calls com.lanbedex.sip.Sip makes; no native code. */
package org.pjsip.pjsua2;

/** Receives the library's log entries once it is set on LogConfig and the library is initialized. */
public abstract class LogWriter {
	public abstract void write(LogEntry entry);
}
