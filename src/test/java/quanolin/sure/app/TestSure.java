package quanolin.sure.app;

import android.content.Intent;
import android.os.BatteryManager;

/**
 * The device's part that Robolectric lacks: a phone always holds the sticky battery broadcast, which
 * Sure reads for its log header and tracker records. Robolectric creates this in place of Sure.
 */
public class TestSure extends Sure {
    @Override
    public void onCreate() {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 80);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        sendStickyBroadcast(battery);
        super.onCreate();
    }
}
