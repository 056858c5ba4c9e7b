/* Stand-in for Google Maps' BitmapDescriptorFactory. Only the members the app calls. */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId);
	}
}
