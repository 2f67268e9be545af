// Stand-in for the AMap location SDK: a Location with its province, city and district.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
	private String province = "", city = "", district = "";
	private AMapLocException exception = new AMapLocException(0, "success");

	public AMapLocation(Location l) {
		super(l);
	}

	public AMapLocation(String provider, AMapLocException e) {
		super(provider);
		exception = e;
	}

	void setAddress(String province, String city, String district) {
		this.province = province == null ? "" : province;
		this.city = city == null ? "" : city;
		this.district = district == null ? "" : district;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getDistrict() {
		return district;
	}

	public AMapLocException getAMapException() {
		return exception;
	}
}
