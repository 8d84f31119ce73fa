package quanolin.sure.utils;

import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Simple SNTP client (RFC 4330): asks an NTP server for the time with one UDP request.
 * After a successful {@link #requestTime}, {@link #getNtpTime} is the server's time at the moment
 * of {@link #getNtpTimeReference}, a {@link SystemClock#elapsedRealtime} value.
 */
public class SntpClient {
	private static final int NTP_PORT = 123;
	private static final int NTP_PACKET_SIZE = 48;
	private static final int NTP_MODE_CLIENT = 3;
	private static final int NTP_MODE_SERVER = 4;
	private static final int NTP_MODE_BROADCAST = 5;
	private static final int NTP_VERSION = 3;
	private static final int NTP_LEAP_NOSYNC = 3;
	private static final int NTP_STRATUM_DEATH = 0;
	private static final int NTP_STRATUM_MAX = 15;

	private static final int ORIGINATE_TIME_OFFSET = 24;
	private static final int RECEIVE_TIME_OFFSET = 32;
	private static final int TRANSMIT_TIME_OFFSET = 40;

	// Seconds from 1 January 1900 (NTP era 0) to 1 January 1970
	private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;

	private long ntpTime;
	private long ntpTimeReference;
	private long roundTripTime;

	/**
	 * Sends an SNTP request to the given host and processes the response.
	 *
	 * @param host    host name of the server, optionally followed by ":port" (default 123)
	 * @param timeout network timeout in milliseconds
	 * @return true if the transaction was successful
	 */
	public boolean requestTime(String host, int timeout) {
		DatagramSocket socket = null;
		try {
			final long startTicks = SystemClock.elapsedRealtime();
			int port = NTP_PORT;
			int colon = host.lastIndexOf(':');
			if (colon > 0) {
				port = Integer.parseInt(host.substring(colon + 1));
				host = host.substring(0, colon);
			}
			InetAddress address = resolve(host, timeout);
			int remaining = (int) (timeout - (SystemClock.elapsedRealtime() - startTicks));
			if (address == null || remaining <= 0)
				throw new Exception("cannot resolve " + host + " within " + timeout + " ms");
			socket = new DatagramSocket();
			socket.setSoTimeout(remaining);
			byte[] buffer = new byte[NTP_PACKET_SIZE];
			DatagramPacket request = new DatagramPacket(buffer, buffer.length, address, port);

			// Mode 3 (client), version 3, leap indicator 0
			buffer[0] = NTP_MODE_CLIENT | (NTP_VERSION << 3);

			final long requestTime = System.currentTimeMillis();
			final long requestTicks = SystemClock.elapsedRealtime();
			writeTimeStamp(buffer, TRANSMIT_TIME_OFFSET, requestTime);

			socket.send(request);

			DatagramPacket response = new DatagramPacket(buffer, buffer.length);
			socket.receive(response);
			final long responseTicks = SystemClock.elapsedRealtime();
			final long responseTime = requestTime + (responseTicks - requestTicks);

			final byte leap = (byte) ((buffer[0] >> 6) & 0x3);
			final byte mode = (byte) (buffer[0] & 0x7);
			final int stratum = buffer[1] & 0xff;
			final long originateTime = readTimeStamp(buffer, ORIGINATE_TIME_OFFSET);
			final long receiveTime = readTimeStamp(buffer, RECEIVE_TIME_OFFSET);
			final long transmitTime = readTimeStamp(buffer, TRANSMIT_TIME_OFFSET);

			checkValidServerReply(leap, mode, stratum, transmitTime);

			long roundTrip = (responseTicks - requestTicks) - (transmitTime - receiveTime);
			long clockOffset = ((receiveTime - originateTime) + (transmitTime - responseTime)) / 2;

			ntpTime = responseTime + clockOffset;
			ntpTimeReference = responseTicks;
			roundTripTime = roundTrip;
		} catch (Exception e) {
			FileLogger.logDebug("SntpClient", "request time failed: " + e);
			return false;
		} finally {
			if (socket != null)
				socket.close();
		}
		return true;
	}

	/**
	 * Looks the host name up, waiting no longer than the timeout; null when no address came.
	 */
	private static InetAddress resolve(final String host, int timeout) throws InterruptedException {
		final InetAddress[] result = new InetAddress[1];
		Thread lookup = new Thread("SntpClient lookup") {
			@Override
			public void run() {
				try {
					InetAddress address = InetAddress.getByName(host);
					synchronized (result) {
						result[0] = address;
					}
				} catch (Exception e) {
					FileLogger.logDebug("SntpClient", "lookup failed: " + e);
				}
			}
		};
		lookup.setDaemon(true);
		lookup.start();
		lookup.join(timeout);
		synchronized (result) {
			return result[0];
		}
	}

	public long getNtpTime() {
		return ntpTime;
	}

	public long getNtpTimeReference() {
		return ntpTimeReference;
	}

	public long getRoundTripTime() {
		return roundTripTime;
	}

	private static void checkValidServerReply(byte leap, byte mode, int stratum, long transmitTime) throws Exception {
		if (leap == NTP_LEAP_NOSYNC)
			throw new Exception("unsynchronized server");
		if (mode != NTP_MODE_SERVER && mode != NTP_MODE_BROADCAST)
			throw new Exception("untrusted mode: " + mode);
		if (stratum == NTP_STRATUM_DEATH || stratum > NTP_STRATUM_MAX)
			throw new Exception("untrusted stratum: " + stratum);
		if (transmitTime == 0)
			throw new Exception("zero transmitTime");
	}

	private static long read32(byte[] buffer, int offset) {
		return ((long) (buffer[offset] & 0xff) << 24)
				| ((long) (buffer[offset + 1] & 0xff) << 16)
				| ((long) (buffer[offset + 2] & 0xff) << 8)
				| (long) (buffer[offset + 3] & 0xff);
	}

	/**
	 * Reads an NTP time stamp at the given offset and returns it as milliseconds since 1970.
	 */
	private static long readTimeStamp(byte[] buffer, int offset) {
		long seconds = read32(buffer, offset);
		long fraction = read32(buffer, offset + 4);
		if (seconds == 0 && fraction == 0)
			return 0;
		return ((seconds - OFFSET_1900_TO_1970) * 1000) + ((fraction * 1000L) / 0x100000000L);
	}

	/**
	 * Writes the given time (milliseconds since 1970) as an NTP time stamp at the given offset.
	 */
	private static void writeTimeStamp(byte[] buffer, int offset, long time) {
		long seconds = time / 1000L;
		long milliseconds = time - seconds * 1000L;
		seconds += OFFSET_1900_TO_1970;

		buffer[offset++] = (byte) (seconds >> 24);
		buffer[offset++] = (byte) (seconds >> 16);
		buffer[offset++] = (byte) (seconds >> 8);
		buffer[offset++] = (byte) (seconds);

		long fraction = milliseconds * 0x100000000L / 1000L;
		buffer[offset++] = (byte) (fraction >> 24);
		buffer[offset++] = (byte) (fraction >> 16);
		buffer[offset++] = (byte) (fraction >> 8);
		// Low byte random, as recommended, so the request cannot be predicted
		buffer[offset] = (byte) (Math.random() * 255.0);
	}
}
