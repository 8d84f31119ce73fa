/*
 * Handles taps on URLSpans in a TextView: web and ftp links go through the span's own click, while
 * any other link is treated as a file path and opened in a chooser of ACTION_VIEW apps. A down
 * touch on a link selects its text, and an up touch clears the selection and opens it. All callers
 * share one static instance and one static TmtData, so the latest withData call decides how
 * relative paths resolve for every widget. Touches that hit no link reach the superclass with an
 * empty text.
 */
package quanolin.sure.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import quanolin.sure.app.Sure;
import quanolin.sure.data.TmtData;
import quanolin.sure.pro.R;
import quanolin.sure.ui.dialogs.MessageDialog;

import java.io.File;

public class FileLinkMovementMethod extends LinkMovementMethod {
	private static FileLinkMovementMethod instance = new FileLinkMovementMethod();
	private static TmtData tmtData;

	/**
	 * Must be called before a relative file link is tapped, since those paths are built from this
	 * data.
	 */
	public static MovementMethod withData(TmtData tmt) {
		tmtData = tmt;
		return instance;
	}

	public static MovementMethod getInstance() {
		return instance;
	}

	@Override
	public boolean onTouchEvent(TextView widget, Spannable text, MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
			int x = (int) event.getX();
			int y = (int) event.getY();
			// Converts view coordinates to layout coordinates: a touch at x=50 with 10 px left
			// padding and no scroll becomes x=40.
			x -= widget.getTotalPaddingLeft();
			y -= widget.getTotalPaddingTop();
			x += widget.getScrollX();
			y += widget.getScrollY();

			Layout layout = widget.getLayout();
			int line = layout.getLineForVertical(y);
			int off;
			// Up to 10 px past a line's right end still counts as on the line; beyond that no link
			// is looked up.
			if ((layout.getLineRight(line) + 10) >= x) {
				off = layout.getOffsetForHorizontal(line, x);
			} else {
				off = -1;
			}

			if (off != -1) {
				// Only the first span at the offset is used.
				URLSpan[] link = text.getSpans(off, off, URLSpan.class);

				if (link.length != 0) {
					if (action == MotionEvent.ACTION_DOWN) {
						Selection.setSelection(text, text.getSpanStart(link[0]), text.getSpanEnd(link[0]));
					} else {
						Selection.removeSelection(text);
						String url = link[0].getURL();
						if (url.startsWith("https://") || url.startsWith("http://") || url.startsWith("ftp://")) {
							link[0].onClick(widget);
						} else {
							// A relative link is appended to the folder path with no separator
							// added between them.
							File file = url.startsWith("/") ? new File(url) : new File(tmtData.getFolderPath() + url);
							Log.d("CustomLinkMovementMethod", "Link2: " + file.getAbsolutePath() + ", exists:" + file.exists());
							if (!file.exists()) {
								// The widget's context is cast to Activity to show the dialog.
								MessageDialog.createMessageText(widget.getContext().getString(R.string.local_file_not_found)).showFrom((Activity)widget.getContext());
							} else {
								Context context = widget.getContext();

								Uri path;
								// Before Android N a file Uri is passed; from N on, a content Uri
								// is used from a FileProvider whose authority is the package name
								// plus this suffix.
								if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
									path = Uri.fromFile(file);
								} else {
									path = FileProvider.getUriForFile(context, Sure.getAppPackageName() + ".utils.GenericFileProvider", file);
								}

								// Create Intent.
								Intent intent = new Intent(Intent.ACTION_VIEW);
								// Lets the chosen viewer read the content Uri.
								intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

								final String extension = MimeTypeMap.getFileExtensionFromUrl(file.getAbsolutePath());
								final MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
								final String mimeType = mimeTypeMap.getMimeTypeFromExtension(extension);

								// Use the known mime type when there is one
								if (mimeType != null && mimeType.trim().length() != 0 && !mimeType.equals("*/*"))
									intent.setDataAndType(path, mimeType);
								else
									intent.setData(path);

								// Start a chooser for the file
								Intent chooser = Intent.createChooser(intent, context.getString(R.string.open_file));
								try {
									chooser.putExtra("com.android.browser.application_id", context.getPackageName());
									context.startActivity(chooser);
								} catch (ActivityNotFoundException e) {
									Log.d("CustomLinkMovementMethod", "ActivityNotFoundException");
									e.printStackTrace();
								}
							}
						}
						// Both down and up touches on a link are consumed.
						return true;
					}
					return true;
				}
			}
		}
		// The default handling always gets an empty text
		return super.onTouchEvent(widget, new SpannableString(""), event);
	}
}
