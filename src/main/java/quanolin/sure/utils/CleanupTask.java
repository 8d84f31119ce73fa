package quanolin.sure.utils;

import quanolin.sure.app.Sure;

import java.io.File;
import java.util.ArrayList;

/**
 * Removes files that are no longer needed and only take space: old backups of the log, old form
 * and template backups, and compressed log copies left from uploads. Files younger than
 * MAX_AGE_DAYS are kept.
 */
public class CleanupTask {
	private static final int MAX_AGE_DAYS = 30;

	public static void cleanOldFiles() {
		long cutoff = System.currentTimeMillis() - MAX_AGE_DAYS * 24L * 60 * 60 * 1000;
		int count = 0;
		count += deleteOlderThan(new File(Sure.getBackupLogDir()), new String[] { ".log", ".gz" }, cutoff);
		count += deleteOlderThan(new File(Sure.getBackupDir("")), new String[] { ".bin", ".tmt" }, cutoff);
		count += deleteOlderThan(new File(Sure.getLogDir()), new String[] { ".gz" }, cutoff);
		count += deleteOlderThan(new File(Sure.getInternalLogDir()), new String[] { ".gz" }, cutoff);
		FileLogger.logInfoToFile("CleanupTask", "Deleted old files: " + count);
	}

	/**
	 * Deletes the files under folder (and its subfolders) that end with one of the suffixes and
	 * were last modified before cutoff.
	 */
	private static int deleteOlderThan(File folder, String[] suffixes, long cutoff) {
		ArrayList<String> recent = new ArrayList<>();
		collectRecent(folder, cutoff, recent);
		return FileCollector.deleteFiles(folder, "", suffixes, true, recent);
	}

	private static void collectRecent(File folder, long cutoff, ArrayList<String> recent) {
		File[] files = folder.listFiles();
		if (files == null)
			return;
		for (File file : files) {
			if (file.isDirectory())
				collectRecent(file, cutoff, recent);
			else if (file.lastModified() >= cutoff)
				recent.add(file.getAbsolutePath());
		}
	}
}
