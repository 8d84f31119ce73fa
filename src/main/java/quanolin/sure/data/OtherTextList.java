package quanolin.sure.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Maps a key of row, column and alternate code to a text; it can be cloned, serialized and sent
 * through a Parcel.
 */
public class OtherTextList implements Serializable, Cloneable, Parcelable {
	private final static long serialVersionUID = -7538425455997635618L;

	/**
	 * Klasa identyfikująca szczegóły kodu alternatywnego
	 */
	public static class OtherTextRef implements Serializable, Cloneable {
		private final static long serialVersionUID = -6649375722613172473L;

		/** referencja do wiersza tabeli */
		private final short rowOrd;

		/** referencja do kolumny tabeli wielokrotnego wyboru */
		private final short colCode;
		
		/** Kod alternatywny */
		private final short altCode;
		
		/**
		 * Konstruktor kodu alternatywnego
		 */
		public OtherTextRef(short altCode) {
			// Row and column are set to 0, so a key built from an alternate code alone equals the
			// three-part key (0, 0, altCode).
			this.rowOrd = 0;
			this.colCode = 0;
			this.altCode = altCode;
		}

		/**
		 * Konstruktor
		 * @param rowOrd referencja do wiersza tabeli
		 * @param colCode referencja do kolumny tabeli wielokrotnego wyboru
		 */
		public OtherTextRef(short rowOrd, short colCode, short altCode) {
			this.rowOrd = rowOrd;
			this.colCode = colCode;
			this.altCode = altCode;
		}

		/**
		 * Zwraca alternatywny kod 
		 * @return kod alternatywny
		 */
		public short getAltCode() {
			return altCode;
		}

		/**
		 * Zwraca kod kolumny
		 * @return kod kolumny
		 */
		public short getColCode() {
			return colCode;
		}
		
		@Override
		public boolean equals(Object o) {
			if (! (o instanceof OtherTextRef))
				return false;
			else {
				OtherTextRef t = (OtherTextRef) o;

				return (rowOrd == t.rowOrd && colCode == t.colCode && altCode == t.altCode);
			}
		}
		
		/**
		 * Zwraca kod wiersza
		 * @return kod wiersza
		 */
		public short getRowOrd() {
			return rowOrd;
		}
		
		@Override
		public int hashCode() {
			// The hash is a plain sum, so keys with the same total share a bucket, e.g. (1, 2, 0)
			// and (0, 0, 3) both give 4349; equals still tells them apart.
			return (rowOrd + 4343 + colCode + altCode);
		}
	}
	
	/**
	 * Lista pytań "inny czym"
	 */
	private HashMap<OtherTextRef, String> otherText = new HashMap<OtherTextRef, String>();

	/**
	 * Konstruktor
	 */
	public OtherTextList() {}

	/**
	 * Odczytuje listę "inne czym" z Parcel
	 * @param source Parcel
	 */
	private OtherTextList(Parcel source) {
		// Reads in the order writeToParcel writes: the count, then for each entry row, column and
		// alternate code as ints, then the text.
		int count = source.readInt();
		
		for (int i = 0; i < count; i ++) {
			// The values were written as widened shorts, so narrowing them back restores them
			// exactly.
			short rowOrd = (short) source.readInt();
			short colCode = (short) source.readInt();
			short altCode = (short) source.readInt();
			String text = source.readString();
			otherText.put(new OtherTextRef(rowOrd, colCode, altCode), text);
		}
	}

	/**
	 * Usuwa pytania "inne czym"
	 */
	public void clear() {
		otherText.clear();
	}

	@SuppressWarnings("unchecked")
	@Override
	public OtherTextList clone() throws CloneNotSupportedException {
		OtherTextList clone = (OtherTextList) super.clone();

		// The map is copied, so put and remove on the clone leave the original untouched; keys and
		// texts are shared.
		clone.otherText = (HashMap<OtherTextRef, String>) otherText.clone();

		return clone;
	}

	/**
	 * Zwraca teksty "inne czym"
	 * @return teksty "inne czym"
	 */
	public Set<Map.Entry<OtherTextRef, String>> getEntries() {
		// This is the live entry set, so removing through it changes this list.
		return otherText.entrySet();
	}

	/**
	 * Zwraca teksty "inne czym" dla pytania (pary kód wiersza, kod kolumny)
	 * @param rowOrd referencja do wiersza tabeli
	 * @param colCode referencja do kolumny tabeli wielokrotnego wyboru
	 * @return teksty
	 */
	public Set<Map.Entry<Short, String>> getAltTexts(short rowOrd, short colCode) {
		// Builds a new map keyed by alternate code; changes to the result do not reach this list.
		HashMap<Short, String> items = new HashMap<Short, String>();
		
		for (Map.Entry<OtherTextRef, String> item : otherText.entrySet()) {
			if (item.getKey().rowOrd == rowOrd && item.getKey().colCode == colCode) {
				items.put(item.getKey().altCode, item.getValue());
			}
		}

		return items.entrySet();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Zwraca tekst
	 * @param rowOrd kod wiersza
	 * @param colCode kod kolumny
	 */
	public String getText(short rowOrd, short colCode) {
		// Reads only the entry with alternate code 0, the same one getTextByRef(rowOrd, colCode,
		// 0) returns.
		return otherText.get(new OtherTextRef(rowOrd, colCode, (short) 0));
	}

	/**
	 * Zwraca tekst
	 * @param rowOrd kod wiersza
	 * @param colCode kod kolumny
	 * @param altCode alternatywny kod
	 */
	public String getTextByRef(short rowOrd, short colCode, short altCode) {
		return otherText.get(new OtherTextRef(rowOrd, colCode, altCode));
	}

	/**
	 * Zwraca tekst
	 * @param altCode alternatywny kod
	 */
	public String getTextByAltCode(short altCode) {
		// Finds only texts stored with row 0 and column 0.
		return otherText.get(new OtherTextRef(altCode));
	}

	/**
	 * Ustawia tekst
	 * @param rowOrd kod wiersza
	 * @param colCode kod kolumny
	 */
	public String putText(short rowOrd, short colCode, String text) {
		return otherText.put(new OtherTextRef(rowOrd, colCode, (short) 0), text);
	}

	/**
	 * Ustawia tekst
	 * @param rowOrd kod wiersza
	 * @param colCode kod kolumny
	 * @param altCode alternatywny kod
	 */
	public String putTextByRef(short rowOrd, short colCode, short altCode, String text) {
		return otherText.put(new OtherTextRef(rowOrd, colCode, altCode), text);
	}

	/**
	 * Ustawia tekst
	 * @param altCode alternatywny kod
	 */
	public String putTextByAltCode(short altCode, String text) {
		return otherText.put(new OtherTextRef(altCode), text);
	}
	
	/**
	 * Usuwa tekst przez kod wiersza i kolumny
	 * @param rowOrd kod wiersza
	 * @param colCode kod kolumny
	 */
	public void removeByRowAndCol(short rowOrd, short colCode) {
		// Keys are gathered first and removed after the loop, because removing from the HashMap
		// while iterating it throws ConcurrentModificationException.
		ArrayList<OtherTextRef> toRemove = new ArrayList<OtherTextRef>();
		
		for (Map.Entry<OtherTextRef, String> item : otherText.entrySet()) {
			if (item.getKey().rowOrd == rowOrd && item.getKey().colCode == colCode) {
				toRemove.add(new OtherTextRef(rowOrd, colCode, item.getKey().altCode));
			}
		}
		
		for (OtherTextRef removeKey : toRemove) {
			otherText.remove(removeKey);
		}
	}
	
	/**
	 * Usuwa tekst przez kod wiersza
	 * @param rowOrd kod wiersza
	 */
	public void removeByRow(short rowOrd) {
		ArrayList<OtherTextRef> toRemove = new ArrayList<OtherTextRef>();
		
		for (Map.Entry<OtherTextRef, String> item : otherText.entrySet()) {
			if (item.getKey().rowOrd == rowOrd) {
				toRemove.add(new OtherTextRef(rowOrd, item.getKey().colCode, item.getKey().altCode));
			}
		}
		
		for (OtherTextRef removeKey : toRemove) {
			otherText.remove(removeKey);
		}
	}

	/**
	 * Usuwa tekst
	 * @param rowOrd kod wiersza
	 * @param colCode kod kolumny
	 */
	public void removeText(short rowOrd, short colCode) {
		// Removes only the entry with alternate code 0; other alternate codes for this row and
		// column stay.
		otherText.remove(new OtherTextRef(rowOrd, colCode, (short) 0));
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Entries are written in map iteration order; the reader puts them back into a map, so the
		// order does not matter.
		dest.writeInt(otherText.keySet().size());
		
		for (OtherTextRef key : otherText.keySet()) {
			dest.writeInt(key.rowOrd);
			dest.writeInt(key.colCode);
			dest.writeInt(key.altCode);
			dest.writeString(otherText.get(key));
		}

	}

	public static final Parcelable.Creator<OtherTextList> CREATOR = new Parcelable.Creator<OtherTextList>() {

		@Override
		public OtherTextList createFromParcel(Parcel source) {
			return new OtherTextList(source);
		}

		@Override
		public OtherTextList[] newArray(int size) {
			return new OtherTextList[size];
		}
	};
}
