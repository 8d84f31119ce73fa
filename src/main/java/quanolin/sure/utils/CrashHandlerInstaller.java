/*
 * Replaces the process-wide default uncaught exception handler with one built by
 * CrashHandler.create from the given context.
 */
package quanolin.sure.utils;

import android.content.Context;

public final class CrashHandlerInstaller {
	/**
	 * Installs crash handler.
	 */
	public static void install(Context context) {
		Thread.setDefaultUncaughtExceptionHandler(CrashHandler.create(context));
	}
}
