/* Stand-in for Google Maps' Marker, kept in memory. Only the members the app calls. */
package com.google.android.gms.maps.model;

public final class Marker {
	private LatLng position;
	private final String title;
	private String snippet;
	private BitmapDescriptor icon;

	public Marker(MarkerOptions options) {
		position = options.position;
		title = options.title;
		snippet = options.snippet;
		icon = options.icon;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}

	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
	}
}
