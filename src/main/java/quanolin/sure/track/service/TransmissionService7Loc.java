package quanolin.sure.track.service;

import android.content.Context;
import android.location.Location;

import quanolin.sure.app.Sure;
import quanolin.sure.utils.FileLogger;
import quanolin.sure.utils.HttpRequest;
import quanolin.sure.utils.LocationTracker;
import quanolin.sure.utils.PreferencesManager;

import java.util.Locale;

/**
 * Forwards the tracker's position to the 7Loc tracking service (setting "send_7loc").
 * The 7Loc protocol is not in the app's sources; this class uses the plainest exchange its
 * settings describe: the ticket server (getServerTicket7loc, host:port) hands out a ticket and
 * the address of the tracking server ("ticket=...&server=..." reply), both stored with
 * setTicketAndServer7loc; each position is then posted to that server with the ticket. A
 * rejected ticket (HTTP 401/403) is dropped so that the next run asks for a new one. After a
 * failure the next attempt waits 1, 3, 5, 10, 20, then 30 minutes (getTrackerNextRequest7loc).
 */
public class TransmissionService7Loc {
	private static final String TAG = "TransmissionService7Loc";
	private static boolean running;
	private static long nextAttemptTime;

	public static void startTransmission(Context context) {
		synchronized (TransmissionService7Loc.class) {
			if (running || System.currentTimeMillis() < nextAttemptTime)
				return;
			running = true;
		}
		new Thread(TAG) {
			@Override
			public void run() {
				PreferencesManager settings = Sure.getAppSettings();
				boolean ok = false;
				try {
					ok = transmit(settings);
				} catch (Exception ex) {
					FileLogger.logErrorWithError(TAG, "7Loc transmission failed", ex);
				}
				synchronized (TransmissionService7Loc.class) {
					if (ok) {
						settings.clearTrackerNextRequest7loc();
						settings.clearWaitRecord7loc();
						nextAttemptTime = 0;
					}
					else {
						settings.incrementWaitRecord();
						nextAttemptTime = System.currentTimeMillis() + settings.getTrackerNextRequest7loc() * 60 * 1000L;
					}
					running = false;
				}
			}
		}.start();
	}

	private static String toUrl(String address) {
		String lower = address.toLowerCase(Locale.US);
		if (!lower.startsWith("http://") && !lower.startsWith("https://"))
			address = "http://" + address;
		return address.endsWith("/") ? address.substring(0, address.length() - 1) : address;
	}

	private static boolean requestTicket(PreferencesManager settings) {
		HttpRequest request = new HttpRequest();
		String params = "login=" + settings.getCurrentUser() + "&device=" + Sure.getAppUserId();
		if (request.postText(toUrl(settings.getServerTicket7loc()) + "/ticket", params, "") != 1) {
			FileLogger.logErrorToFile(TAG, "Ticket request failed: " + request.getResponseCode() + " " + request.getResult());
			return false;
		}
		String ticket = null;
		String server = null;
		for (String part : request.getResult().trim().split("[&\\r\\n]+")) {
			int eq = part.indexOf('=');
			if (eq == -1)
				continue;
			String name = part.substring(0, eq).trim();
			String value = part.substring(eq + 1).trim();
			if (name.equals("ticket"))
				ticket = value;
			else if (name.equals("server"))
				server = value;
		}
		if (ticket == null || ticket.length() == 0 || server == null || server.length() == 0) {
			FileLogger.logErrorToFile(TAG, "Bad ticket reply: " + request.getResult());
			return false;
		}
		settings.setTicketAndServer7loc(ticket, server);
		return true;
	}

	private static boolean transmit(PreferencesManager settings) {
		Location location = LocationTracker.getLastLocation();
		if (location == null)
			return true;
		if (settings.getTicket7loc() == null || settings.getServer7loc().length() == 0) {
			if (!requestTicket(settings))
				return false;
		}
		String params = String.format(Locale.US, "ticket=%s&device=%s&time=%s&lat=%.6f&lon=%.6f&accuracy=%.0f&speed=%.1f",
				settings.getTicket7loc(), Sure.getAppUserId(), Sure.formatTimestampFull(location.getTime()),
				location.getLatitude(), location.getLongitude(), location.getAccuracy(), location.getSpeed());
		HttpRequest request = new HttpRequest();
		if (request.postText(toUrl(settings.getServer7loc()) + "/track", params, "") != 1) {
			int code = request.getResponseCode();
			FileLogger.logErrorToFile(TAG, "Sending position failed: " + code + " " + request.getResult());
			if (code == 401 || code == 403)
				settings.clearTicketCredentials();
			return false;
		}
		settings.setTrackerLastTime7loc(System.currentTimeMillis(), LocationService.STATE_FIX);
		return true;
	}
}
