// Stand-in for the survey server the app synchronises with (not part of the app): a small
// XML-RPC server on the JDK's HttpServer, bound to 127.0.0.1 on a free port, with only the calls
// the app makes. Started by the tests and by the README's start command (AppStart); the app is
// pointed at it through its "Current Server" preference.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import de.timroes.axmlrpc.XMLRPCClient;
import de.timroes.axmlrpc.serializer.SerializerHandler;

import stubs.LocalHttp;

/**
 * Serves the files of one folder:
 * <ul>
 * <li>its top-level files (templates, code tables) through GetFileList / GetFile / GetFilePart;</li>
 * <li>common/ (the common, options and quota statistics files) through GetCommonFileList and the
 * "common:" paths;</li>
 * <li>attach/&lt;subfolder&gt;/&lt;name&gt; through GetAttachFileInfo / GetAttachFileCheckSum /
 * GetAttachFile, and to a plain GET of /attach/&lt;subfolder&gt;/&lt;name&gt;.</li>
 * </ul>
 * Uploads (PostFile, PostFileInfo, PostFilePart) are stored in inbox/. Every XML-RPC call needs
 * HTTP Basic auth with the user and password given at start (any password when it is null); a
 * wrong login gets HTTP 401. MD5s (lower-case hex), sizes and times (Unix seconds) come from the
 * real files.
 */
public class SurveyServer {

	private final SerializerHandler serializer = new SerializerHandler(
			XMLRPCClient.FLAGS_8BYTE_INT | XMLRPCClient.FLAGS_DEFAULT_TYPE_STRING);
	private final LocalHttp http = new LocalHttp();
	private File folder;
	private String user;
	private String password;
	private final List<String> calls = new ArrayList<>();

	/** Starts serving folder; returns the port on 127.0.0.1. */
	public synchronized int start(File folder, String user, String password) throws IOException {
		this.folder = folder;
		this.user = user;
		this.password = password;
		new File(folder, "inbox").mkdirs();
		return http.start("/", this::handle);
	}

	public synchronized void stop() {
		http.stop();
	}

	/** The folder uploads are stored in. */
	public File getInbox() {
		return new File(folder, "inbox");
	}

	/** The XML-RPC method names called so far, in order. */
	public synchronized List<String> getCalls() {
		return new ArrayList<>(calls);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			if (exchange.getRequestMethod().equals("GET"))
				serveFile(exchange);
			else if (!authorized(exchange.getRequestHeaders().getFirst("Authorization")))
				reply(exchange, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
			else
				reply(exchange, 200, "text/xml", rpc(exchange.getRequestBody().readAllBytes()));
		} catch (Exception e) {
			reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private boolean authorized(String header) {
		if (header == null || !header.startsWith("Basic "))
			return false;
		String pair = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8);
		int colon = pair.indexOf(':');
		return colon >= 0 && pair.substring(0, colon).equals(user)
				&& (password == null || pair.substring(colon + 1).equals(password));
	}

	private void serveFile(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		File file = path.startsWith("/attach/") && !path.contains("..") ? new File(folder, path.substring(1)) : null;
		if (file == null || !file.isFile()) {
			reply(exchange, 404, "text/plain", new byte[0]);
			return;
		}
		SimpleDateFormat httpDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		httpDate.setTimeZone(TimeZone.getTimeZone("GMT"));
		exchange.getResponseHeaders().set("Last-Modified", httpDate.format(new Date(file.lastModified())));
		reply(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
	}

	private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private byte[] rpc(byte[] request) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(request));
		String method = doc.getElementsByTagName("methodName").item(0).getTextContent().trim();
		List<Object> params = new ArrayList<>();
		NodeList paramNodes = doc.getElementsByTagName("param");
		for (int i = 0; i < paramNodes.getLength(); i++) {
			for (Node n = paramNodes.item(i).getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element && n.getNodeName().equals("value"))
					params.add(serializer.deserialize((Element) n));
			}
		}
		synchronized (this) {
			calls.add(method);
		}
		Object result;
		try {
			result = call(method, params.toArray());
		} catch (Exception e) {
			return ("<?xml version=\"1.0\"?><methodResponse><fault><value><struct>"
					+ "<member><name>faultCode</name><value><int>1</int></value></member>"
					+ "<member><name>faultString</name><value><string>" + String.valueOf(e.getMessage()).replace("&", "&amp;").replace("<", "&lt;")
					+ "</string></value></member></struct></value></fault></methodResponse>").getBytes(StandardCharsets.UTF_8);
		}
		return ("<?xml version=\"1.0\"?><methodResponse><params><param><value>" + serializer.serialize(result)
				+ "</value></param></params></methodResponse>").getBytes(StandardCharsets.UTF_8);
	}

	private Object call(String method, Object[] p) throws Exception {
		switch (method) {
		case "ConnectStart":
			return new Object[] { 0 };
		case "ConnectFinish":
		case "SendInfo":
		case "Import":
			return 0;
		case "PostFile": {
			File file = inboxFile((String) p[1]);
			Files.write(file.toPath(), (byte[]) p[3]);
			file.setLastModified((Integer) p[4] * 1000L);
			return md5(Files.readAllBytes(file.toPath()));
		}
		case "PostFileInfo": {
			File part = inboxFile(p[1] + ".part");
			if (!part.exists())
				return new Object[] { 0, "", false };
			return new Object[] { (int) part.length(), md5(Files.readAllBytes(part.toPath())), false };
		}
		case "PostFilePart": {
			File part = inboxFile(p[1] + ".part");
			byte[] bytes = (byte[]) p[3];
			int offset = (Integer) p[4];
			if (offset > part.length())
				return "2";
			try (RandomAccessFile raf = new RandomAccessFile(part, "rw")) {
				raf.setLength(offset);
				raf.seek(offset);
				raf.write(bytes);
			}
			if ((Boolean) p[5]) {
				File file = inboxFile((String) p[1]);
				file.delete();
				part.renameTo(file);
				file.setLastModified((Integer) p[6] * 1000L);
			}
			return md5(bytes);
		}
		case "GetCommonFileList":
			return listFiles(new File(folder, "common"));
		case "GetFileList":
			return listFiles(folder);
		case "GetFile":
			return chunk(servedFile((String) p[1]), 0, Integer.MAX_VALUE);
		case "GetFilePart":
			return chunk(servedFile((String) p[1]), (Integer) p[2], (Integer) p[3]);
		case "GetQuotaPlanCount": {
			HashMap<String, Object> reply = new HashMap<>();
			reply.put("version", 2);
			reply.put("project", "");
			reply.put("isproject", false);
			reply.put("plans", new Object[0]);
			return reply;
		}
		case "GetUsedPhones": {
			HashMap<String, Object> reply = new HashMap<>();
			reply.put("phones", new Object[0]);
			return reply;
		}
		case "GetAttachFileInfo": {
			File file = attachFile((String) p[0], (String) p[1]);
			if (!file.isFile())
				return new Object[] { "", 0, 0 };
			return new Object[] { file.getName(), (int) file.length(), (int) (file.lastModified() / 1000) };
		}
		case "GetAttachFileCheckSum": {
			File file = attachFile((String) p[0], (String) p[1]);
			return new Object[] { (String) chunk(file, 0, (Integer) p[2])[0] };
		}
		case "GetAttachFile":
			return chunk(attachFile((String) p[0], (String) p[1]), (Integer) p[2], (Integer) p[3]);
		default:
			throw new IllegalArgumentException("Unknown method " + method);
		}
	}

	private static Object[] listFiles(File dir) {
		List<Object> list = new ArrayList<>();
		File[] files = dir.listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File file : files) {
				if (file.isFile())
					list.add(new Object[] { file.getName(), (int) file.length(), (int) (file.lastModified() / 1000) });
			}
		}
		return list.toArray();
	}

	/** [md5 of the bytes, the bytes] of file from offset, at most length bytes; ["", empty] when missing. */
	private static Object[] chunk(File file, int offset, int length) throws IOException, NoSuchAlgorithmException {
		if (!file.isFile())
			return new Object[] { "", new byte[0] };
		byte[] all = Files.readAllBytes(file.toPath());
		int from = Math.min(offset, all.length);
		byte[] bytes = Arrays.copyOfRange(all, from, (int) Math.min((long) from + length, all.length));
		return new Object[] { md5(bytes), bytes };
	}

	private File servedFile(String path) {
		boolean common = path.startsWith("common:");
		return new File(common ? new File(folder, "common") : folder, safeName(common ? path.substring(7) : path));
	}

	private File attachFile(String subfolder, String url) {
		return new File(new File(new File(folder, "attach"), safeName(subfolder)), safeName(url.substring(url.lastIndexOf('/') + 1)));
	}

	private File inboxFile(String name) {
		return new File(getInbox(), safeName(name));
	}

	private static String safeName(String name) {
		if (name.contains("/") || name.contains("\\") || name.equals("..") || name.isEmpty())
			throw new IllegalArgumentException("Bad name " + name);
		return name;
	}

	private static String md5(byte[] bytes) throws NoSuchAlgorithmException {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(bytes))
			hex.append(String.format("%02x", b));
		return hex.toString();
	}
}
