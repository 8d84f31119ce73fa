/*
 * Reports a chosen plan of a template, with its code, name and language, plus the activity.
 */
package common.app.callbacks;

import android.app.Activity;
import quanolin.sure.data.TmtData;

public interface PlanCallback {
    void onPlanSelected(Activity activity, TmtData tmtData, int planCode, String planName, String planLang);
}
