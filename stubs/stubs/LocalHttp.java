// Part of the stand-ins (not part of the app): the JDK's HttpServer as the servers here use it.
package stubs;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/** An HTTP server on 127.0.0.1 with a free port, answering one path (and all below it) with one handler. */
public final class LocalHttp {
	private HttpServer http;

	/** Starts answering; returns the port. */
	public synchronized int start(String path, HttpHandler handler) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext(path, handler);
		http.start();
		return getPort();
	}

	public synchronized void stop() {
		if (http != null)
			http.stop(0);
		http = null;
	}

	public synchronized int getPort() {
		return http.getAddress().getPort();
	}
}
