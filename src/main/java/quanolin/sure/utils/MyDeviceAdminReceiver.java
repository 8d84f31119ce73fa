/*
 * A device admin receiver with no overridden callbacks. Its helper builds the ComponentName that
 * identifies it, as DevicePolicyManager calls require.
 */
package quanolin.sure.utils;

import android.app.admin.DeviceAdminReceiver;
import android.content.ComponentName;
import android.content.Context;

public class MyDeviceAdminReceiver extends DeviceAdminReceiver {

	// *** Static methods ***

	public static ComponentName getComponentName(final Context context) {
		return new ComponentName(context.getApplicationContext(), MyDeviceAdminReceiver.class);
	}
}
