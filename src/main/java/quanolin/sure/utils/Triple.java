package quanolin.sure.utils;

import java.io.Serializable;

/**
 * Three values kept together, e.g. the pending result of a dialog (question code, sub code,
 * marker index). Serializable because pending dialog results are saved with the activity state.
 */
public class Triple<A, B, C> implements Serializable {
	private static final long serialVersionUID = 1L;

	public final A first;
	public final B second;
	public final C third;

	public Triple(A first, B second, C third) {
		this.first = first;
		this.second = second;
		this.third = third;
	}
}
