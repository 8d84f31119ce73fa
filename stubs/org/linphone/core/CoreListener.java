// Stand-in for org.linphone.core (the Linphone SDK), a library not served on Maven Central;
// only the members this app calls. No SIP stack is built in: the core keeps the account and
// calls as objects and reports their states to the listeners from iterate(), as the SDK does.
package org.linphone.core;

/** Receives the state changes of a Core. */
public interface CoreListener {

	void onRegistrationStateChanged(Core core, ProxyConfig cfg, RegistrationState state, String message);

	void onCallStateChanged(Core core, Call call, Call.State state, String message);
}
