package stubs.ntp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * Stand-in for an NTP server (pool.ntp.org) on this machine: a small SNTP server (RFC 4330) on
 * 127.0.0.1 and a free UDP port that answers each client request with this machine's clock, stratum 1.
 * The app is pointed at it through its "ntp_server" setting as "127.0.0.1:port" ({@link #getAddress}).
 */
public class SntpServer implements AutoCloseable {
	// Seconds from 1 January 1900 (NTP era 0) to 1 January 1970
	private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;

	private final DatagramSocket socket;

	public SntpServer() throws SocketException {
		socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(this::serve, "SntpServer");
		thread.setDaemon(true);
		thread.start();
	}

	/** "127.0.0.1:port", the value for the app's ntp_server setting. */
	public String getAddress() {
		return socket.getLocalAddress().getHostAddress() + ":" + socket.getLocalPort();
	}

	private void serve() {
		byte[] buffer = new byte[48];
		while (!socket.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				long received = System.currentTimeMillis();
				if (packet.getLength() < 48 || (buffer[0] & 0x7) != 3)
					continue;
				// The client's transmit time becomes the originate time of the answer
				System.arraycopy(buffer, 40, buffer, 24, 8);
				buffer[0] = (byte) ((buffer[0] & 0x38) | 4); // leap 0, the client's version, mode 4 (server)
				buffer[1] = 1; // stratum 1: a primary reference
				buffer[2] = 6;
				buffer[3] = (byte) -20;
				for (int i = 4; i < 12; i++)
					buffer[i] = 0;
				System.arraycopy("LOCL".getBytes(), 0, buffer, 12, 4);
				writeTimeStamp(buffer, 16, received);
				writeTimeStamp(buffer, 32, received);
				writeTimeStamp(buffer, 40, System.currentTimeMillis());
				socket.send(new DatagramPacket(buffer, 48, packet.getSocketAddress()));
			} catch (IOException e) {
				// closed, or a bad packet: go on until closed
			}
		}
	}

	private static void writeTimeStamp(byte[] buffer, int offset, long time) {
		long seconds = time / 1000L + OFFSET_1900_TO_1970;
		long fraction = (time % 1000L) * 0x100000000L / 1000L;
		for (int i = 0; i < 4; i++) {
			buffer[offset + i] = (byte) (seconds >> (24 - 8 * i));
			buffer[offset + 4 + i] = (byte) (fraction >> (24 - 8 * i));
		}
	}

	@Override
	public void close() {
		socket.close();
	}
}
