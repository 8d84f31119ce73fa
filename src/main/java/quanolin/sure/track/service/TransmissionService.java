package quanolin.sure.track.service;

import android.content.Context;

import org.xmlrpc.android.XMLRPCClient;

import quanolin.sure.app.Sure;
import quanolin.sure.utils.FileHelper;
import quanolin.sure.utils.FileLogger;
import quanolin.sure.utils.PreferencesManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Sends the GPS tracker records to the survey server. The records the tracker appended to
 * Sure.getTrackerFile() are moved into Sure.getTrackerDirectory() as one batch file, and every
 * batch file there is posted with the sync service's PostFile call (as the sync sends files) and
 * deleted once the server confirms its checksum. After a failure the next attempt waits
 * 1, 3, 5, 10, 20, then 30 minutes (PreferencesManager.getTrackerNextRequest).
 */
public class TransmissionService {
	private static final String TAG = "TransmissionService";
	private static boolean running;
	private static long nextAttemptTime;

	public static void startTransmission(Context context) {
		synchronized (TransmissionService.class) {
			if (running || System.currentTimeMillis() < nextAttemptTime)
				return;
			running = true;
		}
		new Thread(TAG) {
			@Override
			public void run() {
				PreferencesManager settings = Sure.getAppSettings();
				boolean ok = false;
				try {
					ok = transmit(settings);
				} catch (Exception ex) {
					FileLogger.logErrorWithError(TAG, "Tracker transmission failed", ex);
				}
				synchronized (TransmissionService.class) {
					if (ok) {
						settings.clearTrackerNextRequest();
						nextAttemptTime = 0;
					}
					else {
						nextAttemptTime = System.currentTimeMillis() + settings.getTrackerNextRequest() * 60 * 1000L;
					}
					running = false;
				}
			}
		}.start();
	}

	/**
	 * Moves the records collected so far into a batch file of the tracker directory.
	 */
	static void collectRecords(String prefix) {
		File trackerFile = Sure.getTrackerFile();
		synchronized (trackerFile) {
			if (!trackerFile.exists() || trackerFile.length() == 0)
				return;
			File batch = new File(Sure.getTrackerDirectory(),
					prefix + "_" + Sure.getAppSettings().getCurrentUser() + "_" + Sure.formatNow() + ".dat");
			if (!trackerFile.renameTo(batch))
				FileLogger.logErrorToFile(TAG, "Cannot move tracker records to " + batch.getName());
		}
	}

	static byte[] readFile(File file) throws IOException {
		byte[] bytes = new byte[(int) file.length()];
		FileInputStream in = new FileInputStream(file);
		try {
			int pos = 0;
			int read;
			while (pos < bytes.length && (read = in.read(bytes, pos, bytes.length - pos)) != -1)
				pos += read;
			return bytes;
		} finally {
			in.close();
		}
	}

	private static boolean transmit(PreferencesManager settings) throws Exception {
		collectRecords("tracker");
		File[] batches = Sure.getTrackerDirectory().listFiles();
		if (batches == null || batches.length == 0)
			return true;
		String login = settings.getCurrentUser();
		XMLRPCClient client = new XMLRPCClient(settings.getSyncServiceUrl(), login, Sure.getAppUserId());
		for (File batch : batches) {
			if (!batch.isFile() || !batch.getName().startsWith("tracker_"))
				continue;
			byte[] bytes = readFile(batch);
			String checksum = FileHelper.md5Hex(bytes, bytes.length);
			Object reply = client.call("PostFile", login, batch.getName(), checksum, bytes,
					(int) (batch.lastModified() / 1000));
			if (!checksum.equals(reply)) {
				FileLogger.logErrorToFile(TAG, "Checksum mismatch for " + batch.getName());
				return false;
			}
			FileLogger.logInfoToFile(TAG, "Sent: '" + batch.getName() + "', len: " + bytes.length);
			batch.delete();
		}
		return true;
	}
}
