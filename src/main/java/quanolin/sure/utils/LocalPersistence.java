/*
 * Persists objects with Java serialization: dated backups of form data, copies of template files
 * under the backup directory, and named objects in the app's private files directory. Form backups
 * get a file name built from user, form id and creation time. Template backups are copied only
 * when the source differs from the most recent .tmt backup. Failures are logged through FileLogger
 * instead of thrown, and most methods report them as false or null.
 */
package quanolin.sure.utils;

import android.annotation.SuppressLint;
import android.content.Context;

import quanolin.sure.app.Sure;
import quanolin.sure.data.SureFormData;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class LocalPersistence {

	/**
	 * Scratch slot for the template backup scan; cleared before and after each use because it is
	 * static and shared.
	 */
	private static File templateFile;

	@SuppressLint("DefaultLocale")
	public static boolean saveFormBackup(SureFormData fd) {
		// Suffix is "_<user>_<form number padded to 4 digits>_<creation time yyyyMMddHHmmss>.bin".
		// For example, form 7 created 2024-05-01 10:20:30 gives "_<user>_0007_20240501102030.bin".
		String fileName = String.format("_%s_%04d_%s.bin", Sure.getAppSettings().getCurrentUser(), fd.getUniqId(),
				Sure.formatCompactTimestampMillis(fd.getDateTimeCreated()));
		// The suffix is built first so the sanitized template name is cut with 200 minus the
		// suffix length as its limit, leaving the suffix whole.
		fileName = Sure.getBackupDir(fd.getTemplateName())
				+ Sure.truncateString(Sure.sanitizeFileName(fd.getTemplateName()), 200 - fileName.length()) + fileName;
		FileLogger.logInfoToFile("LocalPersistence", "Creating form backup: '" + fileName + "'");
		CrashHandler.clearCustomTag();
		ObjectOutputStream output = null;

		try {
			FileOutputStream mFileOutputStream = new FileOutputStream(fileName);
			output = new ObjectOutputStream(mFileOutputStream);
			output.writeObject(fd);
		} catch (IOException e) {
			FileLogger.logErrorWithError("LocalPersistence", "On writing backup '" + fileName + "'", e);
			return false;
		} finally {
			// A failed close also returns false, overriding the success path.
			try {
				if (output != null) {
					output.close();
				}
			} catch (IOException e) {
				FileLogger.logErrorWithError("LocalPersistence", "On writing close '" + fileName + "'", e);
				return false;
			}
		}

		return true;
	}

	@SuppressLint("DefaultLocale")
	public static boolean saveTemplateBackup(File src, String templFileName) {
		templateFile = null;
		// find last backup
		FileFilter fileFilter = new FileFilter() {

			@Override
			public boolean accept(File file) {
				if (!file.isDirectory() && file.getName().toLowerCase().endsWith(".tmt")) {
					if (templateFile == null || templateFile.getName().compareTo(file.getName()) < 0) {
						templateFile = file;
					}
				}
				return false;
			}
		};
		// If the directory does not exist, no file is visited, templateFile stays null and a copy
		// is made.
		new File(Sure.getBackupDir(templFileName)).listFiles(fileFilter);
		// Compare
		File lastBackup = templateFile;
		templateFile = null;
		if (lastBackup != null) {
			try {
				if (FileHelper.filesEqual(src, lastBackup)) {
					return true;
				}
			} catch (Exception e) {
				// do nothing
			}
		}
		// Copy
		File dest = new File(Sure.getBackupDir(templFileName) + "Template_" + Sure.formatNow() + ".tmt");
		FileLogger.logInfoToFile("LocalPersistence", "Creating template backup: '" + dest.getAbsolutePath() + "'");
		CrashHandler.clearCustomTag();
		try {
			FileHelper.copyFile(src, dest);
		} catch (Exception e) {
			FileLogger.logErrorWithError("LocalPersistence", "On backing up template '" + templFileName + "'", e);
		}
		// Returns true whether the backup was skipped, made, or failed to copy.
		return true;
	}

	public static boolean deleteStoredFile(String fileName) {
		return Sure.getAppInstance().deleteFile(fileName);
	}

	public static boolean storedFileExists(String fileName) {
		return Sure.getAppInstance().getFileStreamPath(fileName).exists();
	}

	public static Object readStoredObject(String fileName) {
		Object res = null;
		ObjectInputStream input = null;
		FileInputStream inStream = null;

		try {
			/* Check that the file exists */
			File f = new File(Sure.getAppInstance().getFilesDir(), fileName);
			if (!f.exists()) {
				FileLogger.logInfo("LocalPersistence", "'" + fileName + "' is absent");
				return null;
			}

			/* Load the stuff */
			inStream = Sure.getAppInstance().openFileInput(fileName);
			input = new ObjectInputStream(inStream);
			// Any read failure leaves res null, so callers see the same result for an absent file
			// and an unreadable one.
			res = input.readObject();

		} catch (FileNotFoundException e) {
			FileLogger.logErrorWithError("LocalPersistence", "On reading1 '" + fileName + "'", e);
		} catch (IOException e) {
			FileLogger.logErrorWithError("LocalPersistence", "On reading2 '" + fileName + "'", e);
		} catch (ClassNotFoundException e) {
			FileLogger.logErrorWithError("LocalPersistence", "On reading3 '" + fileName + "'", e);
		} finally {
			// Closing the object stream also closes inStream; inStream is closed directly only
			// when the ObjectInputStream constructor failed.
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					FileLogger.logErrorWithError("LocalPersistence", "On reading close '" + fileName + "'", e);
				}
			} else if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
					FileLogger.logErrorWithError("LocalPersistence", "On reading close '" + fileName + "'", e);
				}
			}
		}
		return res;
	}

	public static boolean writeStoredObject(Object obj, String fileName) {
		ObjectOutputStream output = null;

		try {
			// MODE_PRIVATE replaces any existing file of the same name.
			FileOutputStream of = Sure.getAppInstance().openFileOutput(fileName, Context.MODE_PRIVATE);
			output = new ObjectOutputStream(of);
			output.writeObject(obj);
			// Syncs the descriptor so the bytes written so far reach storage before returning; the
			// stream itself is closed afterwards in finally.
			of.getFD().sync();
		} catch (IOException e) {
			FileLogger.logErrorWithError("LocalPersistence", "On writing '" + fileName + "'", e);
			return false;
		} finally {
			try {
				if (output != null) {
					output.close();
				}
			} catch (IOException e) {
				FileLogger.logErrorWithError("LocalPersistence", "On writing close '" + fileName + "'", e);
				return false;
			}
		}

		return true;
	}

}
