/*
 * Reports a chosen quota plan with its template, code and name; onPlanSelected only forwards to
 * onQuotaPlanSelected, and the interface does not extend PlanCallback.
 */
package common.app.callbacks;

import android.app.Activity;
import quanolin.sure.data.TmtData;

public interface QuotaPlanCallback {
    void onQuotaPlanSelected(Activity activity, TmtData tmtData, int planCode, String planName);

    default void onPlanSelected(Activity activity, TmtData tmtData, int planCode, String planName) {
        onQuotaPlanSelected(activity, tmtData, planCode, planName);
    }
}
