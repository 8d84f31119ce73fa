// Stand-in for org.linphone.core (the Linphone SDK), a library not served on Maven Central;
// only the members this app calls. No SIP stack is built in: the core keeps the account and
// calls as objects and reports their states to the listeners from iterate(), as the SDK does.
package org.linphone.core;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SIP core. State changes are queued and handed to the listeners by iterate(), which the
 * application calls from its own timer.
 */
public class Core {

	private final List<CoreListener> listeners = new CopyOnWriteArrayList<>();
	private final Queue<Runnable> pending = new ConcurrentLinkedQueue<>();
	private final String configPath;
	private final String factoryConfigPath;
	private String userCertificatesPath;
	private boolean started;
	private ProxyConfig defaultProxyConfig;
	private volatile boolean registered;

	Core(String configPath, String factoryConfigPath) {
		this.configPath = configPath;
		this.factoryConfigPath = factoryConfigPath;
	}

	public void addListener(CoreListener listener) {
		listeners.add(listener);
	}

	public void removeListener(CoreListener listener) {
		listeners.remove(listener);
	}

	public void setUserCertificatesPath(String path) {
		this.userCertificatesPath = path;
	}

	public void start() {
		started = true;
		if (defaultProxyConfig != null) {
			register(defaultProxyConfig);
		}
	}

	/** Delivers the queued state changes to the listeners. */
	public void iterate() {
		Runnable event;
		while ((event = pending.poll()) != null) {
			event.run();
		}
	}

	public AccountCreator createAccountCreator(String xmlRpcUrl) {
		return new AccountCreator();
	}

	/** Makes cfg the account used for calls and registers it once the core is started. */
	public void setDefaultProxyConfig(ProxyConfig cfg) {
		defaultProxyConfig = cfg;
		if (started) {
			register(cfg);
		}
	}

	public CallParams createCallParams(Call call) {
		return new CallParams();
	}

	/** Starts an outgoing call to sipAddress ("sip:user@domain"). */
	public Call inviteWithParams(String sipAddress, CallParams params) {
		Call call = new Call(this, sipAddress, params == null ? null : params.getRecordFile());
		callStateChanged(call, Call.State.OutgoingInit, "Starting outgoing call");
		if (registered) {
			callStateChanged(call, Call.State.OutgoingProgress, "Outgoing call in progress");
			callStateChanged(call, Call.State.OutgoingRinging, "Remote ringing");
			callStateChanged(call, Call.State.Connected, "Connected");
		} else {
			call.ended();
			callStateChanged(call, Call.State.Error, "No registered account");
			callStateChanged(call, Call.State.Released, "Call released");
		}
		return call;
	}

	private void register(final ProxyConfig cfg) {
		registered = cfg != null && cfg.isComplete();
		pending.add(() -> {
			for (CoreListener listener : listeners) {
				listener.onRegistrationStateChanged(this, cfg, RegistrationState.Progress, "Registration in progress");
			}
		});
		final RegistrationState result = registered ? RegistrationState.Ok : RegistrationState.Failed;
		final String message = registered ? "Registration successful" : "Account has no user name or domain";
		pending.add(() -> {
			for (CoreListener listener : listeners) {
				listener.onRegistrationStateChanged(this, cfg, result, message);
			}
		});
	}

	void callStateChanged(final Call call, final Call.State state, final String message) {
		pending.add(() -> {
			call.setState(state);
			for (CoreListener listener : listeners) {
				listener.onCallStateChanged(this, call, state, message);
			}
		});
	}
}
