// Stand-in for the loyalty (InCust) terminal API the app calls (not part of the app): the JDK's
// HttpServer on 127.0.0.1 with a free port, answering only the calls the app makes, under
// /v1/term/. It sends nothing anywhere: the "SMS" code it makes is kept for the check and can be
// read with getPincode. The app is pointed at it through its "incust_url" setting (getUrl()).
package stubs.loyalty;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import stubs.LocalHttp;

/**
 * The calls, each a JSON POST with the header "Authorization: Bearer &lt;token&gt;" (another token
 * gets HTTP 401):
 * <ul>
 * <li>phone/verification {"phone"}: makes a 4-digit code for the phone and answers {"code": 0,
 * "message"};</li>
 * <li>phone/verification {"phone", "pincode"}: the right code answers {"code": 0, "message"}, a
 * wrong one HTTP 400 {"code": 4, "message"};</li>
 * <li>make_check {"id_type": "phone", "id", ..., "check_items": [{"code", ...}]}: answers the new
 * check's {"id", "amount"}; the request is kept (getChecks).</li>
 * </ul>
 * Any other path or method gets HTTP 404 {"code", "message"}.
 */
public class LoyaltyServer {

	private final LocalHttp http = new LocalHttp();
	private String token;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, String> pincodes = new HashMap<>();
	private final Map<String, JsonObject> checks = new HashMap<>();
	private final List<String> calls = new ArrayList<>();

	/** Starts answering requests that carry the given token; returns the port on 127.0.0.1. */
	public synchronized int start(String token) throws IOException {
		this.token = token;
		return http.start("/v1/term/", this::handle);
	}

	public synchronized void stop() {
		http.stop();
	}

	/** The API's base URL, as the app's setting takes it. */
	public String getUrl() {
		return "http://127.0.0.1:" + http.getPort() + "/v1/term/";
	}

	/** The code "sent by SMS" to the phone, or null. */
	public synchronized String getPincode(String phone) {
		return pincodes.get(phone);
	}

	/** The make_check requests by the check id given. */
	public synchronized Map<String, JsonObject> getChecks() {
		return new HashMap<>(checks);
	}

	/** The calls so far, in order, as "path body". */
	public synchronized List<String> getCalls() {
		return new ArrayList<>(calls);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath().substring("/v1/term/".length());
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			synchronized (this) {
				calls.add(path + " " + body);
			}
			if (!exchange.getRequestMethod().equals("POST") || !(path.equals("phone/verification") || path.equals("make_check"))) {
				reply(exchange, 404, error(404, "Not found"));
			} else if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				reply(exchange, 401, error(401, "Unauthorized"));
			} else {
				JsonObject request = JsonParser.parseString(body).getAsJsonObject();
				if (path.equals("make_check"))
					makeCheck(exchange, request);
				else
					verify(exchange, request);
			}
		} catch (RuntimeException e) {
			reply(exchange, 400, error(400, String.valueOf(e)));
		}
	}

	private void verify(HttpExchange exchange, JsonObject request) throws IOException {
		String phone = request.get("phone").getAsString();
		JsonElement pincode = request.get("pincode");
		if (pincode == null) {
			synchronized (this) {
				pincodes.put(phone, String.format("%04d", random.nextInt(10000)));
			}
			reply(exchange, 200, error(0, "The code is sent to " + phone));
			return;
		}
		String sent = getPincode(phone);
		if (sent != null && Integer.parseInt(sent) == Integer.parseInt(pincode.getAsString()))
			reply(exchange, 200, error(0, "The phone is verified"));
		else
			reply(exchange, 400, error(4, "Wrong code"));
	}

	private void makeCheck(HttpExchange exchange, JsonObject request) throws IOException {
		String id = UUID.randomUUID().toString();
		synchronized (this) {
			checks.put(id, request);
		}
		JsonObject answer = new JsonObject();
		answer.addProperty("id", id);
		answer.add("amount", request.get("amount"));
		reply(exchange, 200, answer);
	}

	private static JsonObject error(int code, String message) {
		JsonObject answer = new JsonObject();
		answer.addProperty("code", code);
		answer.addProperty("message", message);
		return answer;
	}

	private static void reply(HttpExchange exchange, int status, JsonObject answer) throws IOException {
		byte[] data = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, data.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(data);
		}
	}
}
