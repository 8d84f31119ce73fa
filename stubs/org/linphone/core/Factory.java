// Stand-in for org.linphone.core (the Linphone SDK), a library not served on Maven Central;
// only the members this app calls. No SIP stack is built in: the core keeps the account and
// calls as objects and reports their states to the listeners from iterate(), as the SDK does.
package org.linphone.core;

import android.content.Context;

/** Makes Core objects. */
public class Factory {

	private static final Factory INSTANCE = new Factory();

	public static Factory instance() {
		return INSTANCE;
	}

	/**
	 * @param configPath user configuration file (may not exist yet)
	 * @param factoryConfigPath factory configuration file
	 * @param context the application context
	 */
	public Core createCore(String configPath, String factoryConfigPath, Context context) {
		return new Core(configPath, factoryConfigPath);
	}
}
