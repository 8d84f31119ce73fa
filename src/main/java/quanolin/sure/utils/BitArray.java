/*
 * Stores a fixed-length sequence of booleans packed eight per byte, most significant bit first:
 * bit n sits in byte n/8 under mask 1 << (7 - n%8). The length is fixed at construction. isSet and
 * setBit reject indexes outside it, and clone and toBytes each hand out a clone of the byte array.
 */
package quanolin.sure.utils;

import java.io.ByteArrayOutputStream;

public class BitArray {
	/**
	 * Maps each nibble value 0 to 15 to its four ASCII binary digits, which toString uses to print
	 * whole bytes.
	 */
	private static final byte[][] BIT_STRINGS = {
			{'0', '0', '0', '0'},
			{'0', '0', '0', '1'},
			{'0', '0', '1', '0'},
			{'0', '0', '1', '1'},
			{'0', '1', '0', '0'},
			{'0', '1', '0', '1'},
			{'0', '1', '1', '0'},
			{'0', '1', '1', '1'},
			{'1', '0', '0', '0'},
			{'1', '0', '0', '1'},
			{'1', '0', '1', '0'},
			{'1', '0', '1', '1'},
			{'1', '1', '0', '0'},
			{'1', '1', '0', '1'},
			{'1', '1', '1', '0'},
			{'1', '1', '1', '1'}
	};

	private byte[] bits;
	private int bitCount;

	/**
	 * Example: n = 10 gives 10 % 8 = 2, so the mask is 1 << 5 = 0x20, in byte 1.
	 */
	private static int bitMask(int n) {
		return 1 << (7 - n % 8);
	}

	private static int byteIndex(int n) {
		return n / 8;
	}

	private BitArray(BitArray bitArray) {
		bitCount = bitArray.bitCount;
		bits = bitArray.bits.clone();
	}

	public BitArray(boolean[] values) {
		bitCount = values.length;
		// Rounds up, e.g. 10 bits need 2 bytes; the padding bits stay zero because setBit rejects
		// indexes at or past bitCount, which keeps byte-wise equals and hashCode consistent.
		bits = new byte[(bitCount + 7) / 8];
		for (int i=0; i<bitCount; i++) {
			setBit(i, values[i]);
		}
	}

	public boolean isSet(int n) {
		if (n < 0 || n >= bitCount) {
			throw new ArrayIndexOutOfBoundsException(Integer.toString(n));
		}
		return (bits[byteIndex(n)] & bitMask(n)) != 0;
	}

	public void setBit(int n, boolean value) {
		if (n < 0 || n >= bitCount) {
			throw new ArrayIndexOutOfBoundsException(Integer.toString(n));
		}
		int a = byteIndex(n);
		int mask = bitMask(n);
		if (value) {
			bits[a] |= mask;
		} else {
			bits[a] &= ~mask;
		}
	}

	@Override
	public Object clone() {
		return new BitArray(this);
	}

	public byte[] toBytes() {
		return bits.clone();
	}

	@Override
	public boolean equals(Object object) {
		if (object == this) return true;
		if (object == null || !(object instanceof BitArray)) return false;
		BitArray other = (BitArray) object;
		// Equal bitCount implies equal array length, so the byte loop cannot run past other.bits.
		if (other.bitCount != bitCount) return false;
		for (int i = 0; i < bits.length; i++) {
			if (!(bits[i] == other.bits[i])) return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		int hash = 0;
		for (int i = 0; i < bits.length; i++) {
			hash = hash * 31 + bits[i];
		}
		return hash ^ bitCount;
	}

	@Override
	public String toString() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Every byte but the last prints as eight digits followed by a space, or by a newline
		// after each eighth byte; the last byte prints bit by bit only up to bitCount. Example: 10
		// bits give eight digits, a space, then two digits; zero bits give an empty string.
		for (int i = 0; i < bits.length - 1; i++) {
			baos.write(BIT_STRINGS[bits[i] >> 4 & 0xF], 0, 4);
			baos.write(BIT_STRINGS[bits[i] & 0xF], 0, 4);
			baos.write(i % 8 == 7 ? '\n' : ' ');
		}
		for (int i = Math.max(0, 8 * (bits.length-1)); i < bitCount; i++) {
			baos.write(isSet(i) ? '1' : '0');
		}
		return new String(baos.toByteArray());
	}

}
