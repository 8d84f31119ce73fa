/*
 * A checked exception whose message comes from a localized format resource, filled with subject,
 * expected checksum and actual checksum in that order.
 */
package quanolin.sure.utils;

import quanolin.sure.app.Sure;
import quanolin.sure.pro.R;

public class ChecksumException extends Exception {

	// *** Static fields ***

	private static final long serialVersionUID = -7836867276238237362L;

	// *** Constructors ***

	public ChecksumException(final String subject, final String expectedChecksum, final String actualChecksum) {
		super(Sure.getFormattedStringRes(R.string.err_checksum, subject, expectedChecksum, actualChecksum));
	}
}
