/*
 * Keeps one Linphone core for SIP calls, created by init. configure stores the account details in
 * static fields that the constructor uses for its default proxy config, so configure normally runs
 * before init; later calls replace the live config. A timer drives the core every 20 ms. call ends
 * any tracked call and places a recorded outgoing call. The call-state listener reports progress
 * to a SipCallback as int event codes: 4 progress, 5 ringing, 1 connected, 3 error, 2 ended with
 * the recording path.
 */
package quanolin.sure.utils;

import android.app.Activity;

import quanolin.sure.app.Sure;
import quanolin.sure.pro.R;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.linphone.core.CoreListenerStub;
import org.linphone.core.TransportType;

/**
 * SIP registration
 */
public class SipRegistrar {

	/**
	 * Base receiver with a no-op onCallEvent for subclasses to override. The activity can be
	 * swapped with setActivity.
	 */
	public static class SipCallback {
		private Activity activity;

		public SipCallback(Activity activity) {this.activity = activity;}

		public Activity getActivity() {return activity;}

		public void setActivity(Activity activity) {this.activity = activity;}

		public void onCallEvent(int event, String filename) {}
	}

	/**
	 * Set only by init. Every static entry point is a no-op, or returns false or null, while it is
	 * null.
	 */
	private static SipRegistrar instance;

	/**
	 * Read by the constructor. They stay null if configure has not run before init.
	 */
	private static String username;
	private static String password;
	private static String domain;
	private static TransportType transport;

	// Linphone core
	private org.linphone.core.Core core;
	// Call Status listener
	private CoreListenerStub callListener;
	// Timer for iterations
	private Timer timer;

	/**
	 * The only call this class tracks. invite terminates it before placing a new one, and endCall
	 * clears it.
	 */
	private org.linphone.core.Call currentCall;

	/**
	 * Handed to the callback on End, or returned by stopRecording. Either path sets it to null.
	 */
	private String recordPath;

	private SipCallback callback;


	private boolean invite(int id, String destination) {
		endCall();
		try {
			org.linphone.core.CallParams callParams = core.createCallParams(null);
			// For example, id 7 is formatted as "0007" by %04d.
			String recFileName = String.format(
					"Call_%s_%04d_%s_%s.wav",
					Sure.getAppSettings().getCurrentUser(), id, destination, Sure.formatNow());

			// Enable call recording
			recordPath = Sure.getAudioDir() + recFileName;
			callParams.setRecordFile(recordPath);

			// The destination is combined with the stored domain. A null returned call or any
			// exception gives false.
			currentCall = core.inviteWithParams("sip:" + destination + '@' + domain, callParams);
			return currentCall != null;
		} catch (Exception e) {
			FileLogger.logErrorWithError("Sip", "SIP call error", e);
			return false;
		}
	}

	private void endCall() {
		if (currentCall != null) {
			// Recording is stopped before the call is terminated. Clearing the field makes
			// repeated calls do nothing.
			currentCall.stopRecording();
			currentCall.terminate();
			currentCall = null;
		}
	}

	private SipRegistrar() {
		org.linphone.core.Factory lcFactory = org.linphone.core.Factory.instance();
		String filesDir = Sure.getAppInstance().getFilesDir().getAbsolutePath();
		try {
			// Both config files must exist before createCore reads them from these same paths. A
			// failed copy is only logged, and construction continues.
			Sure.copyRawResourceIfMissing(R.raw.linphonerc_default, filesDir + "/.linphonerc");
			Sure.copyRawResource(R.raw.linphonerc_factory, filesDir + "/linphonerc");
		} catch (IOException ex) {
			FileLogger.logErrorWithError("Sip", "", ex);
		}

		CoreListenerStub coreListener = new CoreListenerStub(){

			@Override
			public void onRegistrationStateChanged(org.linphone.core.Core lc,
												   org.linphone.core.ProxyConfig cfg,
												   org.linphone.core.RegistrationState cstate, String message) {
				if (cstate == org.linphone.core.RegistrationState.Ok) {
					FileLogger.logInfo("Sip", "SIP registration succeeded: " + message);
					// The listener detaches after the first successful registration. Failures
					// leave it attached, so each failure is logged.
					lc.removeListener(this);
				} else if (cstate == org.linphone.core.RegistrationState.Failed) {
					FileLogger.logError("Sip", "Failure to register SIP account: " + message);
				}
			}
		};
		core = lcFactory.createCore(filesDir + "/.linphonerc", filesDir + "/linphonerc",
			Sure.getAppInstance().getApplicationContext());
		core.addListener(coreListener);

		String configDir = filesDir + "/user-certs";
		File f = new File(configDir);
		if (!f.exists()) {
			if (!f.mkdir())
				FileLogger.logError("Sip", configDir + " can't be created.");
		}
		core.setUserCertificatesPath(configDir);

		core.start();

		TimerTask lTask = new TimerTask() {
			@Override
			public void run() {
				if (core != null) {
					core.iterate();
				}
			}
		};

		/*Timer used for iterating through Core's main loop*/
		timer = new Timer("Linphone scheduler");
		// Linphone handles events only when iterate is called, here every 20 ms starting at once,
		// so listener callbacks arrive through these iterations.
		timer.schedule(lTask, 0, 20);

		// Configuration
		org.linphone.core.AccountCreator accountCreator = core.createAccountCreator(null);
		accountCreator.setUsername(username);
		accountCreator.setDomain(domain);
		accountCreator.setPassword(password);
		accountCreator.setTransport(transport);
		org.linphone.core.ProxyConfig prxCfg = accountCreator.createProxyConfig();
		core.setDefaultProxyConfig(prxCfg);

		callListener = new CoreListenerStub() {
			@Override
			public void onCallStateChanged(org.linphone.core.Core core,
										   org.linphone.core.Call call,
										   org.linphone.core.Call.State state,
										   String message) {
				switch (state) {
					case OutgoingInit:
						FileLogger.logInfo("Sip", "Call init: " + message);
						break;

					case OutgoingProgress:
						FileLogger.logInfo("Sip", "Call progress: " + message);
						if (null != callback) callback.onCallEvent(4, null);
						break;

					case OutgoingRinging:
						FileLogger.logInfo("Sip", "Call ringing: " + message);
						if (null != callback) callback.onCallEvent(5, null);
						break;

					case OutgoingEarlyMedia:
						FileLogger.logInfo("Sip", "Call early media: " + message);
						break;

					case Connected:
						FileLogger.logInfo("Sip", "Call connected: " + message);
						// The record file was set in invite, but recording begins only once the
						// call connects.
						call.startRecording();
						if (null != callback) callback.onCallEvent(1, null);
						break;

					case Released:
						FileLogger.logInfo("Sip", "Call released: " + message);
						break;
					case Error:
						FileLogger.logInfo("Sip", "Call error: " + message);
						// Only the tracked call is ended. The callback gets code 3 for an error on
						// any call.
						if (call == currentCall) endCall();
						if (null != callback) callback.onCallEvent(3, null);
						break;
					case End:
						FileLogger.logInfo("Sip", "Call ended: " + message);
						// When the tracked call ends, or none is tracked, the callback receives
						// the recording path, which is then cleared. If there is no callback, the
						// path stays set. Other calls end with a null filename.
						if (call == currentCall || currentCall == null) {
							endCall();
							if (null != callback) {
								callback.onCallEvent(2, recordPath);
								recordPath = null;
							}
						} else if (null != callback) {
							callback.onCallEvent(2, null);
						}
						break;
					default:
						// Unhandled
				}
			}
		};
		core.addListener(callListener);
	}


	public static boolean call(int id, String destination) {
		return instance != null && instance.invite(id, destination);
	}

	public static void hangup() {
		if (instance != null && instance.currentCall != null) {
			FileLogger.logInfo("Sip", "SIP hangup");
			instance.endCall();
		}
	}

	/**
	 * Repeated calls have no effect, so later account changes must go through configure.
	 */
	public static void init() {
		if (instance != null) return;
		instance = new SipRegistrar();
	}

	public static boolean isRecording() {
		return instance != null && instance.currentCall != null && instance.currentCall.isRecording();
	}

	/**
	 * With remove set, the file is deleted and null is returned. Otherwise the path is returned.
	 * In both cases recordPath is cleared, so a later End event delivers a null filename.
	 */
	public static String stopRecording(boolean remove) {
		if (instance != null && instance.currentCall != null) {
			instance.currentCall.stopRecording();
			String filename = instance.recordPath;
			instance.recordPath = null;
			if (remove) {
				// Removes call record
				(new File(filename)).delete();
				return null;
			}
			return filename;
		}
		return null;
	}

	public static void setCallback(SipCallback callback) {
		// A callback set before init is dropped.
		if (instance != null) instance.callback = callback;
	}

	public static void configure(String username, String password, String domain, TransportType transport) {
		SipRegistrar.username = username;
		SipRegistrar.password = password;
		SipRegistrar.domain = domain;
		SipRegistrar.transport = transport;

		// The static values are kept even without a core, so a later init uses them. With a live
		// core, a new proxy config replaces the default.
		if (instance == null || instance.core == null) return;

		// Update current
		org.linphone.core.AccountCreator accountCreator = instance.core.createAccountCreator(null);
		accountCreator.setUsername(username);
		accountCreator.setDomain(domain);
		accountCreator.setPassword(password);
		accountCreator.setTransport(transport);
		org.linphone.core.ProxyConfig prxCfg = accountCreator.createProxyConfig();
		instance.core.setDefaultProxyConfig(prxCfg);

	}
}
