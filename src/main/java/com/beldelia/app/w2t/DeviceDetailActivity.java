/*
 * Shows one tracked device's latest state. onCreate rebuilds a DeviceInfo from the launching
 * intent's extras and renders it with updateLastInfo. It also prepares a Runnable that starts a
 * DeviceInfoUpdateAnsyncTask for the same imei. onResume calls postUpdateRequest(0), which posts
 * that Runnable on the main-thread Handler, or finishes the activity once the session is invalid.
 * showOnMap and the menu pack the current state back into extras, using the same DeviceHelper
 * keys, for MapActivity.
 */
package com.beldelia.app.w2t;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.beldelia.app.R;
import com.beldelia.app.rest.Session;
import com.beldelia.app.rest.BeldeLiaRest;
import com.beldelia.app.uitask.DeviceHelper;
import com.beldelia.app.uitask.DeviceInfoUpdateAnsyncTask;

import java.util.Date;

public class DeviceDetailActivity extends ActionBarActivity {

	/**
	 * Packet fields whose keys are absent from the extras keep whatever values the DevicePacket
	 * constructor gives them.
	 */
	private BeldeLiaRest.DeviceInfo deviceInfo = new BeldeLiaRest.DeviceInfo();
	private Handler refreshHandler = new Handler();
	/**
	 * Created in onCreate. It must exist before onResume posts it through postUpdateRequest.
	 */
	private Runnable updateTimerThread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_detail);

		ActionBar actionBar = getSupportActionBar();
		assert (actionBar != null);

		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
				| ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_HOME_AS_UP
				| ActionBar.DISPLAY_SHOW_TITLE);

		// The intent must carry extras. IMEI, icon and name are read unconditionally, while every
		// other key is optional.
		Bundle b = getIntent().getExtras();

		deviceInfo.imei = b.getString(DeviceHelper.IMEI_KEY);
		deviceInfo.packet = new BeldeLiaRest.DevicePacket();
		deviceInfo.icon = b.getString(DeviceHelper.ICON_KEY);

		if (b.containsKey(DeviceHelper.ORIENTATION_KEY))
			deviceInfo.packet.orientation = b
					.getDouble(DeviceHelper.ORIENTATION_KEY);

		// Latitude and longitude are copied only as a pair, so a lone coordinate is ignored.
		if (b.containsKey(DeviceHelper.LAT_KEY)
				&& b.containsKey(DeviceHelper.LNG_KEY)) {
			deviceInfo.packet.lat = b.getDouble(DeviceHelper.LAT_KEY);
			deviceInfo.packet.lng = b.getDouble(DeviceHelper.LNG_KEY);
		}

		deviceInfo.name = b.getString(DeviceHelper.DEVICE_NAME_KEY);

		if (b.containsKey(DeviceHelper.IGNITION_KEY))
			deviceInfo.packet.ig = b.getBoolean(DeviceHelper.IGNITION_KEY);

		if (b.containsKey(DeviceHelper.SPEED_KEY))
			deviceInfo.packet.speed = b.getDouble(DeviceHelper.SPEED_KEY);

		if (b.containsKey(DeviceHelper.AC_KEY))
			deviceInfo.packet.ac = b.getBoolean(DeviceHelper.AC_KEY);

		if (b.containsKey(DeviceHelper.TIME_KEY))
			deviceInfo.time = new Date(b.getLong(DeviceHelper.TIME_KEY));

		if (b.containsKey(DeviceHelper.ADDRESS_KEY))
			deviceInfo.packet.address = b.getString(DeviceHelper.ADDRESS_KEY);

		if (b.containsKey(DeviceHelper.SIGNAL_KEY))
			deviceInfo.packet.signal = b.getString(DeviceHelper.SIGNAL_KEY);

		if (b.containsKey(DeviceHelper.PS_KEY))
			deviceInfo.packet.ps = b.getBoolean(DeviceHelper.PS_KEY);

		if (b.containsKey(DeviceHelper.TEMPERATURE_KEY))
			deviceInfo.packet.temperature = b
					.getDouble(DeviceHelper.TEMPERATURE_KEY);

		// The first render uses only intent data, before any network refresh has run.
		updateLastInfo(deviceInfo);

		Button btnShowOnMap = (Button) findViewById(R.id.btnShowOnMap);
		btnShowOnMap.setEnabled(true);
		btnShowOnMap.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showOnMap();
			}
		});
		// Each run starts a new task. The Runnable does not reschedule itself.
		updateTimerThread = new Runnable() {
			public void run() {
				new DeviceInfoUpdateAnsyncTask(DeviceDetailActivity.this,
						deviceInfo.imei).execute();
			}
		};

	}

	/**
	 * Icon, state text and colour come from DeviceHelper.getDeviceState. Numeric fields equal to
	 * Double.MIN_VALUE are treated as unknown and shown as "-".
	 */
	public void updateLastInfo(BeldeLiaRest.DeviceInfo di) {

		setTitle(di.name);

		DeviceHelper.DisplayDeviceInfo displayDeviceInfo = new DeviceHelper()
				.getDeviceState(this, di);

		@SuppressWarnings("deprecation")
		ActionBar actionBar = getSupportActionBar();
		actionBar.setLogo(displayDeviceInfo.icon);

		TextView tvDateTime = (TextView) findViewById(R.id.tvDateTime);
		TextView tvStatus = (TextView) findViewById(R.id.tvStatus);
		tvStatus.setText(displayDeviceInfo.state);
		tvStatus.setTextColor(displayDeviceInfo.textColor);
		TextView tvIgnition = (TextView) findViewById(R.id.tvIgnition);
		TextView tvAc = (TextView) findViewById(R.id.tvAc);
		TextView tvSpeed = (TextView) findViewById(R.id.tvSpeed);
		TextView tvAddress = (TextView) findViewById(R.id.tvAddress);
		TextView tvGPS = (TextView) findViewById(R.id.tvGPS);
		TextView tvTemperature = (TextView) findViewById(R.id.tvTemperature);

		// Ignition and AC have no unknown marker, so they show on or off whenever a packet exists.
		if (di.packet != null) {
			tvIgnition.setText(di.packet.ig ? getString(R.string.on)
					: getString(R.string.off));
		} else {
			tvIgnition.setText("-");
		}

		if (di.packet != null && di.packet.speed != Double.MIN_VALUE) {
			tvSpeed.setText(getString(R.string.speed_in_km_h,
					Application.decimalFormat.format(di.packet.speed)));
		} else {
			tvSpeed.setText("-");
		}

		if (di.packet != null) {

			tvAc.setText(di.packet.ac ? getString(R.string.on)
					: getString(R.string.off));
		} else {
			tvAc.setText("-");
		}

		// Requires di.time to be non-null. A time of 0, for example, falls below the threshold and
		// shows "-".
		if (di.time.getTime() > Application.MIN_DATE_INTERVAL_IN_PYTHON)
			tvDateTime.setText(Application.datetimeFormat.format(di.time));
		else
			tvDateTime.setText("-");

		if (di.packet != null) {
			String latLngDescription = "";
			// For example, lat 41.0 and lng 29.5 under the pattern "#,##0.0#####" append " (41.0,
			// 29.5)" after the address.
			if (di.packet.lat != Double.MIN_VALUE
					&& di.packet.lng != Double.MIN_VALUE) {
				latLngDescription = String.format(
						" (%s, %s)",
						Application.decimalFormatForLatLng
								.format(di.packet.lat),
						Application.decimalFormatForLatLng
								.format(di.packet.lng));
			}

			tvAddress.setText(di.packet.address + latLngDescription);
		} else
			tvAddress.setText("-");

		if (di.packet != null) {
			// GPS shows on only when the signal equals GPS_SIGNAL_A. Without a packet, this view
			// keeps its layout text.
			tvGPS.setText(di.packet.signal.equals(BeldeLiaRest.DevicePacket.GPS_SIGNAL_A) ? getString(R.string.on)
					: getString(R.string.off));
		}

		if (di.packet != null && di.packet.temperature != Double.MIN_VALUE) {
			tvTemperature.setText(String.format("%s",
					Application.decimalFormat.format(di.packet.temperature)));
		} else
			tvTemperature.setText("-");

	}

	/**
	 * delay is in seconds, and 0 runs the update on the next pass of the main loop. Nothing is
	 * scheduled while finishing, while REST is paused, or when the delay is negative.
	 */
	public void postUpdateRequest(int delay) {

		if (isFinishing() || Application.pauseRest)
			return;

		if (delay < 0)
			return;

		if (Session.isValidSession(false)) {
			refreshHandler.postDelayed(updateTimerThread, delay * 1000);
		} else {
			// With an invalid session, the activity closes instead of polling.
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Requests an immediate update each time the screen becomes visible again.
		postUpdateRequest(0);

	}

	private boolean canShowOnMap() {
		return (deviceInfo.packet != null)
				&& (deviceInfo.packet.lng > Double.MIN_VALUE)
				&& (deviceInfo.packet.lat > Double.MIN_VALUE);
	}

	/**
	 * Unlike onCreate, which receives an icon string, this sends the resolved icon resource under
	 * LOGO_KEY. It also relies on packet and time being set, which onCreate does.
	 */
	private void showOnMap() {
		Intent i = new Intent(getApplicationContext(), MapActivity.class);
		Bundle b = new Bundle();

		DeviceHelper.DisplayDeviceInfo displayDeviceInfo = new DeviceHelper()
				.getDeviceState(DeviceDetailActivity.this, deviceInfo);
		b.putInt(DeviceHelper.LOGO_KEY, displayDeviceInfo.icon);
		b.putString(DeviceHelper.DEVICE_NAME_KEY, deviceInfo.name);

		b.putString(DeviceHelper.IMEI_KEY, deviceInfo.imei);
		b.putDouble(DeviceHelper.ORIENTATION_KEY, deviceInfo.packet.orientation);
		b.putLong(DeviceHelper.TIME_KEY, deviceInfo.time.getTime());
		b.putString(DeviceHelper.STATE_KEY, displayDeviceInfo.state);
		b.putBoolean(DeviceHelper.IGNITION_KEY, deviceInfo.packet.ig);
		b.putDouble(DeviceHelper.SPEED_KEY, deviceInfo.packet.speed);
		b.putBoolean(DeviceHelper.AC_KEY, deviceInfo.packet.ac);
		b.putString(DeviceHelper.ADDRESS_KEY, deviceInfo.packet.address);
		// Coordinates are sent only when both are known, mirroring how onCreate reads them.
		if (deviceInfo.packet.lat != Double.MIN_VALUE
				&& deviceInfo.packet.lng != Double.MIN_VALUE) {
			b.putDouble(DeviceHelper.LAT_KEY, deviceInfo.packet.lat);
			b.putDouble(DeviceHelper.LNG_KEY, deviceInfo.packet.lng);
		}
		i.putExtras(b);
		startActivity(i);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Assumes the inflated menu has at least one item, and re-enables the first item every
		// time the menu is prepared.
		menu.getItem(0).setEnabled(true);
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.device_detail, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_map) {
			showOnMap();
			return true;
		}
		if (id == R.id.action_settings) {
			Intent i = new Intent(getApplicationContext(),
					SettingsActivity.class);
			startActivity(i);
			overridePendingTransition(R.anim.slide_in_left,
					R.anim.slide_out_right);
			return true;
		}
		// The action-bar up button simply closes this screen, returning to whatever launched it.
		if (id == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
