// Stand-in for org.linphone.core (the Linphone SDK), a library not served on Maven Central;
// only the members this app calls. No SIP stack is built in: the core keeps the account and
// calls as objects and reports their states to the listeners from iterate(), as the SDK does.
package org.linphone.core;

/** Parameters of an outgoing call. */
public class CallParams {

	private String recordFile;

	CallParams() {
	}

	/** The WAV file the call is recorded to while recording is on. */
	public void setRecordFile(String path) {
		this.recordFile = path;
	}

	String getRecordFile() {
		return recordFile;
	}
}
