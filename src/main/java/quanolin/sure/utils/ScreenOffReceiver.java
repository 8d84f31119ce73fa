/*
 * On a screen-off broadcast, and only in kiosk mode, briefly takes and drops the application's
 * wake lock.
 */
package quanolin.sure.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import quanolin.sure.app.Sure;

public class ScreenOffReceiver extends BroadcastReceiver {

	/**
	 * Drops an existing hold first, then acquires and immediately releases the lock returned by
	 * acquireWakeLock.
	 */
	private void pulseWakeLock(Sure app) {
		PowerManager.WakeLock localWakeLock = app.acquireWakeLock();
		if (localWakeLock.isHeld()) {
			localWakeLock.release();
		}
		localWakeLock.acquire();
		localWakeLock.release();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
			Sure app = (Sure) context.getApplicationContext();
			if (Sure.isKioskMode()) {
				pulseWakeLock(app);
			}
		}
	}
}
