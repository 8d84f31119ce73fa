// Stand-in for org.linphone.core (the Linphone SDK), a library not served on Maven Central;
// only the members this app calls. No SIP stack is built in: the core keeps the account and
// calls as objects and reports their states to the listeners from iterate(), as the SDK does.
package org.linphone.core;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * One call. Recording writes the record file given in the CallParams: a WAV file (PCM, 8 kHz,
 * 16 bit, mono) as long as the recording was on; no audio is carried, so it holds silence.
 */
public class Call {

	public enum State {
		OutgoingInit, OutgoingProgress, OutgoingRinging, OutgoingEarlyMedia, Connected, Released, Error, End
	}

	private static final int SAMPLE_RATE = 8000;

	private final Core core;
	private final String remoteAddress;
	private final String recordFile;
	private volatile State state;
	private boolean ended;
	private long recordStart = -1;
	private long recordedMillis;

	Call(Core core, String remoteAddress, String recordFile) {
		this.core = core;
		this.remoteAddress = remoteAddress;
		this.recordFile = recordFile;
	}

	void setState(State state) {
		this.state = state;
	}

	synchronized void ended() {
		ended = true;
	}

	public synchronized void startRecording() {
		if (recordFile == null || recordStart >= 0 || ended) {
			return;
		}
		recordStart = System.currentTimeMillis();
	}

	public synchronized void stopRecording() {
		if (recordStart < 0) {
			return;
		}
		recordedMillis += System.currentTimeMillis() - recordStart;
		recordStart = -1;
		writeRecord();
	}

	public synchronized boolean isRecording() {
		return recordStart >= 0;
	}

	/** Hangs up: the listeners get End, then Released. */
	public void terminate() {
		synchronized (this) {
			if (ended) {
				return;
			}
			stopRecording();
			ended = true;
		}
		core.callStateChanged(this, State.End, "Call terminated");
		core.callStateChanged(this, State.Released, "Call released");
	}

	private void writeRecord() {
		int dataSize = (int) Math.min(Integer.MAX_VALUE - 36L, recordedMillis * SAMPLE_RATE / 1000 * 2);
		File file = new File(recordFile);
		File dir = file.getParentFile();
		if (dir != null) {
			dir.mkdirs();
		}
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
			out.writeBytes("RIFF");
			writeIntLE(out, 36 + dataSize);
			out.writeBytes("WAVE");
			out.writeBytes("fmt ");
			writeIntLE(out, 16);
			writeShortLE(out, 1); // PCM
			writeShortLE(out, 1); // mono
			writeIntLE(out, SAMPLE_RATE);
			writeIntLE(out, SAMPLE_RATE * 2); // byte rate
			writeShortLE(out, 2); // block align
			writeShortLE(out, 16); // bits per sample
			out.writeBytes("data");
			writeIntLE(out, dataSize);
			byte[] silence = new byte[8192];
			for (int left = dataSize; left > 0; left -= silence.length) {
				out.write(silence, 0, Math.min(left, silence.length));
			}
		} catch (IOException e) {
			// the SDK reports a failed recording only in its log
			System.err.println("Call " + remoteAddress + ": cannot write " + recordFile + ": " + e);
		}
	}

	private static void writeIntLE(OutputStream out, int v) throws IOException {
		out.write(v & 0xff);
		out.write((v >> 8) & 0xff);
		out.write((v >> 16) & 0xff);
		out.write((v >> 24) & 0xff);
	}

	private static void writeShortLE(OutputStream out, int v) throws IOException {
		out.write(v & 0xff);
		out.write((v >> 8) & 0xff);
	}
}
