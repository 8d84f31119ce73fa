package quanolin.sure.track.service;

import android.content.Context;
import android.util.Base64;

import quanolin.sure.app.Sure;
import quanolin.sure.utils.FileLogger;
import quanolin.sure.utils.HttpRequest;
import quanolin.sure.utils.PreferencesManager;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * Forwards the tracker records to the 7Loc tracking service (setting "send_7loc").
 * The 7Loc protocol is not in the app's sources; this class uses the plainest exchange its
 * settings describe, made up here:
 * - the ticket server (getServerTicket7loc, "host:port", default tsv.7loc.com:8610) answers
 *   POST /ticket with "login=...&device=..." by "ticket=...&server=host:port"; both values are
 *   kept with setTicketAndServer7loc;
 * - each batch "7loc_..." of tracker records (TransmissionService.collectRecords copies them
 *   there) is posted to that server's /track as "ticket=...&device=...&name=...&data=base64",
 *   and deleted on a 2xx answer.
 * A rejected ticket (HTTP 401/403) is dropped so that the next attempt asks for a new one. After a
 * failure the next attempt is made 1, 3, 5, 10, 20, then every 30 minutes
 * (getTrackerNextRequest7loc); getWaitRecord7loc counts the failed attempts since the last success.
 *
 * A plain class, not an Android Service: ConnectivityReceiver and LocationService call the static
 * startTransmission, which sends on a thread of its own.
 */
public class TransmissionService7Loc {
	private static final String TAG = "TransmissionService7Loc";
	private static final TransmissionService.Sender SENDER = new TransmissionService.Sender(TAG, "7Loc transmission failed") {
		@Override
		boolean transmit(PreferencesManager settings) throws IOException {
			return TransmissionService7Loc.transmit(settings);
		}

		@Override
		void finished(Context context, PreferencesManager settings, boolean ok) {
			if (ok) {
				settings.clearTrackerNextRequest7loc();
				settings.clearWaitRecord7loc();
			}
			else {
				settings.incrementWaitRecord();
				TransmissionService.retryLater(context, settings.getTrackerNextRequest7loc(), true);
			}
		}
	};

	public static void startTransmission(final Context context) {
		SENDER.start(context);
	}

	private static String toUrl(String address) {
		String lower = address.toLowerCase(Locale.US);
		if (!lower.startsWith("http://") && !lower.startsWith("https://"))
			address = "http://" + address;
		return address.endsWith("/") ? address.substring(0, address.length() - 1) : address;
	}

	private static String encode(String value) throws IOException {
		return URLEncoder.encode(value == null ? "" : value, "UTF-8");
	}

	private static boolean requestTicket(PreferencesManager settings) throws IOException {
		HttpRequest request = new HttpRequest();
		String params = "login=" + encode(settings.getCurrentUser()) + "&device=" + encode(Sure.getAppUserId());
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

	private static boolean transmit(PreferencesManager settings) throws IOException {
		TransmissionService.collectRecords();
		File[] batches = TransmissionService.listBatches("7loc_");
		for (File batch : batches) {
			if (settings.getTicket7loc() == null || settings.getServer7loc().length() == 0) {
				if (!requestTicket(settings))
					return false;
			}
			byte[] bytes = TransmissionService.readFile(batch);
			String params = "ticket=" + encode(settings.getTicket7loc()) + "&device=" + encode(Sure.getAppUserId())
					+ "&name=" + encode(batch.getName()) + "&data=" + encode(Base64.encodeToString(bytes, Base64.NO_WRAP));
			HttpRequest request = new HttpRequest();
			if (request.postText(toUrl(settings.getServer7loc()) + "/track", params, "") != 1) {
				int code = request.getResponseCode();
				FileLogger.logErrorToFile(TAG, "Sending " + batch.getName() + " failed: " + code + " " + request.getResult());
				if (code == 401 || code == 403)
					settings.clearTicketCredentials();
				return false;
			}
			FileLogger.logInfoToFile(TAG, "Sent: '" + batch.getName() + "', len: " + bytes.length);
			batch.delete();
			settings.setTrackerLastTime7loc(System.currentTimeMillis(), LocationService.STATE_FIX);
		}
		return true;
	}
}
