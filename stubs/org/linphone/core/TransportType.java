// Stand-in for org.linphone.core (the Linphone SDK), a library not served on Maven Central;
// only the members this app calls. No SIP stack is built in: the core keeps the account and
// calls as objects and reports their states to the listeners from iterate(), as the SDK does.
package org.linphone.core;

/** SIP transport of an account. */
public enum TransportType {
	Udp, Tcp, Tls, Dtls
}
