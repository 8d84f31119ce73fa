/*
 * Holds an item's type and flag bits and tests fixed bit masks: 4 for required, 2 for optional,
 * and both 8 and 64 together for combined, so flags 72 pass isCombined while 64 alone does not.
 */
package quanolin.sure.utils;

/**
 * Item type together with its flag bits.
 */
public class ItemFlags {
	private short type;
	private int flags;
	private boolean flagged;

	public ItemFlags(short type, int flags) {
		this.type = type;
		this.flags = flags;
		flagged = false;
	}

	public ItemFlags(short type, int flags, boolean enabled) {
		this.type = type;
		this.flags = flags;
		flagged = enabled;
	}

	public short getType() {
		return type;
	}

	public boolean isRequired() {
		return (flags & 4) != 0;
	}

	public boolean isCombined() {
		return (flags & 72) == 72;
	}

	public boolean isOptional() {
		return (flags & 2) != 0;
	}

	public boolean isEnabled() {
		return flagged;
	}
}
