// Stand-in for org.linphone.core (the Linphone SDK), a library not served on Maven Central;
// only the members this app calls. No SIP stack is built in: the core keeps the account and
// calls as objects and reports their states to the listeners from iterate(), as the SDK does.
package org.linphone.core;

/** A CoreListener whose methods do nothing; override the ones needed. */
public class CoreListenerStub implements CoreListener {

	@Override
	public void onRegistrationStateChanged(Core core, ProxyConfig cfg, RegistrationState state, String message) {
	}

	@Override
	public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
	}
}
