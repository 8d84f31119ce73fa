package quanolin.sure.utils;

import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;

import quanolin.sure.app.Sure;
import quanolin.sure.data.AudioInterval;
import quanolin.sure.data.SureFormData;

import java.io.File;
import java.io.IOException;

/**
 * Records the interview through the microphone while the current question lies inside one of the
 * template's audio intervals (CallRecorder records phone calls). Process-wide singleton; the files
 * go to media/audio/ as Audio_<user>_<formId:%04d>_<start>-<end>_<yyyyMMddHHmmss>.3gp.
 * Also holds the media helpers shared with CallRecorder, SipManager and the photo/video capture.
 */
public class AudioRecorder {
	private static final String TAG = "AudioRecorder";

	/**
	 * Media type of an audio file in the form's media list (1 = photo, 3 = image, 4 = video).
	 */
	public static final int MEDIA_TYPE_AUDIO = 2;

	private static AudioRecorder instance;
	/**
	 * Last failure to start, stop or save a recording; null after a success.
	 */
	private static String lastError;

	private MediaRecorder recorder;
	private String outputPath;
	private boolean recording;
	private AudioInterval interval;

	private AudioRecorder() {
	}

	public static AudioRecorder getInstance() {
		if (instance == null) instance = new AudioRecorder();
		return instance;
	}

	public static String getLastError() {
		return lastError;
	}

	private static MediaRecorder createRecorder(String path) {
		MediaRecorder recorder = new MediaRecorder();
		try {
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setAudioChannels(1);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			recorder.setOutputFile(path);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		} catch (RuntimeException e) {
			recorder.release();
			throw e;
		}
		return recorder;
	}

	/**
	 * Makes a short test recording to test_mic.3gp and deletes it in every outcome. Returns true
	 * if the microphone starts.
	 */
	public static boolean checkMicrophone() {
		String path = Sure.getAudioDir() + "test_mic.3gp";
		File file = new File(path);
		file.delete();
		MediaRecorder recorder = null;
		boolean ok = false;
		try {
			recorder = createRecorder(path);
			recorder.prepare();
			recorder.start();
			ok = true;
			recorder.stop();
		} catch (IOException | RuntimeException e) {
			if (!ok) {
				FileLogger.logErrorWithError(TAG, "checkMicrophone: microphone failed", e);
			} else {
				FileLogger.logErrorWithError(TAG, "checkMicrophone: error stopping audio", e);
			}
		}
		if (recorder != null) recorder.release();
		file.delete();
		return ok;
	}

	/**
	 * Starts recording the interval for the form. Returns false if already recording or if the
	 * microphone does not start; getLastError() then tells why.
	 */
	public boolean startRecording(int formUniqId, AudioInterval interval) {
		if (recording) return false;
		lastError = null;
		this.interval = interval;
		outputPath = Sure.getAudioDir() + String.format("Audio_%s_%04d_%d-%d_%s.3gp", Sure.getAppSettings().getCurrentUser(),
				formUniqId, interval.getStart(), interval.getEnd(), Sure.formatNow());
		FileLogger.logInfoToFile(TAG, "Starting recording audio: '" + outputPath + "'");
		try {
			recorder = createRecorder(outputPath);
			recorder.prepare();
			recorder.start();
		} catch (IOException | RuntimeException e) {
			lastError = "Error starting audio: '" + outputPath + "': " + e.getMessage();
			FileLogger.logErrorWithError(TAG, lastError, e);
			if (recorder != null) recorder.release();
			recorder = null;
			new File(outputPath).delete();
			outputPath = null;
			return false;
		}
		recording = true;
		return true;
	}

	/**
	 * Stops the running recording and returns it as a media file for the form, or null when
	 * nothing was recording or the file could not be finished (getLastError() then says why).
	 * isFinal marks the stop at the end of the form; the interval stays readable afterwards.
	 */
	public SureFormData.MediaFile stopRecording(boolean isFinal) {
		if (!recording) return null;
		FileLogger.logInfoToFile(TAG, "Stopping recording audio" + (isFinal ? " (final)" : "") + ": '" + outputPath + "'");
		lastError = null;
		String path = outputPath;
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			lastError = "Error stopping audio: '" + path + "': " + e.getMessage();
			FileLogger.logErrorWithError(TAG, lastError, e);
			new File(path).delete();
			path = null;
		}
		recorder.release();
		recorder = null;
		recording = false;
		outputPath = null;
		if (path == null) return null;
		return saveAudio(path);
	}

	public boolean isRecording() {
		return recording;
	}

	/**
	 * The interval of the running recording, or of the last one after it stopped.
	 */
	public AudioInterval getInterval() {
		return interval;
	}

	/**
	 * Builds the form's media entry (audio type, duration in seconds) for a finished recording.
	 * Returns null, with getLastError() set, when the file is missing or empty.
	 */
	public static SureFormData.MediaFile saveAudio(String path) {
		File file = new File(path);
		if (!file.exists() || file.length() == 0) {
			lastError = "Audio file missing or empty: '" + path + "'";
			FileLogger.logErrorToFile(TAG, lastError);
			return null;
		}
		lastError = null;
		int duration = getMediaDuration(file);
		FileLogger.logInfoToFile(TAG, "Audio saved: '" + path + "' (" + duration + " ms)");
		return new SureFormData.MediaFile(MEDIA_TYPE_AUDIO, path, 0, duration < 0 ? 0 : duration / 1000, -1);
	}

	/**
	 * Length of an audio or video file in milliseconds, or -1 when it cannot be read.
	 */
	public static int getMediaDuration(File file) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(file.getAbsolutePath());
			String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			return value == null ? -1 : Integer.parseInt(value);
		} catch (RuntimeException e) {
			FileLogger.logErrorWithError(TAG, "Cannot read duration of '" + file.getAbsolutePath() + "'", e);
			return -1;
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
				// nothing to release
			}
		}
	}

	/**
	 * Renames the file to <name><suffix>_<seconds><ext>, duration being in milliseconds, and
	 * returns the new path; the old path is returned when the rename fails.
	 */
	public static String renameWithSuffix(File file, String suffix, int duration) {
		String name = file.getName();
		int pos = name.lastIndexOf('.');
		String base = pos == -1 ? name : name.substring(0, pos);
		String ext = pos == -1 ? "" : name.substring(pos);
		File target = new File(file.getParentFile(), base + suffix + "_" + (duration / 1000) + ext);
		if (file.renameTo(target)) {
			return target.getAbsolutePath();
		}
		FileLogger.logErrorToFile(TAG, "Cannot rename '" + file.getAbsolutePath() + "' to '" + target.getName() + "'");
		return file.getAbsolutePath();
	}
}
