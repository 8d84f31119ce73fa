/*
 * Writes tagged log lines to an app log file and, for most level methods, also to Android logcat.
 * Every public logging method passes through recordToFile or recordToFileWithError. Those drop
 * entries below the shared static logLevel and build the line text. They then call
 * appendToLogFile, which opens the file, writes a device info header when the file is new, appends
 * the line, and falls back to a second file on failure. The level filter affects only the file;
 * the logcat calls run at every level.
 */
package quanolin.sure.utils;

import android.annotation.SuppressLint;
import android.os.Build;
import android.util.Log;

import quanolin.sure.app.Sure;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.Date;

public class FileLogger {

	/**
	 * Minimum level written to the file, compared against Android's ordering VERBOSE < DEBUG <
	 * INFO < WARN < ERROR. With the default INFO, logDebug still prints to logcat but adds nothing
	 * to the file.
	 */
	private static int logLevel = Log.INFO;
	public final static Charset utf8Charset = Charset.forName("UTF-8");
	/**
	 * UTF-8 byte order mark placed at the start of each newly created log file.
	 */
	private final static byte[] utf8Bom = { (byte) 0xef, (byte) 0xbb, (byte) 0xbf };

	/**
	 * Synchronized on the class so concurrent callers append whole lines one at a time. With
	 * backup false it targets sure.log in the log dir; with backup true it targets suresys.log in
	 * the internal log dir. That branch never recurses again, so a failing backup write ends with
	 * only the printed stack trace.
	 */
	private static synchronized void appendToLogFile(String text, boolean withTimestamp, boolean backup) {
		final long t = System.currentTimeMillis();
		final Date now = new Date(t);
		String fileName = backup ? Sure.getInternalLogDir() + "suresys.log" : Sure.getLogDir() + "sure.log";
		File mFile = new File(fileName);

		try {
			// Existence is checked before openLogWriter creates the file, so the device header
			// goes only at the top of a new file.
			boolean fileExisted = mFile.exists();
			PrintWriter mWriter = openLogWriter(mFile, true);
			if (!fileExisted) {
				writeDeviceInfo(mWriter);
			}
			if (withTimestamp)
				mWriter.write(Sure.formatDateTime(now) + " ");
			mWriter.println(text);
			mWriter.close();
			// fall back to the system log file when the main one could not be written
			if (mWriter.checkError() && !backup) {
				appendToLogFile(text, withTimestamp, true);
			}
		} catch (IOException e) {
			e.printStackTrace();
			if (!backup) {
				appendToLogFile(text, withTimestamp, true);
			}
		}
	}

	public static int logDebug(String tag, String msg) {
		recordToFile(Log.DEBUG, tag, msg);
		return Log.d(tag, msg);
	}

	public static void logDebugToFile(String tag, String msg) {
		recordToFile(Log.DEBUG, tag, msg);
	}

	public static void logDebugWithError(String tag, String msg, Throwable err) {
		recordToFileWithError(Log.DEBUG, tag, msg, err);
	}

	public static int logError(String tag, String msg) {
		recordToFile(Log.ERROR, tag, msg);
		return Log.e(tag, msg);
	}

	public static int logErrorWithError(String tag, String msg, Throwable err) {
		recordToFileWithError(Log.ERROR, tag, msg, err);
		return Log.e(tag, msg, err);
	}

	public static void logErrorToFile(String tag, String msg) {
		recordToFile(Log.ERROR, tag, msg);
	}

	public static void logErrorToFileWithError(String tag, String msg, Throwable err) {
		recordToFileWithError(Log.ERROR, tag, msg, err);
	}

	/**
	 * Maps a level to its one-letter file prefix; any other value yields an empty string, so the
	 * line then starts with the comma.
	 */
	private static String levelName(int lvl) {
		switch (lvl) {
		case Log.VERBOSE:
			return "V";
		case Log.DEBUG:
			return "D";
		case Log.INFO:
			return "I";
		case Log.WARN:
			return "W";
		case Log.ERROR:
			return "E";
		default:
			return "";
		}
	}

	public static int logInfo(String tag, String msg) {
		recordToFile(Log.INFO, tag, msg);
		return Log.i(tag, msg);
	}

	public static void logInfoToFile(String tag, String msg) {
		recordToFile(Log.INFO, tag, msg);
	}

	/**
	 * True when lvl passes the same threshold recordToFile applies, e.g. WARN (5) passes against
	 * the default INFO (4) while DEBUG (3) does not.
	 */
	public static boolean isLevelEnabled(int lvl) {
		return lvl >= logLevel;
	}

	/**
	 * Appends an empty line with no timestamp, bypassing the level filter.
	 */
	static public void writeSeparator() {
		appendToLogFile("", false, false);
	}

	private static void recordToFile(int lvl, String tag, String msg) {
		if (lvl < logLevel)
			return;
		// Produces lines like "E,MyTag; message", to which appendToLogFile prepends the timestamp
		// and a space.
		appendToLogFile(levelName(lvl) + "," + tag + "; " + msg, true, false);
	}

	private static void recordToFileWithError(int lvl, String tag, String msg, Throwable err) {
		if (lvl < logLevel)
			return;
		// The stack trace follows on new lines, so one entry can span several lines with only the
		// first one timestamped.
		appendToLogFile(levelName(lvl) + "," + tag + "; " + msg + "\n" + stackTraceText(err), true, false);
	}

	private static String stackTraceText(final Throwable e) {
		return "Exception: " + Log.getStackTraceString(e);
	}

	/**
	 * The BOM goes straight to the raw stream while the buffered writer is still empty, so it
	 * lands before any text. An existing file gets no BOM, even when append is false and the file
	 * is truncated.
	 */
	public static PrintWriter openLogWriter(File mFile, boolean append) throws IOException {
		boolean bomNeeded = !mFile.exists();
		FileOutputStream mFileOutputStream = new FileOutputStream(mFile, append);
		PrintWriter mWriter = new PrintWriter(new OutputStreamWriter(mFileOutputStream, utf8Charset));
		if (bomNeeded)
			mFileOutputStream.write(utf8Bom);
		return mWriter;
	}

	public static void setLogLevel(int log) {
		logLevel = log;
	}

	public static int logVerbose(String tag, String msg) {
		recordToFile(Log.VERBOSE, tag, msg);
		return Log.v(tag, msg);
	}

	public static void logVerboseToFile(String tag, String msg) {
		recordToFile(Log.VERBOSE, tag, msg);
	}

	public static int logWarn(String tag, String msg) {
		recordToFile(Log.WARN, tag, msg);
		return Log.w(tag, msg);
	}

	/**
	 * Header block: manufacturer, model, product and device, then the first supported ABI on API
	 * 23 and later or the single CPU ABI below that. It continues with the OS release and API
	 * level, app identifiers, package and version, battery percent and current user.
	 */
	@SuppressLint("NewApi")
	public static void writeDeviceInfo(PrintWriter writer) {
		writer.format("Device: %s, %s, %s, %s. CPU: %s\n", Build.MANUFACTURER, Build.MODEL, Build.PRODUCT,
				Build.DEVICE, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Build.SUPPORTED_ABIS[0] : Build.CPU_ABI);
		writer.format("Android: %s. API: %d\n", Build.VERSION.RELEASE, Build.VERSION.SDK_INT);
		writer.format("Android ID: %s\n", Sure.getAndroidId());
		writer.format("Device ID: %s\n", Sure.getAppUserId());
		writer.format("Version: %s %s (%d)\n", Sure.getAppInstance().getPackageName(), CrashHandler.versionName,
				CrashHandler.versionCode);
		writer.format("Battery: %d%%\n", Sure.getBatteryLevel());
		writer.format("User: %s\n", Sure.getAppSettings().getCurrentUser());
	}
}
