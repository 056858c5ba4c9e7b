/*
 * Stand-in for Google Maps' Projection: Web Mercator with 256 dp tiles, the camera's target at the
 * centre of the map view (or of the display while the view has no size yet).
 */
package com.google.android.gms.maps;

import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
	private final CameraPosition camera;
	private final View view;

	Projection(CameraPosition camera, View view) {
		this.camera = camera;
		this.view = view;
	}

	public LatLng fromScreenLocation(Point point) {
		DisplayMetrics metrics = view.getResources().getDisplayMetrics();
		int width = view.getWidth() > 0 ? view.getWidth() : metrics.widthPixels;
		int height = view.getHeight() > 0 ? view.getHeight() : metrics.heightPixels;
		double worldSize = 256 * Math.pow(2, camera.zoom) * metrics.density;
		double latRad = Math.toRadians(camera.target.latitude);
		double centerX = (camera.target.longitude + 180) / 360 * worldSize;
		double centerY = (1 - Math.log(Math.tan(latRad) + 1 / Math.cos(latRad)) / Math.PI) / 2 * worldSize;
		double x = centerX + point.x - width / 2.0;
		double y = centerY + point.y - height / 2.0;
		return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / worldSize)))),
				x / worldSize * 360 - 180);
	}
}
