package quanolin.sure.track.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.xmlrpc.android.XMLRPCClient;

import quanolin.sure.app.Sure;
import quanolin.sure.utils.FileHelper;
import quanolin.sure.utils.FileLogger;
import quanolin.sure.utils.NetworkChecker;
import quanolin.sure.utils.PreferencesManager;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Sends the GPS tracker records to the survey server. The records appended to Sure.getTrackerFile()
 * (locations and form events, FormExporter.writeTrackerEntry) are moved into
 * Sure.getTrackerDirectory() as one batch file, and every batch file there is posted with the
 * sync service's PostFile call (as TemplatesImportTask sends a file) and deleted once the server
 * answers with its checksum. After a failure the next attempt is made 1, 3, 5, 10, 20, then every
 * 30 minutes (PreferencesManager.getTrackerNextRequest) while the network allows it.
 *
 * A plain class, not an Android Service: ConnectivityReceiver and LocationService call the static
 * startTransmission, which sends on a thread of its own.
 */
public class TransmissionService {
	private static final String TAG = "TransmissionService";
	private static final Sender SENDER = new Sender(TAG, "Tracker transmission failed") {
		@Override
		boolean transmit(PreferencesManager settings) throws Exception {
			return TransmissionService.transmit(settings);
		}

		@Override
		void finished(Context context, PreferencesManager settings, boolean ok) {
			if (ok)
				settings.clearTrackerNextRequest();
			else
				retryLater(context, settings.getTrackerNextRequest(), false);
		}
	};

	public static void startTransmission(final Context context) {
		SENDER.start(context);
	}

	/** One kind of tracker transmission (this one, 7Loc's): it sends on a thread of its own, one run at a time. */
	abstract static class Sender {
		private final String tag;
		private final String failure;
		private boolean running;

		Sender(String tag, String failure) {
			this.tag = tag;
			this.failure = failure;
		}

		/** Sends the waiting batches; true when all went. */
		abstract boolean transmit(PreferencesManager settings) throws Exception;

		/** After a run, with its outcome: clears or schedules the next attempt. */
		abstract void finished(Context context, PreferencesManager settings, boolean ok);

		void start(final Context context) {
			synchronized (this) {
				if (running)
					return;
				running = true;
			}
			new Thread(tag) {
				@Override
				public void run() {
					PreferencesManager settings = Sure.getAppSettings();
					boolean ok = false;
					try {
						ok = transmit(settings);
					} catch (Exception ex) {
						FileLogger.logErrorWithError(tag, failure, ex);
					}
					synchronized (Sender.this) {
						finished(context, settings, ok);
						running = false;
					}
				}
			}.start();
		}
	}

	/** Starts the transmission again after the given minutes, if the network then allows it. */
	static void retryLater(final Context context, int minutes, final boolean to7Loc) {
		FileLogger.logInfoToFile(TAG, "Next attempt in " + minutes + " min");
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!NetworkChecker.isAllowedNetwork(context))
					return;
				if (to7Loc)
					TransmissionService7Loc.startTransmission(context);
				else
					startTransmission(context);
			}
		}, minutes * 60 * 1000L);
	}

	/**
	 * Moves the records collected so far into a batch file "tracker_..." of the tracker directory,
	 * and copies them into a batch "7loc_..." for TransmissionService7Loc when sending to 7Loc is on.
	 */
	static void collectRecords() throws IOException {
		File trackerFile = Sure.getTrackerFile();
		synchronized (trackerFile) {
			if (!trackerFile.exists() || trackerFile.length() == 0)
				return;
			File dir = Sure.getTrackerDirectory();
			String name = "_" + Sure.getAppSettings().getCurrentUser() + "_" + Sure.formatNow();
			for (int n = 1; new File(dir, "tracker" + name + ".dat").exists() || new File(dir, "7loc" + name + ".dat").exists(); n++)
				name = "_" + Sure.getAppSettings().getCurrentUser() + "_" + Sure.formatNow() + "_" + n;
			if (Sure.getAppSettings().isSend7loc()) {
				FileOutputStream out = new FileOutputStream(new File(dir, "7loc" + name + ".dat"));
				try {
					out.write(readFile(trackerFile));
				} finally {
					out.close();
				}
			}
			File batch = new File(dir, "tracker" + name + ".dat");
			if (!trackerFile.renameTo(batch))
				FileLogger.logErrorToFile(TAG, "Cannot move tracker records to " + batch.getName());
		}
	}

	/** The batch files of the tracker directory whose names start with the prefix, oldest first. */
	static File[] listBatches(final String prefix) {
		File[] batches = Sure.getTrackerDirectory().listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.isFile() && file.getName().startsWith(prefix);
			}
		});
		if (batches == null)
			return new File[0];
		Arrays.sort(batches);
		return batches;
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
		collectRecords();
		File[] batches = listBatches("tracker_");
		if (batches.length == 0)
			return true;
		String login = settings.getCurrentUser();
		XMLRPCClient client = new XMLRPCClient(settings.getSyncServiceUrl(), login, Sure.getAppUserId());
		for (File batch : batches) {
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
