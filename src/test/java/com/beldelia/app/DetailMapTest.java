/*
 * Robolectric tests that go from the device list into the detail screen and then on to the map,
 * using helpers inherited from ServerTestBase. The tests rewrite a data file to change what the
 * next request returns. openDetail logs in, waits for the full list, clicks the named row and
 * builds DeviceDetailActivity from the intent that MainActivity started; startedMap does the same
 * for the map. A refresh is triggered by idling the main looper for the screen's refresh delay and
 * then polling with waitFor, because the request finishes off the main thread. Private marker,
 * polyline and map fields are read by reflection.
 */
package com.beldelia.app;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.beldelia.app.rest.BeldeLiaRest.DeviceInfo;
import com.beldelia.app.uitask.DeviceHelper;
import com.beldelia.app.w2t.Application;
import com.beldelia.app.w2t.DeviceDetailActivity;
import com.beldelia.app.w2t.MainActivity;
import com.beldelia.app.w2t.MapActivity;
import com.beldelia.app.w2t.ScaleBar;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.beldelia.app.LogInTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DetailMapTest extends ServerTestBase {

	@Test
	public void rowOpensDetailThatRefreshes() throws Exception {
		DeviceDetailActivity detail = openDetail("Van 1");
		Bundle extras = detail.getIntent().getExtras();
		// Van 1 has a packet with both coordinates, so every key that MainActivity.showDetail can
		// put must be present.
		for (String key : new String[] { DeviceHelper.IMEI_KEY, DeviceHelper.ICON_KEY, DeviceHelper.DEVICE_NAME_KEY,
				DeviceHelper.TIME_KEY, DeviceHelper.ORIENTATION_KEY, DeviceHelper.LAT_KEY, DeviceHelper.LNG_KEY,
				DeviceHelper.IGNITION_KEY, DeviceHelper.SPEED_KEY, DeviceHelper.AC_KEY, DeviceHelper.ADDRESS_KEY,
				DeviceHelper.SIGNAL_KEY, DeviceHelper.PS_KEY, DeviceHelper.TEMPERATURE_KEY })
			assertTrue(key, extras.containsKey(key));
		assertEquals("Van 1", detail.getTitle().toString());
		assertEquals("Moving", text(detail, R.id.tvStatus));
		assertEquals("On", text(detail, R.id.tvIgnition));
		assertEquals("Off", text(detail, R.id.tvAc));
		assertEquals("52.0 km/h", text(detail, R.id.tvSpeed));
		// The expected time goes through the app's own formatter, so it matches whatever pattern
		// and zone that formatter uses.
		assertEquals(Application.datetimeFormat.format(new Date(1765525980000L)), text(detail, R.id.tvDateTime));
		assertEquals("11 Nguyen Hue Street, District 2, Ho Chi Minh City (10.7657, 106.6629)", text(detail, R.id.tvAddress));
		assertEquals("On", text(detail, R.id.tvGPS));
		assertEquals("25.0", text(detail, R.id.tvTemperature));

		// edit asserts that each old text is present, so a stale pattern fails here instead of
		// silently leaving the data unchanged.
		edit("|11 Nguyen Hue Street, District 2, Ho Chi Minh City|52|", "|99 Le Duan Street, District 1, Ho Chi Minh City|61|");
		edit("|10.7657|106.6629|", "|10.7800|106.7000|");
		// Advancing the looper by the detail refresh delay fires the scheduled refresh.
		ShadowLooper.idleMainLooper(Application.DEVICE_REFRESH_DELAY, TimeUnit.SECONDS);
		// The new coordinates are shown as parsed doubles, so 10.7800 prints as 10.78 and 106.7000
		// as 106.7.
		waitFor(() -> text(detail, R.id.tvAddress).equals("99 Le Duan Street, District 1, Ho Chi Minh City (10.78, 106.7)"));
		assertEquals("61.0 km/h", text(detail, R.id.tvSpeed));
	}

	@Test
	public void mapFollowsTheDeviceAndScaleBarShowsDistance() throws Exception {
		DeviceDetailActivity detail = openDetail("Van 1");
		detail.findViewById(R.id.btnShowOnMap).performClick();
		MapActivity map = startedMap(detail);
		// This marker object is kept; the later checks on it show that updates move the same
		// marker rather than adding a new one.
		Object marker = field(map, "mDeviceMarker");
		assertPosition(10.7657, 106.6629, (LatLng) field(marker, "position"));
		assertEquals("Van 1", field(marker, "title"));
		// The icon, and then its resource id, are read through two levels of private fields.
		assertEquals(R.drawable.ic_moving, field(field(marker, "icon"), "resourceId"));
		assertEquals(new DeviceHelper().getXmlEncoded(map, R.drawable.ic_moving, "Van 1", new Date(1765525980000L), "Moving",
				true, 52, false, "11 Nguyen Hue Street, District 2, Ho Chi Minh City"), field(marker, "snippet"));
		GoogleMap googleMap = ((MapFragment) map.getFragmentManager().findFragmentById(R.id.map)).getMap();
		// The first position sets the default zoom exactly, hence the zero tolerance.
		assertEquals(Application.MAP_DEFAULT_ZOOM, googleMap.getCameraPosition().zoom, 0);
		assertPosition(10.7657, 106.6629, googleMap.getCameraPosition().target);

		// a new position moves the marker, extends the track and, with auto-move, the camera
		edit("|10.7657|106.6629|", "|10.7800|106.7000|");
		// Raising the speed from 52 to 95 changes the state, so the icon must switch to over
		// speed.
		edit("|52|true|closed|true|1765525980|", "|95|true|closed|true|1765525980|");
		ShadowLooper.idleMainLooper(Application.MAP_REFRESH_DELAY, TimeUnit.SECONDS);
		waitFor(() -> ((LatLng) field(field(map, "mDeviceMarker"), "position")).latitude == 10.78);
		List<LatLng> track = ((Polyline) field(map, "mPolyline")).getPoints();
		assertPosition(10.78, 106.7, track.get(track.size() - 1));
		// The track holds at least the first point and the new one; further refreshes may have
		// added repeats.
		assertTrue(track.size() >= 2);
		assertTrue(((String) field(marker, "snippet")).contains("95.0 km/h"));
		assertEquals(R.drawable.ic_over_speed, field(field(marker, "icon"), "resourceId"));
		// Auto-move is on by default, as checked below, so the camera has followed the device.
		assertPosition(10.78, 106.7, googleMap.getCameraPosition().target);

		// A PopupMenu supplies a real Menu so onCreateOptionsMenu can be called directly.
		Menu menu = new PopupMenu(map, null).getMenu();
		map.onCreateOptionsMenu(menu);
		MenuItem autoMove = menu.findItem(R.id.action_auto_move);
		assertTrue(autoMove.isChecked());
		// Selecting the item turns auto-move off and stores the new value.
		map.onOptionsItemSelected(autoMove);
		assertFalse(Application.getAutoMoveCameraToDevice(map));
		edit("|10.7800|106.7000|", "|10.7900|106.7100|");
		ShadowLooper.idleMainLooper(Application.MAP_REFRESH_DELAY, TimeUnit.SECONDS);
		waitFor(() -> ((LatLng) field(marker, "position")).latitude == 10.79);
		// With auto-move off, the marker reaches 10.79 while the camera stays at the previous
		// position.
		assertPosition(10.78, 106.7, googleMap.getCameraPosition().target);

		// the scale bar follows each camera change: rounded distance in m or km, nothing at zoom 1
		ScaleBar scaleBar = (ScaleBar) map.findViewById(R.id.scaleBar);
		LatLng here = new LatLng(10.7657, 106.6629);
		// Each case pairs a zoom level with the single label expected; null means nothing is drawn
		// at zoom 1.
		String[][] cases = { { "15", "300 m" }, { "13", "1 km" }, { "10", "10 km" }, { "1", null } };
		for (String[] c : cases) {
			googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(here, Float.parseFloat(c[0])));
			List<String> drawn = draw(scaleBar);
			// The zoom text labels a failing case, and the expected count is 0 or 1.
			assertEquals(c[0], c[1] == null ? 0 : 1, drawn.size());
			if (c[1] != null)
				assertEquals(c[1], drawn.get(0));
		}
	}

	@Test
	public void deviceWithoutCoordinatesOpensAnEmptyMap() throws Exception {
		// Car 5 has no coordinates, so its address shows without the coordinate suffix and no
		// position extras reach the map.
		DeviceDetailActivity detail = openDetail("Car 5");
		assertEquals("26 Vo Van Kiet Street, District 5, Ho Chi Minh City", text(detail, R.id.tvAddress));
		shadowOf(detail).clickMenuItem(R.id.action_map);
		MapActivity map = startedMap(detail);
		// Even after a map refresh no marker is created, and the activity stays open.
		ShadowLooper.idleMainLooper(Application.MAP_REFRESH_DELAY, TimeUnit.SECONDS);
		assertNull(field(map, "mDeviceMarker"));
		assertFalse(map.isFinishing());
	}

	@Test
	public void zeroAndNegativeReadingsAreShownAndMapped() throws Exception {
		// Gives Van 2 a negative longitude and a negative temperature, to check that both signs
		// survive the extras and the display.
		edit("|10.7688|106.6656|74|N|E|26.0", "|40.7128|-74.0060|74|N|W|-18.0");
		DeviceDetailActivity detail = openDetail("Van 2");
		// The stored text -74.0060 arrives as the double -74.006.
		assertEquals(-74.006, detail.getIntent().getExtras().getDouble(DeviceHelper.LNG_KEY), 1e-9);
		assertEquals("12 Hai Ba Trung Street, District 3, Ho Chi Minh City (40.7128, -74.006)", text(detail, R.id.tvAddress));
		// A zero speed is still shown rather than dropped.
		assertEquals("0.0 km/h", text(detail, R.id.tvSpeed));
		assertEquals("-18.0", text(detail, R.id.tvTemperature));
		detail.findViewById(R.id.btnShowOnMap).performClick();
		MapActivity map = startedMap(detail);
		assertEquals(-74.006, map.getIntent().getExtras().getDouble(DeviceHelper.LNG_KEY), 1e-9);
		assertPosition(40.7128, -74.006, (LatLng) field(field(map, "mDeviceMarker"), "position"));
		// Moving to a negative latitude checks that updates place negative coordinates as well.
		edit("|40.7128|-74.0060|", "|-33.8688|151.2093|");
		ShadowLooper.idleMainLooper(Application.MAP_REFRESH_DELAY, TimeUnit.SECONDS);
		waitFor(() -> ((LatLng) field(field(map, "mDeviceMarker"), "position")).latitude == -33.8688);
	}

	@Test
	public void xmlInfoHoldsEachFieldInOrder() {
		// The name holds &, < and > to check that they are escaped in the XML.
		String xml = new DeviceHelper().getXmlEncoded(context, 7, "Van & <1>",
				new Date(Application.MIN_DATE_INTERVAL_IN_PYTHON), "Idle", true, 52.5, false, "Main St");
		String[] parts = { "<LOGO_KEY>7</LOGO_KEY>", "<DEVICE_NAME_KEY>Van &amp; &lt;1&gt;</DEVICE_NAME_KEY>",
				"<TIME_KEY>-</TIME_KEY>", "<STATE_KEY>Idle</STATE_KEY>", "<IGNITION_KEY>On</IGNITION_KEY>",
				"<SPEED_KEY>52.5 km/h</SPEED_KEY>", "<AC_KEY>Off</AC_KEY>", "<ADDRESS_KEY>Main St</ADDRESS_KEY>" };
		int at = xml.indexOf("<info>");
		for (String part : parts) {
			// Each part must start after the start of the previous part, so the loop checks order
			// as well as presence.
			assertTrue(part + " in " + xml, xml.indexOf(part, at) > at);
			at = xml.indexOf(part, at);
		}
		// At MIN_DATE_INTERVAL_IN_PYTHON the time prints as "-", while one second later it is
		// formatted normally.
		Date later = new Date(Application.MIN_DATE_INTERVAL_IN_PYTHON + 1000);
		assertTrue(new DeviceHelper().getXmlEncoded(context, 7, "Van", later, "Idle", false, 0, true, "x")
				.contains("<TIME_KEY>" + Application.datetimeFormat.format(later) + "</TIME_KEY>"));
	}

	private DeviceDetailActivity openDetail(String name) throws Exception {
		logIn();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		List<DeviceInfo> devices = DeviceListTest.waitForList(main, 27);
		ListView lvDevices = (ListView) main.findViewById(R.id.lvDevices);
		int position = 0;
		// Linear search for the row; a name that is not in the list ends in an
		// IndexOutOfBoundsException.
		while (!devices.get(position).name.equals(name))
			position++;
		// The row view comes from the adapter, so the click listener receives a real view and the
		// device at that position.
		lvDevices.performItemClick(lvDevices.getAdapter().getView(position, null, lvDevices), position, position);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(DeviceDetailActivity.class.getName(), intent.getComponent().getClassName());
		DeviceDetailActivity detail = Robolectric.buildActivity(DeviceDetailActivity.class, intent).setup().get();
		// Runs the work posted during setup, such as the first detail refresh.
		ShadowLooper.idleMainLooper();
		return detail;
	}

	private static MapActivity startedMap(DeviceDetailActivity detail) {
		Intent intent = shadowOf(detail).getNextStartedActivity();
		assertEquals(MapActivity.class.getName(), intent.getComponent().getClassName());
		// Building from the started intent carries the detail screen's extras into
		// MapActivity.onCreate.
		return Robolectric.buildActivity(MapActivity.class, intent).setup().get();
	}

	private void edit(String from, String to) throws Exception {
		String text = new String(Files.readAllBytes(data));
		assertTrue(from, text.contains(from));
		// Later requests answer from the rewritten file, as the refresh checks in these tests
		// show.
		Files.write(data, text.replace(from, to).getBytes());
	}

	private static List<String> draw(ScaleBar scaleBar) {
		final List<String> drawn = new ArrayList<>();
		// The canvas records only drawn text and ignores lines, so the result lists the scale
		// bar's labels.
		scaleBar.onDraw(new Canvas() {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				drawn.add(text);
			}

			@Override
			public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
			}
		});
		return drawn;
	}

	private static void assertPosition(double lat, double lng, LatLng position) {
		assertEquals(lat, position.latitude, 1e-9);
		assertEquals(lng, position.longitude, 1e-9);
	}

	/** Reads a field that the app or the Google Maps stand-in keeps to itself. */
	private static Object field(Object owner, String name) throws Exception {
		// getDeclaredField finds only fields declared by the exact runtime class, not inherited
		// ones.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}
}
