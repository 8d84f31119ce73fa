/*
 * Installs as the uncaught-exception handler. On a crash it logs through FileLogger, writes a text
 * report with the time, app version, thread and full cause chain to a timestamped file, then
 * passes the exception on to the default handler that existed when create ran. The constructor
 * fills the version fields and logDir, so create must run before log, whose writeLog uses logDir.
 * Separately, log writes tagged text both to its own logtrace file and through FileLogger.
 */
package quanolin.sure.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import quanolin.sure.app.Sure;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {
	public static String versionName;
	public static int versionCode = 0;
	private static String logDir;
	
	private final Thread.UncaughtExceptionHandler defaultHandler;
    private static String customTag;

	private CrashHandler(Context context) {
        super();
        PackageManager pm = context.getPackageManager();
        
        // If the package lookup fails, versionName stays null and versionCode 0, so reports read
        // "Version: null (0)".
        try {
        	PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
        	versionName = pi.versionName;
        	versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {}
    	
    	// Captured before this instance is installed, so it holds the earlier handler, which
    	// writeCrashReport passes the crash on to.
    	this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

    	logDir = Sure.getLogDir();
    }
	
	/**
	 * With internal false it writes under logDir, and after a write or close failure it calls
	 * itself once with internal true to write under the internal log directory instead. That inner
	 * call never reaches defaultHandler, so the earlier handler runs once per crash. Nothing is
	 * written when external storage is not mounted, but the crash is still forwarded.
	 */
	private void writeCrashReport(Thread t, Throwable e, boolean internal) {
		String state = Environment.getExternalStorageState();
		Date now = new Date(System.currentTimeMillis());
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			StringBuilder report = new StringBuilder();
			report.append(Sure.formatDateTime(now) + "\n");
	    	report.append(String.format("Version: %s (%d)\n", versionName, versionCode));
	    	report.append(t.toString() + "\n");
			appendStackTrace(e, report);

			FileWriter fout = null;
			// Marks that a failed write already retried, so a close that fails afterwards does not
			// start a second internal attempt.
			boolean retried = false;
			File folder = internal ? new File(Sure.getInternalLogDir()) : new File(logDir);
			folder.mkdirs();
			File file = new File(folder, String.format("stacktrace-%s.txt", Sure.formatCompactTimestamp(now)));
			File parent = file.getParentFile();

			if (parent.isDirectory() || parent.mkdirs()) {
				try {
					// Append mode: a report whose timestamped name already exists is added to that
					// file rather than replacing it.
					fout = new FileWriter(file, true);
					fout.write(report.toString());
				} catch (IOException e2) {
					// retry once in the internal log folder
					if (!internal) {
						retried = true;
						writeCrashReport(t, e, true);
					}
				} finally {
					if (fout != null) {
						try {
							fout.close();
						} catch (IOException e2) {
							if (!internal && !retried) {
								writeCrashReport(t, e, true);
							}
						}
					}
				}
			}
		}
		
		if (!internal && this.defaultHandler != null) {
			this.defaultHandler.uncaughtException(t, e);
		}
	}
	
	public static String getCustomTag() {
		return customTag;
	}
	
	static CrashHandler create(Context context) {
		return new CrashHandler(context);
	}
	
	/**
	 * Each call writes device info, a timestamped "tag, subtag:" header and the text. I/O failures
	 * are only printed to stderr.
	 */
	private static void writeLog(String tag, String subtag, String text) {
    	
    	try {
	    	Date now = new Date(System.currentTimeMillis());
    		File folder = new File(logDir);
			folder.mkdirs();
    		File file = new File(folder, String.format("logtrace-%s.txt", Sure.formatCompactTimestamp(now)));
			PrintWriter w = FileLogger.openLogWriter(file, false);

			FileLogger.writeDeviceInfo(w);

			w.write(Sure.formatDateTime(now) + " " + tag + ", " + subtag + ":\n");
			w.write(text + "\n");
	        w.close();
    	} catch (IOException e) {
            e.printStackTrace();
        }
    }
	
    public static void log(String tag, String subtag, String text) {
		writeLog(tag, subtag, text);
		FileLogger.logErrorToFile(tag + "," + subtag, text);
    }
	
	/**
	 * Writes the class, message and frames of the throwable, then recurses into its cause, so
	 * nested causes follow the outer trace in order. A null message appears as the text "null".
	 */
	private void appendStackTrace(Throwable e, StringBuilder builder) {
	    if (e == null)  {
	    	return;
	    }

    	StackTraceElement[] elements = e.getStackTrace();

        builder.append("Exception: ");
        builder.append(e.getClass().getName());
        builder.append("\n");
        builder.append("Message: ");
        builder.append(e.getMessage());
        builder.append("\nStacktrace:\n");
    	
    	for (StackTraceElement element : elements) {
    		builder.append("\tat ");
    		builder.append(element.toString());
    		builder.append("\n");
    	}

        Throwable c = e.getCause();
        if (c != null) {
            appendStackTrace(c, builder);
        }
	}

    public static void clearCustomTag() {
    	customTag = null;
    }

    public static void setCustomTag(String tag) {
    	customTag = tag;
    }

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		FileLogger.logErrorToFileWithError("uncaughtException", "", e);
		
		writeCrashReport(t, e, false);
	}
}
