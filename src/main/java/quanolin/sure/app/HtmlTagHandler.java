/*
 * Turns the list tags met while Html builds a Spanned into line-broken text with margin spans.
 * Each ul or ol pushes an entry on a stack, which its closing tag pops. An opening li writes the
 * number for a numbered list and drops a zero-width mark. The closing li finds the newest mark and
 * spans from it to the end with a margin or a bullet, indented by the nesting depth.
 */
package quanolin.sure.app;

import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.text.style.LeadingMarginSpan;

import org.xml.sax.XMLReader;

import java.util.ArrayDeque;

/**
 * Handles the list tags that android.text.Html leaves to the application: numbered lists
 * (&lt;ol&gt;) and, on old platforms, bulleted lists (&lt;ul&gt;), with their &lt;li&gt; items.
 */
public class HtmlTagHandler implements Html.TagHandler
{
    /**
     * This is the left margin per nesting level, in pixels, 16 dp rounded: density 2 gives 32.
     */
    private final int indent;
    /**
     * This is the gap between the bullet and the text, 6 dp rounded: density 1.5 gives (int) 9.5 =
     * 9.
     */
    private final int bulletGap;
    /** Open lists, innermost first; for a numbered list the next item number, -1 for a bulleted one. */
    private final ArrayDeque<int[]> lists = new ArrayDeque<>();

    private static class ItemMark { }

    public HtmlTagHandler(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        indent = (int) (16 * density + 0.5f);
        bulletGap = (int) (6 * density + 0.5f);
    }

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (tag.equalsIgnoreCase("ul") || tag.equalsIgnoreCase("ol")) {
            if (opening)
                lists.push(new int[] { tag.equalsIgnoreCase("ol") ? 1 : -1 });
            else if (!lists.isEmpty())
                lists.pop();
            // Lists start and end on their own line, so items never run into the text around them.
            ensureNewLine(output);
        }
        else if (tag.equalsIgnoreCase("li")) {
            if (opening) {
                ensureNewLine(output);
                int len = output.length();
                int[] list = lists.peek();
                if (list != null && list[0] > 0) {
                    // The post-increment numbers items in order: the first li of an ol gets "1. ",
                    // the next "2. ".
                    output.append(String.valueOf(list[0]++)).append(". ");
                }
                // A MARK_MARK span of zero length keeps its offset when text is appended there, so
                // the closing tag finds where the item began.
                output.setSpan(new ItemMark(), len, len, Spanned.SPAN_MARK_MARK);
            }
            else {
                ensureNewLine(output);
                ItemMark[] marks = output.getSpans(0, output.length(), ItemMark.class);
                if (marks.length == 0)
                    return;
                ItemMark mark = marks[marks.length - 1];
                int start = output.getSpanStart(mark);
                output.removeSpan(mark);
                int end = output.length();
                if (start == end)
                    return;
                // The depth counts the open lists; an li outside any list is treated as level 1.
                int level = Math.max(lists.size(), 1);
                int[] list = lists.peek();
                Object span = (list != null && list[0] > 0)
                        ? new LeadingMarginSpan.Standard(indent * level)
                        : new BulletSpan(bulletGap);
                output.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Nested bullets get an extra margin for the outer levels, so at level 3 the
                // bullet sits after 2 × indent.
                if (!(span instanceof LeadingMarginSpan.Standard) && level > 1) {
                    output.setSpan(new LeadingMarginSpan.Standard(indent * (level - 1)), start, end,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
    }

    private static void ensureNewLine(Editable output) {
        if (output.length() > 0 && output.charAt(output.length() - 1) != '\n')
            output.append('\n');
    }
}
