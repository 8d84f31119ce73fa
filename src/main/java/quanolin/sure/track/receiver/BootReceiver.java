/*
 * Responds to every broadcast it receives by calling Sure.updateTrackerService with the receiving
 * context and false.
 */
package quanolin.sure.track.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import quanolin.sure.app.Sure;

public class BootReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {
        Sure.updateTrackerService(context, false);
    }
}
