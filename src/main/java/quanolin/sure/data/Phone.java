package quanolin.sure.data;

import java.io.Serializable;

/**
 * Telefon
 */
public class Phone implements Serializable {
	private static final long serialVersionUID = 421502637892135438L;

	/** Numer */
	private String tel;
	
	/** Nazwa podana przy rejestracji */
	private String name;

	/** Flaga */
	@SuppressWarnings("unused")
	private int flags;
	
	/** Informacja o tym, czy numer był już w udanym połączeniu */
	private int used;
	
	private boolean manual;

	/**
	 * Konstruktor
	 * @param tel nr
	 * @param name nazwa
	 * @param flags flaga
	 */
	public Phone(String tel, String name, int flags) {
		this.tel = tel;
		this.name = name;
		this.flags = flags;
		this.used = 0;
		this.manual = false;
	}

	/**
	 * Konstruktor
	 * @param tel nr
	 * @param manual informacja, o tym, czy numer został wpisany ręcznie
	 * @param used informacja, o tym, czy numer był już w udanym połączeniu
	 */
	public Phone(String tel, boolean manual, int used) {
		this.tel = tel;
		this.name = null;
		this.flags = 0;
		this.used = used;
		this.manual = manual;
	}

	/**
	 * A phone built from the number alone counts as entered by hand and not yet used.
	 */
	public Phone(String tel) {
		this.tel = tel;
		this.name = null;
		this.flags = 0;
		this.used = 0;
		this.manual = true;
	}

	public String getName() {
		// A missing name is returned as an empty string, never null.
		return name == null ? "" : name;
	}

	public String getTel() {
		return tel;
	}
	
	public int getUsed() {
		return used;
	}
	
	public boolean isManual() {
		return manual;
	}
	
	/**
	 * Informacja o tym, czy numer był już w udanym połączeniu
	 * @return czy był wykorzystywany
	 */
	public boolean isInUse() {
		// This is true for every positive state, including 2 and 3.
		return used >= 1;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof Phone)) {
			return false;
		}
		Phone p = (Phone) o;
		// Only the number decides equality; name, flags, used and manual are ignored. Two phones
		// without a number are equal.
		return ((p.tel == null && this.tel == null)||(this.tel != null && this.tel.equals(p.tel)));
	}
	
	/**
	 * Informacja o tym, czy na przedajnej ankiecie celowo został ustawiony tel na wolny
	 * @return czy wolny
	 */
	public boolean isUsedStateTwo() {
		return used == 2;
	}
	
	/**
	 * Informacja o tym, czy na przedajnej ankiecie tel został użyty ale null_phone
	 * @return czy null_phone
	 */
	public boolean isUsedStateThree() {
		return used == 3;
	}
	
	public void resetUsed() {
		used = 0;
	}
	
	@Override
	public int hashCode() {
		// Matches equals: it depends only on the number, and 327 is used when the number is null.
		if (this.tel == null)
		  return 327;
		else
		  return 327 + this.tel.hashCode();
	}

	/**
	 * Aktualizuje flagę - jest w użyciu
	 * @param used nowa flaga
	 * @return czy wartość była zmieniona
	 */
	public boolean updateUsed(int used) {
		// Returns false when the value is unchanged, so callers can tell whether anything changed.
		if (this.used == used)
			return false;
		
		this.used = used;
		
		return true;
	}

	@Override
	public String toString() {
		return tel + ((this.name == null || this.name.length() == 0) ? "" : " " + this.name);
	}
}
