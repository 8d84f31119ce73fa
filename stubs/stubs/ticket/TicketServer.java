package stubs.ticket;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the 7Loc ticket and tracking server (tsv.7loc.com:8610) on this machine, speaking
 * the exchange that quanolin.sure.track.service.TransmissionService7Loc makes up (the real 7Loc
 * protocol is not known):
 * - POST /ticket, form "login=...&device=...": answers "ticket=T1&server=127.0.0.1:port" (itself);
 * - POST /track, form "ticket=...&device=...&name=...&data=base64": with a ticket it gave out, it
 *   keeps the decoded records as the file "name" in its folder (and in {@link #getReceived}) and
 *   answers "ok"; an unknown ticket gets 401.
 * It listens on 127.0.0.1 and a free port, or the port given; the app is pointed at it through its
 * "server_ticket_7loc" setting as {@link #getAddress}.
 * Run alone: java -cp target/classes stubs.ticket.TicketServer PORT FOLDER
 */
public class TicketServer implements AutoCloseable {
	private final HttpServer server;
	private final File folder;
	private final Set<String> tickets = new HashSet<>();
	private final List<String> received = new ArrayList<>();

	public TicketServer(int port, File folder) throws IOException {
		this.folder = folder;
		folder.mkdirs();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/ticket", this::ticket);
		server.createContext("/track", this::track);
		server.start();
	}

	/** "127.0.0.1:port", the value for the app's server_ticket_7loc setting. */
	public String getAddress() {
		return server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
	}

	/** Names of the record batches received, in their order. */
	public synchronized List<String> getReceived() {
		return new ArrayList<>(received);
	}

	private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1)
			bytes.write(buffer, 0, n);
		Map<String, String> form = new HashMap<>();
		for (String pair : bytes.toString("UTF-8").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return form;
	}

	private static void reply(HttpExchange exchange, int code, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(code, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private void ticket(HttpExchange exchange) throws IOException {
		Map<String, String> form = readForm(exchange);
		if (!"POST".equals(exchange.getRequestMethod()) || form.get("login") == null) {
			reply(exchange, 400, "login missing");
			return;
		}
		String ticket;
		synchronized (this) {
			ticket = "T" + (tickets.size() + 1);
			tickets.add(ticket);
		}
		reply(exchange, 200, "ticket=" + ticket + "&server=" + getAddress());
	}

	private void track(HttpExchange exchange) throws IOException {
		Map<String, String> form = readForm(exchange);
		String name = form.get("name");
		String data = form.get("data");
		synchronized (this) {
			if (!tickets.contains(form.get("ticket"))) {
				reply(exchange, 401, "unknown ticket");
				return;
			}
		}
		if (name == null || data == null || name.contains("/") || name.contains("\\")) {
			reply(exchange, 400, "name or data missing");
			return;
		}
		FileOutputStream out = new FileOutputStream(new File(folder, name));
		try {
			out.write(Base64.getDecoder().decode(data));
		} finally {
			out.close();
		}
		synchronized (this) {
			received.add(name);
		}
		reply(exchange, 200, "ok");
	}

	@Override
	public void close() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		TicketServer server = new TicketServer(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("7Loc ticket server stand-in on " + server.getAddress() + ", keeping records in " + args[1]);
	}
}
