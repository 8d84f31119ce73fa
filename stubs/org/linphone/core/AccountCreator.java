// Stand-in for org.linphone.core (the Linphone SDK), a library not served on Maven Central;
// only the members this app calls. No SIP stack is built in: the core keeps the account and
// calls as objects and reports their states to the listeners from iterate(), as the SDK does.
package org.linphone.core;

/** Collects the fields of a SIP account and makes its ProxyConfig. */
public class AccountCreator {

	private String username;
	private String password;
	private String domain;
	private TransportType transport = TransportType.Udp;

	AccountCreator() {
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public void setTransport(TransportType transport) {
		this.transport = transport;
	}

	public ProxyConfig createProxyConfig() {
		return new ProxyConfig(username, password, domain, transport);
	}
}
