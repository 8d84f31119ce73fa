/*
 * Routes each view click through onViewClick to onViewClicked, which does nothing unless a
 * subclass overrides either step.
 */
package quanolin.sure.utils;

import android.view.View;

public abstract class ViewClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
        onViewClick(v);
    }

    public void onViewClick(View v) {
        onViewClicked(v);
    }

    public void onViewClicked(View v) {
    }
}
