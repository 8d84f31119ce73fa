// Stand-in for org.linphone.core (the Linphone SDK), a library not served on Maven Central;
// only the members this app calls. No SIP stack is built in: the core keeps the account and
// calls as objects and reports their states to the listeners from iterate(), as the SDK does.
package org.linphone.core;

/** A SIP account as registered with its server. */
public class ProxyConfig {

	final String username;
	final String password;
	final String domain;
	final TransportType transport;

	ProxyConfig(String username, String password, String domain, TransportType transport) {
		this.username = username;
		this.password = password;
		this.domain = domain;
		this.transport = transport;
	}

	boolean isComplete() {
		return username != null && !username.isEmpty() && domain != null && !domain.isEmpty();
	}
}
