/*
 * Draws a map scale bar over a GoogleMap. update stores the map and triggers a redraw. Each draw
 * projects the screen's left and right edges at mid-height to coordinates, measures the ground
 * distance between them, and picks a rounded length near a quarter of it. The bar is drawn with
 * end, middle and quarter ticks and a metres or kilometres label at its right end. With no map,
 * nothing is drawn except a placeholder text in the layout editor.
 */
package com.beldelia.app.w2t;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

public class ScaleBar extends View {
	GoogleMap mMap;
	private static final String STR_KM = "km";
	private static final String STR_M = "m";
	/**
	 * Fraction of the measured screen-width distance the bar aims at before rounding down. Because
	 * rounding only shrinks the value, the bar is never wider than about a quarter of the screen.
	 */
	private static float scaleBarProportion = 0.25f;
	private Context context;
	private float cLineTopSize = 8.0f, cMarginLeft = 4.0f, cMarginTop = 6.0f,
			cTextSize = 12.0f;
	private int topOffset = 0;
	private float marginLeft, lineTopSize, marginTop;
	private float density;
	/**
	 * Screen size in pixels from the display metrics, not the view's own size. onDraw measures
	 * across this full width at half this height.
	 */
	private int width, height;
	private Paint paintText, paintLine;
	private String unit;
	private Location startLocation, endLocation;
	/**
	 * Shared by both projection calls in onDraw; each set overwrites the previous coordinates.
	 */
	Point point = new Point();

	public ScaleBar(Context context) {
		super(context);
		init(context);
	}

	public ScaleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public void init(Context context) {
		this.context = context;
		setBackgroundColor(Color.TRANSPARENT);

		paintText = new TextPaint();
		paintText.setARGB(160, 0, 0, 0);
		paintText.setAntiAlias(true);
		paintText.setTextAlign(Paint.Align.CENTER);

		paintLine = new Paint();
		paintLine.setStrokeWidth(4.0f);
		paintLine.setARGB(160, 0, 0, 0);
		paintLine.setAntiAlias(true);

		startLocation = new Location("none");
		endLocation = new Location("none");

		density = this.context.getApplicationContext().getResources()
				.getDisplayMetrics().density;
		width = this.context.getApplicationContext().getResources()
				.getDisplayMetrics().widthPixels;
		height = this.context.getApplicationContext().getResources()
				.getDisplayMetrics().heightPixels;

		// Scaletype size and margins depends on screen density
		marginLeft = cMarginLeft * density;
		lineTopSize = cLineTopSize * density;
		marginTop = cMarginTop * density;
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mMap != null) {
			// At zoom 1 or below nothing is drawn.
			if (mMap.getCameraPosition().zoom > 1.0f) { 
				point.set(0, height / 2);
				LatLng leftSide = mMap.getProjection().fromScreenLocation(point);
				point.set(width, height / 2);
				LatLng rightSide = mMap.getProjection().fromScreenLocation(point);
				startLocation.setLatitude(leftSide.latitude);
				startLocation.setLongitude(leftSide.longitude);
				endLocation.setLatitude(rightSide.latitude);
				endLocation.setLongitude(rightSide.longitude);
				// Ground distance in metres across the full screen width.
				float distance = startLocation.distanceTo(endLocation);
				float targetDistance = distance * scaleBarProportion;
				// Target distance expressed in the displayed unit
				float unitDistance;
				if (targetDistance > 1000) {
					unit = STR_KM;
					unitDistance = targetDistance / 1000;
				} else {
					unit = STR_M;
					unitDistance = targetDistance;
				}

				// Truncate the value of th scalebar to a nice rounded value
				int scaleVal = 1;
				// The loop stops at the first power of ten above unitDistance, and the division
				// steps back one, leaving the largest power of ten not above it. The cast then
				// keeps only the leading digit. For 2.5 km, scaleVal becomes 10 then 1, and
				// roundedDistance is 2. A unitDistance below 1 gives roundedDistance 0 and a
				// zero-length bar.
				do {
					scaleVal *= 10;
				} while (scaleVal <= unitDistance);

				scaleVal /= 10;
				float roundedDistance = (int) (unitDistance / scaleVal) * scaleVal;

				// Now compute the rendered size of the scalebar
				float scalePix = width * roundedDistance / distance;
				// scalePix divides a value in the display unit by metres. Multiplying by
				// targetDistance / unitDistance, which is 1000 for km and 1 for m, brings it back
				// to metres. With distance 10000 m and 2 km rounded, the bar is width * 2 / 10000
				// * 1000, i.e. 0.2 of the screen width.
				float scaleBarLength = scalePix * targetDistance
						/ unitDistance;

				String scaleLabel = String.format("%.0f %s", roundedDistance,
						unit);

				// Set the text size
				paintText.setTextSize(cTextSize * density);

				// Draw the scale bar
				canvas.drawLine(marginLeft, topOffset + marginTop, marginLeft
						+ scaleBarLength, topOffset + marginTop, paintLine);

				// Draw top and bottom left lines of the scaletype
				canvas.drawLine(marginLeft, topOffset + marginTop
						- lineTopSize / 2, marginLeft, topOffset + marginTop
						+ lineTopSize / 2, paintLine);

				// Draw top and bottom right lines of the scaletype
				canvas.drawLine(marginLeft + scaleBarLength, topOffset
						+ marginTop - lineTopSize / 2, marginLeft
						+ scaleBarLength, topOffset + marginTop + lineTopSize
						/ 2, paintLine);

				// Draw top and bottom cente lines of the scaletype
				canvas.drawLine(scaleBarLength / 2 + marginLeft, topOffset
						+ marginTop - lineTopSize / 3, scaleBarLength / 2
						+ marginLeft, topOffset + marginTop + lineTopSize / 3,
						paintLine);
				
				// Quarter ticks at one and three quarters of the bar, each reaching a quarter of
				// lineTopSize above and below, so they are shorter than the middle tick.
				canvas.drawLine(scaleBarLength / 4 + marginLeft, topOffset
						+ marginTop - lineTopSize / 4, scaleBarLength / 4
						+ marginLeft, topOffset + marginTop + lineTopSize / 4,
						paintLine);
				
				canvas.drawLine(3 * scaleBarLength / 4 + marginLeft, topOffset
						+ marginTop - lineTopSize / 4, 3 * scaleBarLength / 4
						+ marginLeft, topOffset + marginTop + lineTopSize / 4,
						paintLine);

				// Draw the label
				canvas.drawText(scaleLabel,
						marginLeft + scaleBarLength,
						topOffset + marginTop + paintText.getFontSpacing(),
						paintText);
			}
		} else {
			// In the layout editor there is no map, so a placeholder text is centred using the
			// view's own size.
			if (this.isInEditMode())
				canvas.drawText("(Scalebar)", getWidth() / 2, getHeight() / 2,
						paintText);
		}
	}

	/**
	 * The bar is recomputed only when the view redraws, such as after the invalidate here.
	 */
	public void update(GoogleMap map) {
		this.mMap = map;
		invalidate();
	}
}
