/*
 * An inclusive range of positions from start to end with a hidden-mode flag; overlaps treats both
 * ranges as closed, and equals and hashCode use all three fields.
 */
package quanolin.sure.data;

import java.io.Serializable;

public class AudioInterval implements Serializable {
	private static final long serialVersionUID = 5822565018937071706L;
	
	private int start, end;
    private boolean hiddenMode;

    public AudioInterval(int start, int end, boolean hideAlt) {
    	this.start = start;
    	this.end = end;
    	this.hiddenMode = hideAlt;
    }

	public int getEnd() {
		return end;
	}

	public int getStart() {
		return start;
	}

	public boolean isHiddenMode() {
		return hiddenMode;
	}

	public boolean overlaps(int posStart, int posEnd) {
		// Closed-interval test: 10..20 overlaps 20..30 because 10<=30 and 20<=20, but it does not
		// overlap 21..30 because 21<=20 fails.
		return start<=posEnd && posStart<=end;
	}

	@Override
	public boolean equals(Object o) {
		if(!(o instanceof AudioInterval))
			return false;
		AudioInterval a = (AudioInterval)o;
		return a.start==start && a.end==end && a.hiddenMode==hiddenMode;
	}

	@Override
	public int hashCode() {
		int h = start+319+end;
		h += hiddenMode?1:0;
		return h;
	}
}
