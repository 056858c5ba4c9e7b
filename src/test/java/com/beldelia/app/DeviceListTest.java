/*
 * Robolectric tests of the device list screen. They run against the ServerTestBase server and,
 * where a fixed answer is needed, a fake HTTP server reached through Application.HOST. They cover
 * row content, the loading, empty and error texts, reloads that keep the scroll position,
 * filtering, a sort choice that persists, merging of paged answers, log out, the mapping from
 * packet to state, and how missing or "None" fields are read. Most checks poll through
 * waitForList, which waits until the adapter holds the expected count in the expected order. items
 * copies the adapter's current contents.
 */
package com.beldelia.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.beldelia.app.adapter.DeviceListAdapter;
import com.beldelia.app.rest.BeldeLiaRest;
import com.beldelia.app.rest.BeldeLiaRest.DeviceInfo;
import com.beldelia.app.rest.Session;
import com.beldelia.app.uitask.DeviceHelper;
import com.beldelia.app.uitask.DeviceListAnsyncTask;
import com.beldelia.app.w2t.Application;
import com.beldelia.app.w2t.LogInActivity;
import com.beldelia.app.w2t.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceListTest extends ServerTestBase {

	@Test
	public void listShowsEachDeviceWithItsState() throws Exception {
		logIn();
		// The first list task is held back so the loading text can be seen before any data
		// arrives.
		List<Runnable> held = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		TextView tvNoData = (TextView) activity.findViewById(R.id.tvNoData);
		assertEquals(activity.getString(R.string.loading), tvNoData.getText().toString());
		assertEquals(View.VISIBLE, tvNoData.getVisibility());
		// The normal executor is restored, and the held task is run on it.
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		tasks.execute(held.get(0));
		// The test data holds 27 devices.
		List<DeviceInfo> devices = waitForList(activity, 27);
		assertEquals(View.GONE, tvNoData.getVisibility());

		ListView lvDevices = (ListView) activity.findViewById(R.id.lvDevices);
		View row = lvDevices.getAdapter().getView(0, null, lvDevices);
		assertEquals("Van 1", text(row, R.id.tvName));
		assertEquals(activity.getString(R.string.moving), text(row, R.id.tvStatus));
		// A moving device's status is drawn in green.
		assertEquals(activity.getResources().getColor(R.color.green), ((TextView) row.findViewById(R.id.tvStatus)).getCurrentTextColor());
		assertEquals(R.drawable.ic_moving, shadowOf(((ImageView) row.findViewById(R.id.imgIcon)).getDrawable()).getCreatedFromResId());
		assertEquals(Application.datetimeFormat.format(devices.get(0).time), text(row, R.id.tvTime));
		assertEquals("52.0 km/h", text(row, R.id.tvSpeed));
		assertEquals("11 Nguyen Hue Street, District 2, Ho Chi Minh City", text(row, R.id.tvAddress));

		// the list loads again after its delay, and comes back to the row it showed
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// Scrolls down so that a reload which jumped back to the top would be noticed.
		lvDevices.setSelection(10);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		int first = lvDevices.getFirstVisiblePosition();
		assertTrue(first > 0);
		String edited = new String(Files.readAllBytes(data)).replace("|Van 1|", "|Van 1 moved|");
		Files.write(data, edited.getBytes());
		// After the reload delay, the renamed device must appear while all 27 rows remain.
		ShadowLooper.idleMainLooper(Application.DEVICE_LIST_REFRESH_DELAY, TimeUnit.SECONDS);
		waitFor(() -> "Van 1 moved".equals(items(activity).get(0).name) && items(activity).size() == 27);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// The reload returns the list to the first visible row it had before.
		assertEquals(first, lvDevices.getFirstVisiblePosition());
	}

	@Test
	public void noDataAndServerErrorAreShown() throws Exception {
		// The data file keeps only an account line, so the account has no devices.
		Files.write(data, "account|demo|demo123\n".getBytes());
		BeldeLiaRest.LogInResult session = logIn();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		TextView tvNoData = (TextView) activity.findViewById(R.id.tvNoData);
		waitFor(() -> tvNoData.getText().toString().equals(activity.getString(R.string.no_data)));
		assertEquals(View.VISIBLE, tvNoData.getVisibility());

		// the server forgets the token: error shown, then a new log-in with the last account
		new BeldeLiaRest().logOut(session.token);
		ShadowLooper.idleMainLooper(Application.DEVICE_LIST_REFRESH_DELAY, TimeUnit.SECONDS);
		waitFor(() -> tvNoData.getText().toString().equals("Server error (status error)"));
		// The screen then logs in again with the last account, which gives a token the server
		// accepts, and it stays open.
		assertTrue(new BeldeLiaRest().checkToken(Session.getToken()));
		assertFalse(activity.isFinishing());

		// with no last account, the list closes
		new BeldeLiaRest().logOut(Session.getToken());
		// With an empty last username there is nothing to log in with, so the next refresh closes
		// the activity.
		prefs().edit().putString(Session.LAST_LOGGED_USERNAME, "").commit();
		ShadowLooper.idleMainLooper(Application.DEVICE_LIST_REFRESH_DELAY, TimeUnit.SECONDS);
		waitFor(activity::isFinishing);
	}

	@Test
	public void filterKeepsMatchingNamesAcrossPages() throws Exception {
		logIn();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitForList(activity, 27);
		// "R" matches 13 of the 27 names, compared case-insensitively.
		filter(activity, "R");
		List<DeviceInfo> devices = waitForList(activity, 13);
		for (DeviceInfo d : devices)
			assertTrue(d.name, d.name.toLowerCase().contains("r"));
		// An empty filter brings back every device.
		filter(activity, "");
		waitForList(activity, 27);
	}

	@Test
	public void sortChoiceReordersAndHolds() throws Exception {
		logIn();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Before any choice is made, the list is newest first.
		waitForList(activity, 27, Comparator.comparing((DeviceInfo d) -> d.time).reversed());

		// Indexed by sort column: 0 is name, 1 is time newest first, 2 is icon, and 3 is speed
		// fastest first, with devices without a packet counted as -1.
		List<Comparator<DeviceInfo>> orders = new ArrayList<>();
		orders.add(Comparator.comparing(d -> d.name));
		orders.add(Comparator.comparing((DeviceInfo d) -> d.time).reversed());
		orders.add(Comparator.comparing(d -> d.icon));
		orders.add(Comparator.comparingDouble((DeviceInfo d) -> d.packet == null ? -1 : d.packet.speed).reversed());
		// Columns are chosen out of order and end at 0, so each step must reorder the list from
		// the previous one.
		for (int column : new int[] { 2, 3, 0 }) {
			shadowOf(activity).clickMenuItem(R.id.action_sort);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(4, dialog.getListView().getCount());
			assertEquals(activity.getString(R.string.device), dialog.getListView().getItemAtPosition(2));
			shadowOf(dialog).clickOnItem(column);
			// The choice is stored at once under DEVICE_LIST_SORT_COL.
			assertEquals(column, prefs().getInt(DeviceListAnsyncTask.DEVICE_LIST_SORT_COL, -1));
			waitForList(activity, 27, orders.get(column));
		}

		// A new screen reads the stored column, so it sorts by name and pre-checks item 0.
		MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitForList(next, 27, orders.get(0));
		shadowOf(next).clickMenuItem(R.id.action_sort);
		assertEquals(0, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
	}

	@Test
	public void pagesUpToTheirCountMergeInSpeedOrder() throws Exception {
		// every page holds B at 10 km/h, X without a packet and C at 50 km/h
		String device = "{\"imei\":\"%s\",\"name\":\"%<s\",\"time\":1500000000,\"icon\":\"car\",\"packet\":%s}";
		String packet = "{\"address\":\"x\",\"speed\":%s,\"ig\":true,\"door\":\"c\",\"ps\":true,\"packet_time\":1500000000,"
				+ "\"signal\":\"A\",\"lat\":1,\"lng\":1,\"orientation\":0,\"lat_indicator\":\"N\",\"lng_indicator\":\"E\"}";
		// The fake server returns this one page for every request, and page_count 3 leads the list
		// to fetch pages 0 to 2.
		String[] answer = { "{\"status\":\"ok\",\"page_count\":3,\"page\":{\"records\":[" + String.format(device, "B", String.format(packet, 10))
				+ "," + String.format(device, "X", "null") + "," + String.format(device, "C", String.format(packet, 50)) + "]}}" };
		logIn();
		// Sort column 3 orders the list by speed.
		prefs().edit().putInt(DeviceListAnsyncTask.DEVICE_LIST_SORT_COL, 3).commit();
		HttpServer fake = fakeServer(answer);
		try {
			// HOST points at the fake server for the rest of this test.
			Application.HOST = "http://127.0.0.1:" + fake.getAddress().getPort() + "/";
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			// Three pages of three devices each give nine rows.
			waitFor(() -> items(activity).size() >= 9);
			StringBuilder names = new StringBuilder();
			for (DeviceInfo d : items(activity))
				names.append(d.name);
			// pages 0, 1 and 2 of 3, fastest first and devices without a packet last
			assertEquals("CCCBBBXXX", names.toString());
		} finally {
			fake.stop(0);
		}
	}

	@Test
	public void logOutDropsTheSessionAndShowsTheForm() throws Exception {
		String token = logIn().token;
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(activity).clickMenuItem(R.id.action_logout);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(LogInActivity.class.getName(), intent.getComponent().getClassName());
		// The server call runs on its own thread, so the test polls until the token is rejected.
		waitFor(() -> !new BeldeLiaRest().checkToken(token));
		// Locally, the token and the last username are both cleared to empty.
		assertEquals("", Session.getToken());
		assertEquals("", prefs().getString(Session.LAST_LOGGED_USERNAME, null));

		LogInActivity login = Robolectric.buildActivity(LogInActivity.class, intent).setup().get();
		waitFor(() -> login.findViewById(R.id.btnLogin) != null);
		// With no saved user, the log-in screen shows its form and starts no other activity.
		assertTrue(shadowOf(login).getNextStartedActivity() == null);
	}

	@Test
	public void deviceStateFollowsThePacket() {
		// Each case traces a rule. No packet gives no GPS with color 0, signal V gives no GPS, and
		// ps false gives off. Zero speed gives idle with ignition on and stopped with it off.
		// Speed above max_speed gives over speed, so 60 at a max of 60 is still moving, and 90 at
		// a max of 0 is moving. An icon name without its own drawable, such as boat or none at
		// all, falls back to the generic drawable.
		Object[][] cases = {
				// icon, signal, ps, ig, speed, max_speed, state, color, icon resource
				{ null, null, false, false, 0.0, -1.0, R.string.no_gps, 0, R.drawable.ic_no_gps },
				{ "car", "V", true, true, 30.0, -1.0, R.string.no_gps, R.color.red, R.drawable.ic_no_gps },
				{ "truck", "A", false, true, 30.0, -1.0, R.string.off, R.color.gray, R.drawable.ic_no_ps_truck },
				{ "bus", "A", true, true, 0.0, -1.0, R.string.idle, R.color.orange, R.drawable.ic_bus_idle },
				{ "2-wheeler", "A", true, false, 0.0, -1.0, R.string.stopped, R.color.red, R.drawable.ic_2_wheeler_stopped },
				{ "mobile", "A", true, false, 60.0, 60.0, R.string.moving, R.color.green, R.drawable.ic_mobile_moving },
				{ "car", "A", true, true, 60.1, 60.0, R.string.over_speed, R.color.blue, R.drawable.ic_car_overspeed },
				{ "boat", "A", true, true, 90.0, 0.0, R.string.moving, R.color.green, R.drawable.ic_moving },
				{ null, "A", true, true, 0.0, -1.0, R.string.idle, R.color.orange, R.drawable.ic_idle } };
		for (Object[] c : cases) {
			DeviceInfo d = new DeviceInfo();
			d.icon = (String) c[0];
			// A null signal means the case has no packet at all.
			if (c[1] != null) {
				d.packet = new BeldeLiaRest.DevicePacket();
				d.packet.signal = (String) c[1];
				d.packet.ps = (Boolean) c[2];
				d.packet.ig = (Boolean) c[3];
				d.packet.speed = (Double) c[4];
			}
			d.max_speed = (Double) c[5];
			DeviceHelper.DisplayDeviceInfo state = new DeviceHelper().getDeviceState(context, d);
			String label = java.util.Arrays.toString(c);
			assertEquals(label, context.getString((Integer) c[6]), state.state);
			// A color of 0 in the table means the state text color is expected to be exactly 0
			// rather than a resource color.
			assertEquals(label, (Integer) c[7] == 0 ? 0 : context.getResources().getColor((Integer) c[7]), state.textColor);
			assertEquals(label, (int) (Integer) c[8], state.icon);
		}
	}

	@Test
	public void noneAndMissingFieldsReadAsUnknown() throws Exception {
		// Record A has "None" for speed, lat and orientation and omits ac and temperature; B has
		// max_speed "None" and a null packet; C has a numeric max_speed and no packet key.
		String[] answer = { "{\"status\":\"ok\",\"page\":{\"records\":["
				+ "{\"imei\":\"1\",\"name\":\"A\",\"time\":1500000000,\"icon\":\"car\",\"packet\":{\"address\":\"x\","
				+ "\"speed\":\"None\",\"ig\":true,\"door\":\"c\",\"ps\":true,\"packet_time\":1500000000,\"signal\":\"A\","
				+ "\"lat\":\"None\",\"lng\":1.5,\"orientation\":\"None\",\"lat_indicator\":\"N\",\"lng_indicator\":\"E\"}},"
				+ "{\"imei\":\"2\",\"name\":\"B\",\"time\":1500000000,\"icon\":\"bus\",\"max_speed\":\"None\",\"packet\":null},"
				+ "{\"imei\":\"3\",\"name\":\"C\",\"time\":1500000000,\"icon\":\"bus\",\"max_speed\":70}]}}" };
		HttpServer fake = fakeServer(answer);
		try {
			Application.HOST = "http://127.0.0.1:" + fake.getAddress().getPort() + "/";
			BeldeLiaRest.DeviceListResult result = new BeldeLiaRest().deviceList("t", "", "name");
			assertEquals("ok", result.status);
			// A missing page_count reads as 0.
			assertEquals(0, result.page_count);
			BeldeLiaRest.DevicePacket p = result.records.get(0).packet;
			// A missing or "None" max_speed reads as -1, while unknown numbers in a packet read as
			// Double.MIN_VALUE.
			assertEquals(-1, result.records.get(0).max_speed, 0);
			assertFalse(p.ac);
			assertEquals(Double.MIN_VALUE, p.speed, 0);
			assertEquals(Double.MIN_VALUE, p.lat, 0);
			assertEquals(1.5, p.lng, 0);
			assertEquals(Double.MIN_VALUE, p.orientation, 0);
			assertEquals(Double.MIN_VALUE, p.temperature, 0);
			assertEquals(-1, result.records.get(1).max_speed, 0);
			assertEquals(null, result.records.get(1).packet);
			assertEquals(70, result.records.get(2).max_speed, 0);
		} finally {
			fake.stop(0);
		}
	}

	private static void filter(MainActivity activity, String text) {
		shadowOf(activity).clickMenuItem(R.id.action_filter);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the refresh that the OK button posted.
		ShadowLooper.idleMainLooper();
	}

	static List<DeviceInfo> waitForList(MainActivity activity, int count) throws Exception {
		// The comparator always returns 0, so it accepts any order.
		return waitForList(activity, count, (a, b) -> 0);
	}

	/** Waits until the list holds count devices in the given order. */
	static List<DeviceInfo> waitForList(MainActivity activity, int count, Comparator<DeviceInfo> order) throws Exception {
		waitFor(() -> {
			List<DeviceInfo> devices = items(activity);
			// Every adjacent pair must be in order; a single pair out of order keeps the wait
			// going.
			for (int i = 1; i < devices.size(); i++)
				if (order.compare(devices.get(i - 1), devices.get(i)) > 0)
					return false;
			return devices.size() == count;
		});
		// Reads the adapter again, so the caller gets the list that passed.
		return items(activity);
	}

	static List<DeviceInfo> items(MainActivity activity) {
		List<DeviceInfo> items = new ArrayList<>();
		DeviceListAdapter adapter = (DeviceListAdapter) ((ListView) activity.findViewById(R.id.lvDevices)).getAdapter();
		// Before the first load sets an adapter, this returns an empty list.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			items.add(adapter.getItem(i));
		return items;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
