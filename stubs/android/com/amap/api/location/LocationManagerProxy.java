// Stand-in for the AMap location SDK: answers a request with Android's own newest last known location
// (network provider, plus GPS when enabled), its address from Android's Geocoder when one is present, on the
// main thread. Without a fix the answer carries error code 12.
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Locale;

public class LocationManagerProxy {
	private final Context ctx;
	private boolean gps = true;

	private LocationManagerProxy(Context ctx) {
		this.ctx = ctx.getApplicationContext();
	}

	public static LocationManagerProxy getInstance(Context ctx) {
		return new LocationManagerProxy(ctx);
	}

	public void setGpsEnable(boolean enable) {
		gps = enable;
	}

	public void requestLocationData(String provider, long minTime, float minDistance, final AMapLocationListener listener) {
		final AMapLocation answer = locate();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onLocationChanged(answer);
			}
		});
	}

	private AMapLocation locate() {
		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		try {
			for (String p : gps ? new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER } : new String[] { LocationManager.NETWORK_PROVIDER }) {
				Location l = lm.getLastKnownLocation(p);
				if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
			}
		} catch (SecurityException e) {
			return new AMapLocation("lbs", new AMapLocException(12, "no location permission"));
		}
		if (best == null) return new AMapLocation("lbs", new AMapLocException(12, "no location fix"));
		AMapLocation a = new AMapLocation(best);
		if (Geocoder.isPresent()) {
			try {
				List<Address> list = new Geocoder(ctx, Locale.CHINA).getFromLocation(best.getLatitude(), best.getLongitude(), 1);
				if (list != null && !list.isEmpty())
					a.setAddress(list.get(0).getAdminArea(), list.get(0).getLocality(), list.get(0).getSubLocality());
			} catch (Exception e) {
				// no address: province, city and district stay empty
			}
		}
		return a;
	}
}
