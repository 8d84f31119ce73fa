/*
 * Reports a selected Phone together with the activity it was chosen in.
 */
package common.app.callbacks;

import android.app.Activity;
import quanolin.sure.data.Phone;

public interface PhoneCallback {
    void onPhoneSelected(Activity activity, Phone phone);
}
