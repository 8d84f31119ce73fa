/*
 * Builds one SSLSocketFactory on first use and hands it to HttpsURLConnection, either as the
 * process default or for a single connection. The factory wraps a TLS context's own factory. On
 * each socket it creates, it adds TLS 1.2 and 1.3 to the enabled protocols where the socket
 * supports them. If the context cannot be built, the platform's default factory is used as it is.
 */
package quanolin.sure.utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * TLS settings for the app's HTTPS connections: the platform's trust store and host name checks,
 * with TLS 1.2 (and 1.3 where the platform has it) switched on also where it is off by default.
 */
public class HttpSec {
	private static HttpSec instance;
	private final SSLSocketFactory socketFactory;

	private HttpSec() {
		SSLSocketFactory factory;
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			// Null arguments make the context use the default key managers, trust managers and
			// random source.
			context.init(null, null, null);
			factory = new ModernTlsSocketFactory(context.getSocketFactory());
		} catch (Exception e) {
			FileLogger.logErrorWithError("HttpSec", "Cannot create SSL context", e);
			// This fallback factory does not add any protocols to its sockets.
			factory = HttpsURLConnection.getDefaultSSLSocketFactory();
		}
		socketFactory = factory;
	}

	public static synchronized HttpSec getInstance() {
		if (instance == null)
			instance = new HttpSec();
		return instance;
	}

	/**
	 * Makes the socket factory the default of every HttpsURLConnection opened afterwards.
	 */
	public static void installDefaultSsl() {
		HttpsURLConnection.setDefaultSSLSocketFactory(getInstance().socketFactory);
	}

	public void applyTo(HttpsURLConnection connection) {
		connection.setSSLSocketFactory(socketFactory);
	}

	private static class ModernTlsSocketFactory extends SSLSocketFactory {
		private final SSLSocketFactory base;

		ModernTlsSocketFactory(SSLSocketFactory base) {
			this.base = base;
		}

		private Socket enableProtocols(Socket socket) {
			if (socket instanceof SSLSocket) {
				SSLSocket ssl = (SSLSocket) socket;
				List<String> supported = Arrays.asList(ssl.getSupportedProtocols());
				List<String> enabled = new ArrayList<>(Arrays.asList(ssl.getEnabledProtocols()));
				// Protocols already enabled stay, and new ones are appended only when supported.
				// For example, enabled TLSv1 and TLSv1.1, with TLSv1.2 supported but not TLSv1.3,
				// give TLSv1, TLSv1.1, TLSv1.2.
				for (String protocol : new String[] { "TLSv1.2", "TLSv1.3" }) {
					if (supported.contains(protocol) && !enabled.contains(protocol))
						enabled.add(protocol);
				}
				ssl.setEnabledProtocols(enabled.toArray(new String[0]));
			}
			// A socket that is not an SSLSocket is returned without any change.
			return socket;
		}

		/**
		 * Cipher suites are passed through from the wrapped factory; only the protocols are
		 * changed.
		 */
		@Override
		public String[] getDefaultCipherSuites() {
			return base.getDefaultCipherSuites();
		}

		@Override
		public String[] getSupportedCipherSuites() {
			return base.getSupportedCipherSuites();
		}

		@Override
		public Socket createSocket() throws IOException {
			return enableProtocols(base.createSocket());
		}

		/**
		 * Layers TLS over an already connected socket, and its protocols are set the same way as
		 * for a new socket.
		 */
		@Override
		public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
			return enableProtocols(base.createSocket(s, host, port, autoClose));
		}

		@Override
		public Socket createSocket(String host, int port) throws IOException {
			return enableProtocols(base.createSocket(host, port));
		}

		@Override
		public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
			return enableProtocols(base.createSocket(host, port, localHost, localPort));
		}

		@Override
		public Socket createSocket(InetAddress host, int port) throws IOException {
			return enableProtocols(base.createSocket(host, port));
		}

		@Override
		public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
			return enableProtocols(base.createSocket(address, port, localAddress, localPort));
		}
	}
}
