/* Stand-in for the pjsip pjsua2 native library: an empty libpjsua2.so so that Sip can System.loadLibrary("pjsua2"); the binding itself is plain Java in stubs/java. */ void pjsua2_standin(void) {}
