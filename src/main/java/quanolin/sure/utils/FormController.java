package quanolin.sure.utils;

import android.text.Html;

/**
 * What the interview screen hands to the alternative lists (AlternativeListController2,
 * QuestionAlternativeDialog and their AlternativeAdapter): the source of the images in the
 * alternatives' HTML texts. HtmlImageGetter is the implementation; FormActivity passes its
 * image getter wherever a FormController is asked for.
 */
public interface FormController extends Html.ImageGetter {
}
