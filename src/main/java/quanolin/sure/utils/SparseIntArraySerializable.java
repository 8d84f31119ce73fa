package quanolin.sure.utils;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A Serializable stand-in for android.util.SparseIntArray, so it can live inside a stored form:
 * int keys mapped to int values, the keys kept in ascending order.
 */
public class SparseIntArraySerializable implements Serializable {
	/**
	 * Changing this UID makes stored forms unreadable.
	 */
	private static final long serialVersionUID = 3184302279128470241L;

	private int[] keys;
	private int[] values;
	private int size;

	public SparseIntArraySerializable() {
		this(10);
	}

	public SparseIntArraySerializable(int initialCapacity) {
		if (initialCapacity < 1) initialCapacity = 1;
		keys = new int[initialCapacity];
		values = new int[initialCapacity];
		size = 0;
	}

	public int size() {
		return size;
	}

	public int keyAt(int index) {
		if (index < 0 || index >= size) throw new ArrayIndexOutOfBoundsException(index);
		return keys[index];
	}

	public int valueAt(int index) {
		if (index < 0 || index >= size) throw new ArrayIndexOutOfBoundsException(index);
		return values[index];
	}

	/**
	 * Index of the key, or a negative number when it is absent.
	 */
	public int indexOfKey(int key) {
		return Arrays.binarySearch(keys, 0, size, key);
	}

	/**
	 * Index of the first entry (lowest key) holding the value, or -1.
	 */
	public int indexOfValue(int value) {
		for (int i = 0; i < size; i++) {
			if (values[i] == value) return i;
		}
		return -1;
	}

	/**
	 * Adds the mapping, replacing the value when the key is already present.
	 */
	public void put(int key, int value) {
		int i = Arrays.binarySearch(keys, 0, size, key);
		if (i >= 0) {
			values[i] = value;
			return;
		}
		i = ~i;
		if (size == keys.length) {
			int capacity = keys.length * 2;
			keys = Arrays.copyOf(keys, capacity);
			values = Arrays.copyOf(values, capacity);
		}
		System.arraycopy(keys, i, keys, i + 1, size - i);
		System.arraycopy(values, i, values, i + 1, size - i);
		keys[i] = key;
		values[i] = value;
		size++;
	}

	public void removeAt(int index) {
		if (index < 0 || index >= size) throw new ArrayIndexOutOfBoundsException(index);
		System.arraycopy(keys, index + 1, keys, index, size - index - 1);
		System.arraycopy(values, index + 1, values, index, size - index - 1);
		size--;
	}
}
