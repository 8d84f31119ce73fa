/*
 * On each broadcast, checks whether the current network is allowed and logs the result; if it is,
 * starts the transmission service, and also the second transmission service when the app settings
 * enable it.
 */
package quanolin.sure.track.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import quanolin.sure.app.Sure;
import quanolin.sure.track.service.TransmissionService;
import quanolin.sure.track.service.TransmissionService7Loc;
import quanolin.sure.utils.FileLogger;
import quanolin.sure.utils.NetworkChecker;

public class ConnectivityReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean allowedNetworkNow = NetworkChecker.isAllowedNetwork(context);
        FileLogger.logDebugToFile("CONNECTIVITY_CHANGE", "isAllowedNetwork: " + allowedNetworkNow);
        if (allowedNetworkNow) {
            TransmissionService.startTransmission(context);

            if (Sure.getAppSettings().isSend7loc()) {
                TransmissionService7Loc.startTransmission(context);
            }
        }
    }
}
