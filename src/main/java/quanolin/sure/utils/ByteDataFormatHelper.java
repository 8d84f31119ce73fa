/*
 * Reads and writes little-endian binary values over the DataInputStream or DataOutputStream passed
 * to the constructor, so each instance serves only the direction it was built for. Strings are a
 * two-byte little-endian length followed by bytes in the current charset, which is cp1251 unless
 * setCodepage picks another. On the write side, string bytes and keyed-long bytes are XOR-ed with
 * a key set by setKey or writeKeyedLong. byteCount totals the bytes moved through this helper.
 */
package quanolin.sure.utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Data transfer helper functions and other
 */
public class ByteDataFormatHelper {
	/**
	 * Used until setCodepage chooses another charset, and restored by setCodepage(0).
	 */
	private static Charset defaultCharset = Charset.forName("cp1251");
	private Charset charset = defaultCharset;

	private DataInputStream input;
	private DataOutputStream output;
	/**
	 * Sum of the bytes read or written through this helper's methods. It is kept apart from
	 * output.size(), which the XOR key positions use.
	 */
	private int byteCount;
	private byte[] xorKey;
	private int keyOffset; // Shift past start of key

	/**
	 * The key is indexed by absolute position plus keyOffset, wrapping around its length. For
	 * example, with a three-byte key, keyOffset 1 and offset 5, the index is (5+1)%3 = 0 and the
	 * result is (byte)(53 + key[0]). With no key it returns 0, so the XOR leaves bytes unchanged.
	 */
	private byte keyByte(int offset) {
		if (null == xorKey) return 0;
		return (byte) (53 + xorKey[(offset + keyOffset) % xorKey.length]);
	}

	/**
	 * Swaps the two bytes, masking after the shift so the sign does not leak. For example, 0x1234
	 * becomes 0x3412, and 0xFF00 becomes 0x00FF because (value >> 8) sign-extends to -1 before the
	 * & 0xFF.
	 */
	public static short swapShortBytes(short value) {
		return (short) (((value & 0xFF) << 8) + ((value >> 8) & 0xFF));
	}

	public ByteDataFormatHelper(DataOutputStream stream) {
		output = stream;
		byteCount = 0;
	}

	public ByteDataFormatHelper(DataInputStream stream) {
		input = stream;
		byteCount = 0;
	}

	public int getByteCount() {return byteCount;}

	public void writeByte(byte data) throws IOException {
		byteCount += 1;
		output.writeByte(data);
	}

	public void writeInt(int data) throws IOException {
		// DataOutputStream writes big-endian, so reversing first puts the low byte on the stream
		// first. For example, 1 is written as 01 00 00 00.
		int tmp = Integer.reverseBytes(data);

		output.writeInt(tmp);
		byteCount += 4;
	}

	public void writeDouble(double data) throws IOException {
		long tmp = Long.reverseBytes(Double.doubleToLongBits(data));
		output.writeLong(tmp);
		byteCount += 8;
	}

	public void writeFloat(float data) throws IOException {
		int tmp = Integer.reverseBytes(Float.floatToIntBits(data));

		output.writeInt(tmp);
		byteCount += 4;
	}

	public void writeIntAsFloat(int innerInt) throws IOException {
		writeFloat((float) innerInt);
	}

	public void writeString(String data) throws IOException {
		// Null is written as length 0, the same as an empty string, so reading it back gives ""
		// and not null.
		if (null == data) {
			writeShort((short) 0);
			return;
		}

		byte[] strBytes = data.getBytes(charset);
		writeShort((short) strBytes.length);
		for (int i = 0; i < strBytes.length; i++) {
			// output.size() counts every byte already written to this DataOutputStream, not only
			// bytes written through this helper. The same string therefore gets different key
			// bytes at different stream positions.
			output.writeByte(strBytes[i] ^ keyByte(output.size()));
		}
		// The two-byte length prefix was already counted inside writeShort, so only the payload is
		// added here.
		byteCount += strBytes.length;
	}

	/**
	 * Sets the XOR key with the value as its offset, then writes the value as a little-endian
	 * long whose bytes are XOR-ed with the key. The key stays set for the strings that follow.
	 */
	public void writeKeyedLong(String key, long data) throws IOException {
		setKey(key, data);
		for (int i = 0; i < 8; i++) {
			// Emits the long lowest byte first. Each byte is XOR-ed with the key byte for its own
			// stream position.
			output.writeByte((byte) (data >> (8 * i)) ^ keyByte(output.size()));
		}
		byteCount += 8;
	}

	public void writeShort(short data) throws IOException {
		short tmp = swapShortBytes(data);
		output.writeShort(tmp);
		byteCount += 2;
	}


	public byte readByte() throws IOException {
		try {
			// The byte is counted before the read, so a failed read still raises byteCount.
			byteCount += 1;
			return input.readByte();
		} catch (Throwable T){throw uncheckedThrow (T);}

	}

	public byte[] readBytes(int len) throws IOException {
		try {
			byte[] tmp = new byte[len];
			for (int i = 0; i < len; i++)
				tmp[i] = input.readByte();

			byteCount += len;
			return tmp;
		} catch (Throwable T){throw uncheckedThrow (T);}
	}

	public double readDouble() throws IOException {
		return Double.longBitsToDouble(readLong());
	}

	public int readInt() throws IOException {
		// Assembles the int lowest byte first. For example, bytes 01 02 03 04 give 0x04030201.
		byte[] tmp = readBytes(4);
		int[] u = new int[]{tmp[0] & 0xFF, tmp[1] & 0xFF, tmp[2] & 0xFF, tmp[3] & 0xFF};
		return (u[3] << 24) | (u[2] << 16) | (u[1] << 8) | u[0];
	}

	public long readLong() throws IOException {
		byte[] tmp = readBytes(8);

		long sum = 0;
		for (int i = 0; i < 8; i++) {
			// Each unsigned byte is shifted to its little-endian place; because the bit ranges do
			// not overlap, the sum works as an OR.
			sum += ((long) (tmp[i] & 0xFF)) << 8 * i;
		}
		return sum;
	}

	public short readShort() throws IOException {
		try {
			short tmp = input.readShort();

			// Counted only after the read succeeds.
			byteCount += 2;
			return swapShortBytes(tmp);
		} catch (Throwable T){throw uncheckedThrow (T);}
	}

	public String readString() throws IOException {
		try {
			// The length is counted inside readShort. The bytes that follow are decoded with the
			// current charset without any key XOR.
			short len = readShort();
			byte[] tmp = new byte[len];

			for (int i = 0; i < len; i++) {
				tmp[i] = input.readByte();
			}
			String str = new String(tmp, charset);

			byteCount += len;
			return str;
		} catch (Throwable T){throw uncheckedThrow (T);}
	}

	public String readNullableString(boolean isNull) throws IOException {
		try {
			short len = readShort();

			// A length of -1 means null only when the caller passes isNull. Otherwise the length
			// is used as it stands.
			if (isNull && (len == -1)) return null;

			byte[] tmp = new byte[len];
			for (int i = 0; i < len; i++) {
				tmp[i] = input.readByte();
			}

			String str = new String(tmp, charset);
			byteCount += len;
			return str;
		} catch (Throwable T){throw uncheckedThrow (T);}
	}

	/**
	 * The cast to T is unchecked and erased, so the original throwable reaches the caller
	 * unchanged while the methods above still declare only IOException. The RuntimeException
	 * return type lets callers write "throw uncheckedThrow(T)" so the compiler sees the branch
	 * end.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException uncheckedThrow (Throwable t) throws T
	{ throw (T)t; // Rethrows any throwable without declaring it
	}

	/**
	 * Maps 65001 to "utf8" and any other nonzero value to "cp" plus the number, so 866 becomes
	 * "cp866". An unknown name is logged, the charset falls back to the default through
	 * setCodepage(0), and the method returns false.
	 */
	public boolean setCodepage(int codepage) {
		if (codepage != 0) {
			String sCharset = codepage == 65001? "utf8" : "cp" + codepage;
			try {
				charset = Charset.forName(sCharset);
				return true;
			} catch (Exception ex) {
				FileLogger.logErrorToFileWithError("SureByteDataFormatHelper","Error setting codepage " + codepage, ex);
				setCodepage(0);
				return false;
			}
		}
		charset = defaultCharset;

		return true;
	}

	/**
	 * The key text is encoded with the current charset, so calling setCodepage first changes the
	 * key bytes. For example, offset 10 with a four-byte key gives keyOffset 2. A null or empty
	 * key clears the key.
	 */
	public void setKey(String key, long offset) {
		keyOffset = 0;
		if (null != key && key.length() != 0) {
			xorKey = key.getBytes(charset);
			keyOffset = (int) (offset % xorKey.length);
		} else xorKey = null;
	}
}
