/*
 * Sends one HTTP or HTTPS request per doRequest call and keeps the outcome in instance fields that
 * the getters read afterwards. A request with form params, a byte body or both becomes a POST
 * whose content type depends on which of the two are present, and headers added through addHeader
 * are applied after the defaults. The response is streamed to a file, decoded as UTF-8 text into
 * result, or buffered as bytes into resultData. isAborted is checked between steps, so a thread
 * interrupt or a listener cancel ends the call with 0. postText turns a string into the byte body
 * and runs the request.
 */
package quanolin.sure.utils;

import android.annotation.SuppressLint;
import android.util.Log;
import android.util.Pair;

import quanolin.sure.app.Sure;
import quanolin.sure.pro.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class HttpRequest {

	private static final String TAG = "u";
	/**
	 * Holds the decoded text body, the absolute path of a saved file, or an error message,
	 * depending on how the last request ended.
	 */
	private String result = "";
	private String responseMessage = "";
	private String contentType = "";
	private String contentEncoding = "";
	/**
	 * Stays 0 when the request failed or was aborted before a status line was read.
	 */
	private int responseCode = 0;
	/**
	 * Filled only for 2xx to 4xx responses that are read into memory and whose content type is not
	 * textual; null otherwise.
	 */
	private byte[] resultData;

	/**
	 * setMax receives the response length, which is -1 when the server sends none. addProgress
	 * receives the running total read so far, not the size of each chunk. isCancelled is polled
	 * through isAborted.
	 */
	interface ProgressListener {
		ProgressListener setMax(int max);

		ProgressListener addProgress(int value);

		boolean isCancelled();

	}

	private ProgressListener listener;

	private ArrayList<Pair<String, String>> headers;

	private static final String[] JSON_TYPES = {"application/json"};
	private static final String[] OCTET_TYPES = {"application/octet-stream"};
	private static final String[] TEXT_TYPES = {"text/*", "application/json", "application/problem+json", "application/xml"};

	/**
	 * Either thread interruption or a cancelled listener counts as an abort; with no listener,
	 * only interruption applies.
	 */
	private boolean isAborted() {
		if (Thread.currentThread().isInterrupted()) {
			return true;
		}
		return listener != null && listener.isCancelled();
	}

	/**
	 * Returns 1 for a 2xx response and -2 for a 3xx or 4xx response whose body was still read.
	 * Returns 0 when aborted at any check, and -1 for a status of 500 or above or for any caught
	 * exception. len caps how many body bytes are sent.
	 */
	private int doRequest(String actionURL, String params, boolean streamResult, boolean saveFile, File targetDirectory, byte[] body, int len) {

		// Clearing every output first keeps the getters from reporting values left by an earlier
		// call on this instance.
		result = "";
		responseMessage = "";
		contentType = "";
		contentEncoding = "";
		resultData = null;
		this.responseCode = 0;

		String boundary = Long.toHexString(System.currentTimeMillis()); // Multipart boundary derived from the current time.

		HttpURLConnection connection = null;
		BufferedWriter writer = null;
		try {
			FileLogger.logDebug(TAG, "Request: " + actionURL + "\nParams: " + params);

			URL url = new URL(actionURL);
			connection = (HttpURLConnection) url.openConnection();

			if (connection instanceof HttpsURLConnection) {
				HttpSec.getInstance().applyTo((HttpsURLConnection) connection);
			}

			// An empty params string is treated like none, so it neither triggers a POST nor adds
			// form parts.
			if (params != null && params.length() == 0) {
				params = null;
			}
			// len is clamped to the body size, e.g. a 5-byte body with len 20 sends 5 bytes. A
			// zero len drops the body, so the request may fall back to GET.
			if (body != null) {
				if (body.length < len) {
					len = body.length;
				}
				if (len == 0) {
					body = null;
				}
			}

			// Multipart is used only when both params and a body are present; params alone go as
			// url-encoded form text, and a body alone is labelled JSON.
			boolean multipartContent = (params != null && body != null);

			if (params != null || body != null) {
				connection.setDoOutput(true); // Triggers POST.
				connection.setRequestMethod("POST");
				if (multipartContent) {
					connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
				} else if (params == null) {
					connection.setRequestProperty("Content-Type", "application/json");
				} else {
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				}
			}
			connection.setRequestProperty("Cache-Control", "no-cache");
			connection.setRequestProperty("Accept-Charset", "UTF-8");
			connection.setRequestProperty("Accept-Language", Sure.getAppSettings().getLanguageCode());

			// Custom headers are set after the defaults, so one with the same name, such as
			// Cache-Control, replaces the default value.
			if (headers != null)
				for (Pair<String, String> header : headers)
					connection.setRequestProperty(header.first, header.second);

			connection.setConnectTimeout(20000);
			connection.setDoInput(true);
			connection.setUseCaches(false);
			connection.setInstanceFollowRedirects(true);

			connection.connect();
			// Certificate details are logged only at debug level, and only after connect, once the
			// handshake has produced the server chain.
			if (connection instanceof HttpsURLConnection && FileLogger.isLevelEnabled(Log.DEBUG)) {
				Certificate[] certificates = ((HttpsURLConnection) connection).getServerCertificates();
				FileLogger.logDebug(TAG, "Server certs:");
				for (int i = 0; i < certificates.length; i++) {
					FileLogger.logDebug(TAG, "" + (i + 1) + ": s/n=" + ((X509Certificate) certificates[i]).getSerialNumber().toString(16) + "," + ((X509Certificate) certificates[i]).getSubjectX500Principal().getName());
					if (((X509Certificate) certificates[i]).getSubjectAlternativeNames() != null)
						FileLogger.logDebug(TAG, " SAN: " + ((X509Certificate) certificates[i]).getSubjectAlternativeNames().toString());
				}
			}

			try {
				if (params != null || body != null) {
					// Each abort check before a blocking step returns 0 without reading a
					// response; the finally block still closes the writer and disconnects.
					if (isAborted()) {
						return 0;
					}

					OutputStream is = connection.getOutputStream();
					writer = new BufferedWriter(new OutputStreamWriter(is, "UTF-8"));

					if (params != null) {
						if (multipartContent) {
							// parseQuery decodes the string, and each value of a repeated key
							// becomes its own text part, e.g. a=1&a=2 gives two parts named a; a
							// key with no value gets an empty part.
							for (Map.Entry<String, List<String>> prm : parseQuery(params).entrySet()) {
								for (String value : prm.getValue()) {
									writer.append("--" + boundary).append("\r\n");
									writer.append("Content-Disposition: form-data; name=\"" + prm.getKey() + "\"").append("\r\n");
									writer.append("Content-Type: text/plain; charset=UTF-8").append("\r\n");
									writer.append("\r\n").append(value == null ? "" : value).append("\r\n").flush();
								}
							}
						} else {
							writer.write(params);
						}
					}

					if (body != null) {
						if (isAborted()) {
							return 0;
						}

						if (multipartContent) {
							// Binary part.
							writer.append("--" + boundary).append("\r\n");
							writer.append("Content-Disposition: form-data; name=\"update\"").append("\r\n");
							writer.append("Content-Type: application/json; charset=UTF-8").append("\r\n");
							writer.append("Content-Transfer-Encoding: binary").append("\r\n");
							// The writer is flushed here so its buffered part headers reach the
							// stream before the raw body bytes, which are written directly to that
							// stream next.
							writer.append("\r\n").flush();
						}

						is.write(body, 0, len);

						if (multipartContent) writer.append("\r\n").flush();
					}

					if (multipartContent) writer.append("--" + boundary + "--").append("\r\n").flush();

					writer.close();
					is.close();
				}

				if (isAborted()) {
					return 0;
				}
				responseCode = connection.getResponseCode();
				responseMessage = connection.getResponseMessage();

				// Statuses from 200 to 499 have their body read; any other status skips to the
				// error text below and returns -1.
				if (responseCode >= 200 && responseCode < 500) {
					int len_ = connection.getContentLength();
					contentType = connection.getContentType();
					if (contentType == null) {
						contentType = "";
					}
					// Parameters such as charset are cut off, e.g. text/html; charset=UTF-8
					// becomes text/html, so isTextType compares the bare type.
					int i = contentType.indexOf(';');
					if (i != -1) {
						contentType = contentType.substring(0, i);
					}
					contentEncoding = connection.getContentEncoding();
					FileLogger.logDebug(TAG, "Content-Type: " + contentType + "; Content-Encoding: " + contentEncoding + "; Length: " + len_);

					if (isAborted()) {
						return 0;
					}
					// Only 2xx bodies are saved to disk; a 3xx or 4xx body with saveFile set is
					// still read into memory below.
					if (saveFile && responseCode < 300) { // Assume it's a file.

						if (targetDirectory != null) {
							targetDirectory.mkdirs();
						} else {
							targetDirectory = new File(Sure.getRootDir());
							targetDirectory.mkdirs();
						}

						String disposition = connection.getHeaderField("Content-Disposition");
						String fileName = "";
						// The name is taken from after filename=, with surrounding quotes stripped
						// only when both are present, then cut to its last path component, e.g.
						// "../x.pdf" becomes x.pdf.
						if (disposition != null && disposition.contains("filename=")) {
							fileName = disposition.split("filename=")[1];
							if (fileName.charAt(0) == '"' && fileName.endsWith("\"")) {
								fileName = fileName.substring(1, fileName.length() - 1);
							}
							fileName = baseName(fileName);
						}
						// Without a usable header name, the last segment of the connection URL
						// path is used, and default.htm when that is empty too.
						if (fileName.equals("")) {
							String URL = connection.getURL().getPath();
							fileName = baseName(URL.substring(URL.lastIndexOf('/') + 1));
						}
						if (fileName.equals("")) {
							fileName = "default.htm";
						}
						File targetFile = new File(targetDirectory, fileName);

						int contentLength = connection.getContentLength();

						if (listener != null) {
							listener.setMax(contentLength);
						}

						Thread.sleep(100);

						FileOutputStream fileOutputStream = new FileOutputStream(targetFile);
						InputStream inputStream = new BufferedInputStream(connection.getInputStream());

						boolean aborted = false;
						try {
							byte[] buffer = new byte[4096];
							int bytesRead;
							int totalBytesRead = 0;
							while ((bytesRead = inputStream.read(buffer)) != -1) {
								// An abort stops the copy; the file is then closed and deleted,
								// and 0 is returned.
								if (isAborted()) {
									aborted = true;
									break;
								}
								fileOutputStream.write(buffer, 0, bytesRead);
								totalBytesRead += bytesRead;
								if (contentLength != -1 && listener != null) {
									listener.addProgress(totalBytesRead);
								}
							}
						} catch (Throwable e) {
							// A failed download leaves no partial file behind.
							inputStream.close();
							fileOutputStream.close();
							targetFile.delete();
							throw e;
						}

						inputStream.close();
						fileOutputStream.close();

						if (aborted) {
							targetFile.delete();
							return 0;
						}

						if (isAborted()) {
							return 0;
						}
						result = targetFile.getAbsolutePath();
					} else {
						// Read the response into memory.
						InputStream inputStream;
						// For 3xx and 4xx statuses the body comes from the error stream, which can
						// be null; an empty stream then yields an empty result.
						if (responseCode >= 300) {
							inputStream = connection.getErrorStream();
							if (inputStream == null) {
								inputStream = new ByteArrayInputStream(new byte[0]);
							}
						} else {
							inputStream = connection.getInputStream();
						}
						inputStream = new BufferedInputStream(inputStream);

						// Text types are decoded as UTF-8 whatever charset the server declared.
						if (isTextType(contentType)) {
							// Use character stream.

							int bytesTotal = connection.getContentLength();

							if (listener != null) {
								listener.setMax(bytesTotal);
							}

							Reader reader = new InputStreamReader(inputStream, "UTF-8");
							StringBuffer output = new StringBuffer();
							CharBuffer buffer = CharBuffer.allocate(10 * 1024);
							buffer.clear();

							int totalRead = 0;
							// Each chunk read into the CharBuffer is flipped for appending and
							// cleared for the next read. An abort ends the loop early, and the
							// call then returns 0 at the check below.
							while (reader.read(buffer) != -1 && !isAborted()) {
								buffer.flip();
								output.append(buffer);
								int np = buffer.length();
								totalRead += np;
								buffer.clear();
								if (bytesTotal != -1 && listener != null) {
									listener.addProgress(totalRead);
								}
							}

							reader.close();
							inputStream.close();

							result = output.toString();

							FileLogger.logDebug(TAG, "ResultString: " + result.length());
						} else {
							// Use byte stream.

							if (len_ <= 0) {
								// Length is not set...
								len_ = 1000;
							}
							// A missing or zero length falls back to an initial capacity of 1000
							// bytes, and the output grows past that as needed.
							ByteArrayOutputStream output = new ByteArrayOutputStream(len_);

							byte[] buffer = new byte[10 * 1024];
							int read;
							while ((read = inputStream.read(buffer)) != -1) {
								if (isAborted()) {
									break;
								}
								output.write(buffer, 0, read);
							}

							inputStream.close();

							resultData = output.toByteArray();
							output.close();

							FileLogger.logDebug(TAG, "ResultData: " + resultData.length);
						}

						if (isAborted()) {
							return 0;
						}
					}

					// Only 2xx counts as success. 3xx and 4xx return -2, with result or resultData
					// holding the error body.
					if (responseCode >= 200 && responseCode < 300) {
						FileLogger.logDebug(TAG, "ResultSuccess: " + responseCode + " " + responseMessage + "\n\t" + (result.length() < 300 ? result : result.length()));
						return 1;
					}
					FileLogger.logDebug(TAG, "ResultError: " + responseCode + " " + responseMessage + "\n\t" + (result.length() < 300 ? result : result.length()));
					return -2;
				}
				// Reached only for statuses outside 200 to 499.
				result = Sure.getStringRes(R.string.error) + ": " + responseCode + " " + responseMessage;
			} finally {
				if (writer != null) {
					writer.close();
				}
				connection.disconnect();
			}
		} catch (MalformedURLException e) {
			result = "MalformedURLException: " + e.getMessage();
		} catch (FileNotFoundException e) {
			result = "FileNotFoundException: " + e.getMessage();
		} catch (UnsupportedEncodingException e) {
			result = "UnsupportedEncodingException: " + e.getMessage();
		} catch (ProtocolException e) {
			result = "IOException: " + e.getMessage();
		} catch (IOException e) {
			result = "IOException: " + e.getMessage();
		} catch (Exception e) {
			result = e.getMessage();
		}
		FileLogger.logError(TAG, "ResultError: " + result + ", Code: " + responseCode);
		if (isAborted()) {
			return 0;
		}
		return -1;
	}

	/**
	 * Keeps the text after the last forward slash or backslash and rejects . and .., e.g.
	 * a\b/c.txt gives c.txt, while .. gives an empty string that callers treat as no name.
	 */
	private static String baseName(String name) {
		int i = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		String base = name.substring(i + 1);
		if (base.equals(".") || base.equals("..")) {
			return "";
		}
		return base;
	}

	/**
	 * Splits on & into an insertion-ordered map of key to values, e.g. a=1&a=2&b&c= gives a:[1,2],
	 * b:[null], c:[null]. Keys are URL-decoded only when = follows a non-empty key, so a pair like
	 * =x keeps the raw text =x as its key, with a null value.
	 */
	public static Map<String, List<String>> parseQuery(String query) throws UnsupportedEncodingException {
		Map<String, List<String>> query_pairs = new LinkedHashMap<>();
		String[] pairs = query.split("&");
		for (String pair : pairs) {
			int idx = pair.indexOf("=");

			String key = null;

			if (idx > 0) {
				key = URLDecoder.decode(pair.substring(0, idx), "UTF-8");
			} else {
				key = pair;
			}
			if (!query_pairs.containsKey(key)) {
				query_pairs.put(key, new LinkedList<String>());
			}
			String value = idx > 0 && pair.length() > idx + 1 ? URLDecoder.decode(pair.substring(idx + 1), "UTF-8") : null;
			query_pairs.get(key).add(value);
		}
		return query_pairs;
	}

	/**
	 * Headers accumulate and are sent with every later request on this instance; adding the same
	 * name twice leaves the last value in effect.
	 */
	public void addHeader(String name, String value) {
		if (headers == null) {
			headers = new ArrayList<>();
		}
		headers.add(new Pair<>(name, value));
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getResponseMessage() {
		return responseMessage;
	}

	public String getResult() {
		return result;
	}

	@SuppressLint("DefaultLocale")
	boolean isTextType(String ct) {
		ct = ct.toLowerCase();
		for (int i = 0; i < TEXT_TYPES.length; i++) {
			if (TEXT_TYPES[i].endsWith("*")) {
				if (ct.startsWith(TEXT_TYPES[i].substring(0, TEXT_TYPES[i].length() - 1))) {
					return true;
				}
			} else if (ct.equals(TEXT_TYPES[i])) {
				return true;
			}
		}
		return false;
	}

	private static final Charset UTF8 = Charset.forName("UTF-8");

	/**
	 * Sends all of fileName's UTF-8 bytes as the request body and never saves the response to a
	 * file. With non-empty params the request becomes a multipart upload whose body part is named
	 * update; otherwise the bytes go alone as a JSON POST, and an empty string sends no body.
	 */
	public int postText(String actionURL, String params, String fileName) {
		byte[] binary = fileName.getBytes(UTF8);
		int len = binary.length;
		return doRequest(actionURL, params, false, false, null, binary, len);
	}
}
