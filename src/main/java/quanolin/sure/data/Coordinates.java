/*
 * Copies an Android Location into serializable fields (position, speed, accuracy, time and a
 * mock-provider flag) and measures distances from that stored position.
 */
package quanolin.sure.data;

import android.annotation.SuppressLint;
import android.location.Location;
import android.os.Build;

import java.io.Serializable;

public class Coordinates implements Serializable {
	private static final long serialVersionUID = 573986019165208006L;
	private double latitude, longitude, speed, accuracy;
	private boolean hasSpeed, fake;
	private long time;

	@SuppressLint("NewApi")
	public Coordinates(Location l)
	{
		fake = false;
		latitude = l.getLatitude();
		longitude = l.getLongitude();
		speed = l.getSpeed(); 
		accuracy = l.getAccuracy();
		hasSpeed = l.hasSpeed();
		time = l.getTime();
		// isFromMockProvider exists from API level 18, so on older devices fake stays false.
		if(Build.VERSION.SDK_INT>=18)
			fake = l.isFromMockProvider();
	}

	public double getAccuracy() {
		return accuracy;
	}

	public int distanceTo(double latitude2, double longitude2) {
		// distanceBetween writes the distance in meters into res[0], and the cast truncates it, so
		// 12.9 m becomes 12.
		float[] res = new float[1];
		Location.distanceBetween(latitude, longitude, latitude2, longitude2, res);
		return (int)res[0];
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getSpeed() {
		return speed;
	}

	public boolean hasSpeed() {
		return hasSpeed;
	}

	public boolean isFake() {
		return fake;
	}
}
