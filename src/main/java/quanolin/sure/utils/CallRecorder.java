/*
 * Records call audio to a mono 3GP/AMR-NB file with MediaRecorder, through one lazily created
 * instance whose recording flag guards start and stop. Starting tries the static audio sources in
 * order and keeps the first one that both prepares and starts; each failed source is logged and
 * its recorder released. checkMicrophone runs the same probe against a test file and deletes it
 * afterwards. stopRecording passes the finished file to AudioRecorder.saveAudio, unless deletion
 * was asked for or stopping failed.
 */
package quanolin.sure.utils;

import android.media.MediaRecorder;

import quanolin.sure.app.Sure;
import quanolin.sure.data.SureFormData;

import java.io.File;
import java.io.IOException;

public class CallRecorder {
	/**
	 * Sources are tried in array order; with this single entry the probe loops run once.
	 */
	private static int audioSources[] = { MediaRecorder.AudioSource.CAMCORDER };
	private static CallRecorder instance;

	private MediaRecorder recorder;
	private String outputPath;
	private boolean recording;

	private CallRecorder() {
	}

	public static boolean checkMicrophone() {
		MediaRecorder recorder = null;
		String outputPath = Sure.getAudioDir() + String.format("%s", "test.3gp");
		final File file = new File(outputPath);
		// Any earlier test file is removed first, and the file is deleted again on every return
		// path.
		file.delete();

		for (int i = 0; i < audioSources.length; i++) {
			recorder = new MediaRecorder();
			try {
				recorder.setAudioSource(audioSources[i]);
				recorder.setAudioChannels(1);
				recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				recorder.setOutputFile(outputPath);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			} catch (RuntimeException e) {
				recorder.release();
				throw e;
			}
			String msg = "checkMicrophone: prepare() failed";
			Exception error = null;
			try {
				recorder.prepare();
				try {
					recorder.start();
					// Leaving the loop here keeps recorder non-null, which is what marks success
					// below.
					break;
				} catch (Exception e) {
					error = e;
					msg = "checkMicrophone: Error starting call audio: '" + outputPath + "'";
				}
			} catch (IOException e) {
				error = e;
			}
			FileLogger.logErrorWithError("CallRecorder", msg, error);
			recorder.release();
			recorder = null;
		}
		// Null means every source failed, since each failure nulls the recorder.
		if (recorder == null) {
			file.delete();
			return false;
		}
		try {
			recorder.stop();
		} catch (Exception e) {
			FileLogger.logErrorWithError("CallRecorder", "checkMicrophone: Error stopping audio: '" + outputPath + "'", e);
		}
		recorder.release();
		file.delete();
		return true;
	}


	/**
	 * Creates the instance on the first call and returns that same one afterwards.
	 */
	public static CallRecorder getInstance() {
		if (instance == null) instance = new CallRecorder();
		return instance;
	}


	public boolean startRecording(int questionId, String callee) {
		// A second start while recording is refused rather than replacing the active recorder.
		if (recording) return false;
		// For user u1, question 7 and callee x this gives Call_u1_0007_x_<now>.3gp; %04d zero-pads
		// the id.
		outputPath = Sure.getAudioDir() + String.format("Call_%s_%04d_%s_%s.3gp", Sure.getAppSettings().getCurrentUser(), questionId, callee, Sure.formatNow());
		FileLogger.logInfoToFile("CallRecorder", "Starting recording call audio: '" + outputPath + "'");
		int i;
		for (i = 0; i < audioSources.length; i++) {
			recorder = new MediaRecorder();
			try {
				recorder.setAudioSource(audioSources[i]);
				recorder.setAudioChannels(1);
				recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				recorder.setOutputFile(outputPath);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			} catch (RuntimeException e) {
				recorder.release();
				throw e;
			}
			String msg = "prepare() failed";
			Exception error = null;
			try {
				recorder.prepare();
				try {
					recorder.start();
					break;
				} catch (Exception e) {
					error = e;
					msg = "Error starting call audio: '" + outputPath + "'";
				}
			} catch (IOException e) {
				error = e;
			}
			FileLogger.logErrorWithError("CallRecorder", msg, error);
			recorder.release();
			recorder = null;
		}
		if (recorder == null) {
			new File(outputPath).delete();
			outputPath = null;
			return false;
		}
		recording = true;
		// After the break, i still indexes the source that started.
		FileLogger.logInfo("CallRecorder", "Recording call audio started: "+audioSources[i]);
		return true;
	}

	public SureFormData.MediaFile stopRecording(boolean delete) {
		if (recording) {
			FileLogger.logInfoToFile("CallRecorder", "Stopping recording call audio: '" + outputPath + "'");
			try {
				recorder.stop();
			} catch (RuntimeException e) {
				FileLogger.logErrorWithError("CallRecorder", "Error stopping call audio: '" + outputPath + "'", e);
				// A failed stop discards the file and nulls outputPath, so null is returned below.
				new File(outputPath).delete();
				outputPath = null;
			}
			// Released and reset whatever the stop result, so a new recording can start.
			recorder.release();
			recorder = null;
			recording = false;
			if (outputPath == null) return null;
			if (outputPath != null && delete) {
				new File(outputPath).delete();
				return null;
			} else {
				return AudioRecorder.saveAudio(outputPath);
			}
		}
		return null;
	}
}
