// Stand-in for org.xmlrpc.android (android-xmlrpc), a library not served on Maven Central;
// only the members this app calls. The XML of the call and the reply is made and read by the
// served aXMLRPC library (fr.turri:aXMLRPC, package de.timroes.axmlrpc).
package org.xmlrpc.android;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import cz.msebera.android.httpclient.HttpHost;
import cz.msebera.android.httpclient.conn.HttpHostConnectException;
import de.timroes.axmlrpc.Call;
import de.timroes.axmlrpc.ResponseParser;
import de.timroes.axmlrpc.XMLRPCServerException;
import de.timroes.axmlrpc.serializer.SerializerHandler;

/**
 * XML-RPC client: each call is an HTTP POST of a methodCall document to the URL, with HTTP Basic
 * authentication when a user name is given.
 *
 * Parameters: Integer/Short/Byte as i4, Long as i8, Double/Float, Boolean, String, byte[] as
 * base64, Object[] or List as array, Map as struct, Date. Results: int/i4 as Integer, i8 as Long,
 * boolean as Boolean, string or an untyped value as String, base64 as byte[], array as Object[],
 * struct as HashMap, dateTime.iso8601 as Date.
 */
public class XMLRPCClient {

	private static final int CONNECT_TIMEOUT_MS = 20000;
	private static final int READ_TIMEOUT_MS = 60000;

	private final URL url;
	private final String authorization;
	private final SerializerHandler serializer = new SerializerHandler(
			de.timroes.axmlrpc.XMLRPCClient.FLAGS_8BYTE_INT | de.timroes.axmlrpc.XMLRPCClient.FLAGS_DEFAULT_TYPE_STRING);

	/**
	 * @throws IllegalArgumentException when url is not an absolute http(s) address
	 */
	public XMLRPCClient(String url, String username, String password) {
		try {
			this.url = URI.create(url).toURL();
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
		if (username != null) {
			String userPass = username + ":" + (password == null ? "" : password);
			authorization = "Basic " + Base64.getEncoder().encodeToString(userPass.getBytes(StandardCharsets.UTF_8));
		} else {
			authorization = null;
		}
	}

	/** Calls method with the given parameters and returns its decoded result. */
	public Object call(String method, Object... params) throws XMLRPCException {
		return callEx(method, params);
	}

	/** Calls method with the parameters in params and returns its decoded result. */
	public Object callEx(String method, Object[] params) throws XMLRPCException {
		byte[] body;
		try {
			body = new Call(serializer, method, params == null ? new Object[0] : params).getXML(false)
					.getBytes(StandardCharsets.UTF_8);
		} catch (de.timroes.axmlrpc.XMLRPCException e) {
			throw new XMLRPCException(e.getMessage(), e);
		}

		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
			connection.setReadTimeout(READ_TIMEOUT_MS);
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			connection.setFixedLengthStreamingMode(body.length);
			if (authorization != null) {
				connection.setRequestProperty("Authorization", authorization);
			}
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body);
			}

			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new XMLRPCException("HTTP status code: " + status + " != " + HttpURLConnection.HTTP_OK);
			}

			byte[] reply;
			try (InputStream in = connection.getInputStream()) {
				reply = readAll(in);
			}
			return new ResponseParser().parse(serializer, new ByteArrayInputStream(reply), false);
		} catch (XMLRPCServerException fault) {
			throw new XMLRPCException("XMLRPC Fault: " + fault.getMessage(), fault);
		} catch (de.timroes.axmlrpc.XMLRPCException e) {
			throw new XMLRPCException(e.getMessage(), e);
		} catch (ConnectException e) {
			// Same cause type as the Apache HttpClient transport of the original library.
			throw new XMLRPCException(new HttpHostConnectException(e,
					new HttpHost(url.getHost(), url.getPort(), url.getProtocol())));
		} catch (IOException e) {
			throw new XMLRPCException(e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
