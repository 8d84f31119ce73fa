/*
 * Receives the platform's answer to each runtime permission prompt and turns it into the app's
 * next step. The request code picks the branch; judging by the log text, 0 is GPS, 1 SMS, 2
 * storage, 3 audio, 4 phone, 5 camera, 6 phone state and 8 call log. Every branch logs the
 * outcome. A grant then calls Sure.runGrantedCallback, and a denial mostly calls
 * Sure.runDeniedCallback, so the callbacks registered in Sure before the request decide what
 * follows. Subclasses get this handling by extending the abstract class on top of DialogHost. A
 * code with no branch, such as 7, is ignored with no log and no callback.
 */
package quanolin.sure.activities;

import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import quanolin.sure.app.Sure;
import quanolin.sure.pro.R;
import quanolin.sure.ui.dialogs.MessageDialog;
import quanolin.sure.utils.FileLogger;
import quanolin.sure.utils.LocationTracker;

/**
 * Activity that handles the results of runtime permission requests.
 */
public abstract class PermissionResultActivity extends DialogHost implements ActivityCompat.OnRequestPermissionsResultCallback {

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 5) {
            FileLogger.logInfo("ActivityRequestPermission", "Received response for Camera permission request.");
            // Each branch counts as granted only when exactly one result came back and it is
            // PERMISSION_GRANTED. An empty grantResults array, which the platform delivers when
            // the prompt is interrupted, falls to the denial path.
            if ((grantResults.length == 1) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                FileLogger.logInfo("ActivityRequestPermission", "CAMERA permission has now been granted.");
                // A grant runs the granted callback (the next step of a permission chain) and
                // clears the pending pair.
                Sure.runGrantedCallback();
            } else {
                FileLogger.logInfo("ActivityRequestPermission", "CAMERA permission was NOT granted.");
                // A camera denial shows no message of its own here; any reaction the user sees
                // comes from the denied callback.
                Sure.runDeniedCallback();
            }
        } else if (requestCode == 2) {
            FileLogger.logInfo("ActivityRequestPermission", "Received response for Storage permission request.");
            if ((grantResults.length == 1) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                FileLogger.logInfo("ActivityRequestPermission", "STORAGE permission has now been granted.");
                Sure.runGrantedCallback();
            } else {
                FileLogger.logInfo("ActivityRequestPermission", "STORAGE permission was NOT granted.");
                // A storage denial is the one case that does not run the denied callback. It shows
                // a message that external storage is disabled instead, so neither callback runs
                // from here.
                MessageDialog.createMessageWithCode(-1, R.string.external_disabled_by_security).showFrom(this);
                return;
            }
  
        } else if (requestCode == 0) {
            FileLogger.logInfo("ActivityRequestPermission", "Received response for GPS permission request.");
            if ((grantResults.length == 1) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                FileLogger.logInfo("ActivityRequestPermission", "GPS permission has now been granted.");
                // turn positioning on once the permission is available
                LocationTracker.switchPositioning(true, getApplicationContext());
                // The tracker service is updated before the granted callback runs, so the next
                // step of the chain starts with positioning already switched on.
                Sure.updateTrackerService(Sure.getAppInstance(),true);
                Sure.runGrantedCallback();
            } else {
                FileLogger.logInfo("ActivityRequestPermission", "GPS permission was NOT granted.");
                Sure.runDeniedCallback();
            }
        } else if (requestCode == 1) {
            FileLogger.logInfo("ActivityRequestPermission", "Received response for SMS permission request.");
            if ((grantResults.length == 1) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                FileLogger.logInfo("ActivityRequestPermission", "SMS permission has now been granted.");
                Sure.runGrantedCallback();
            } else {
                FileLogger.logInfo("ActivityRequestPermission", "SMS permission was NOT granted.");
                Sure.runDeniedCallback();
            }
        } else if (requestCode == 4) {
            FileLogger.logInfo("ActivityRequestPermission", "Received response for Phone permission request.");
            if ((grantResults.length == 1) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                FileLogger.logInfo("ActivityRequestPermission", "PHONE permission has now been granted.");
                Sure.runGrantedCallback();
            } else {
                FileLogger.logInfo("ActivityRequestPermission", "PHONE permission was NOT granted.");
                Sure.runDeniedCallback();
            }
        } else if (requestCode == 3) {
            FileLogger.logInfo("ActivityRequestPermission", "Received response for Audio permission request.");
            if ((grantResults.length == 1) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                FileLogger.logInfo("ActivityRequestPermission", "AUDIO permission has now been granted.");
                Sure.runGrantedCallback();
            } else {
                FileLogger.logInfo("ActivityRequestPermission", "AUDIO permission was NOT granted.");
                Sure.runDeniedCallback();
            }
        } else if (requestCode == 6) {
            FileLogger.logInfo("ActivityRequestPermission", "Received response for Phone State permission request.");
            if ((grantResults.length == 1) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                FileLogger.logInfo("ActivityRequestPermission", "PHONE_STATE permission has now been granted.");
                Sure.runGrantedCallback();
            } else {
                FileLogger.logInfo("ActivityRequestPermission", "PHONE_STATE permission was NOT granted.");
                Sure.runDeniedCallback();
            }
        } else if (requestCode == 8) {
            FileLogger.logInfo("ActivityRequestPermission", "Received response for Call Log permission request.");
            if ((grantResults.length == 1) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                FileLogger.logInfo("ActivityRequestPermission", "READ_CALL_LOG permission has now been granted.");
                Sure.runGrantedCallback();
            } else {
                FileLogger.logInfo("ActivityRequestPermission", "READ_CALL_LOG permission was NOT granted.");
                Sure.runDeniedCallback();
            }
        }
    }

}
