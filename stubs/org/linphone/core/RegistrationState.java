// Stand-in for org.linphone.core (the Linphone SDK), a library not served on Maven Central;
// only the members this app calls. No SIP stack is built in: the core keeps the account and
// calls as objects and reports their states to the listeners from iterate(), as the SDK does.
package org.linphone.core;

/** State of the registration of an account with its SIP server. */
public enum RegistrationState {
	None, Progress, Ok, Cleared, Failed
}
