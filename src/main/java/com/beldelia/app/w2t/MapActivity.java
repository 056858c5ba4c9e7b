/*
 * Shows one device on a Google Map as a marker plus a growing track line, and keeps it current by
 * running a DeviceLocationUpdateAnsyncTask for the device's IMEI whenever the refresh timer fires.
 * onCreate reads the device from the intent extras and, when both coordinates are present, places
 * the first marker right away. Later readings arrive through updateMapInfo and go to showDevice.
 * The marker and polyline fields are created by the first showDevice call and handed to each
 * update task. An options item toggles whether the camera follows the device, stored as an
 * application preference.
 */
package com.beldelia.app.w2t;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.beldelia.app.R;
import com.beldelia.app.rest.BeldeLiaRest;
import com.beldelia.app.rest.Session;
import com.beldelia.app.uitask.DeviceHelper;
import com.beldelia.app.uitask.DeviceLocationUpdateAnsyncTask;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.Date;
import java.util.List;

public class MapActivity extends ActionBarActivity {

	GoogleMap mMap;
	/**
	 * Null until the first known position; showDevice creates the marker when this is null and
	 * moves it otherwise.
	 */
	Marker mDeviceMarker;
	Polyline mPolyline;
	private String imei;
	private String deviceName;
	private Handler refreshHandler = new Handler();
	private Runnable updateTimerThread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);

		Bundle b = getIntent().getExtras();
		imei = b.getString(DeviceHelper.IMEI_KEY);
		deviceName = b.getString(DeviceHelper.DEVICE_NAME_KEY);
		// getInt yields 0 when the logo extra is absent.
		int logo = b.getInt(DeviceHelper.LOGO_KEY);
		setTitle(deviceName);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
				| ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_HOME_AS_UP
				| ActionBar.DISPLAY_SHOW_TITLE);
		actionBar.setLogo(logo);

		mMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.map))
				.getMap();
		final ScaleBar scaleBar = (ScaleBar) findViewById(R.id.scaleBar);
		// The scale bar is redrawn on every camera move, including the first zoom onto the device.
		mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition position) {
				scaleBar.update(mMap);
			}
		});

		// The marker is drawn from the extras only when both coordinates came through; otherwise
		// the map opens empty until an update brings a position.
		if (b.containsKey(DeviceHelper.LAT_KEY)
				&& b.containsKey(DeviceHelper.LNG_KEY)) {
			// The snippet is the XML built by DeviceHelper from the passed state, with "-" when no
			// address extra was sent.
			showDevice(new LatLng(b.getDouble(DeviceHelper.LAT_KEY),
					b.getDouble(DeviceHelper.LNG_KEY)), logo,
					new DeviceHelper().getXmlEncoded(this, logo, deviceName,
							new Date(b.getLong(DeviceHelper.TIME_KEY)),
							b.getString(DeviceHelper.STATE_KEY),
							b.getBoolean(DeviceHelper.IGNITION_KEY),
							b.getDouble(DeviceHelper.SPEED_KEY),
							b.getBoolean(DeviceHelper.AC_KEY),
							b.getString(DeviceHelper.ADDRESS_KEY, "-")));
		}

		updateTimerThread = new Runnable() {
			public void run() {
				// The marker and polyline are passed as they are when the task starts, so both are
				// null before any position is shown.
				new DeviceLocationUpdateAnsyncTask(MapActivity.this, imei,
						mMap, mDeviceMarker, mPolyline).execute();
			}
		};
	}

	// Puts the marker at the first position and the camera on it; later positions move the
	// marker and extend the track.
	private void showDevice(LatLng position, int icon, String snippet) {
		if (mDeviceMarker == null) {
			mDeviceMarker = mMap.addMarker(new MarkerOptions()
					.position(position).title(deviceName).snippet(snippet)
					.icon(BitmapDescriptorFactory.fromResource(icon)));
			mPolyline = mMap.addPolyline(new PolylineOptions().add(position));
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position,
					Application.MAP_DEFAULT_ZOOM));
		} else {
			mDeviceMarker.setPosition(position);
			mDeviceMarker.setIcon(BitmapDescriptorFactory.fromResource(icon));
			mDeviceMarker.setSnippet(snippet);
			// The point list is appended to and written back with setPoints, so the drawn line
			// gains the new vertex.
			List<LatLng> points = mPolyline.getPoints();
			points.add(position);
			mPolyline.setPoints(points);
			// After the first fix the camera keeps its zoom, and it follows the device only when
			// auto-move is on.
			if (Application.getAutoMoveCameraToDevice(this))
				mMap.moveCamera(CameraUpdateFactory.newLatLng(position));
		}
	}

	public void updateMapInfo(BeldeLiaRest.DeviceInfo di) {
		// A reading with either coordinate unknown (Double.MIN_VALUE) leaves the map unchanged;
		// di.packet must be non-null here.
		if (di.packet.lat != Double.MIN_VALUE && di.packet.lng != Double.MIN_VALUE) {
			DeviceHelper helper = new DeviceHelper();
			// The state decides the marker icon; for example, an over-speed reading switches it to
			// the over-speed drawable.
			DeviceHelper.DisplayDeviceInfo displayDeviceInfo = helper
					.getDeviceState(this, di);
			showDevice(new LatLng(di.packet.lat, di.packet.lng),
					displayDeviceInfo.icon, helper.getXmlEncoded(this,
							displayDeviceInfo.icon, di.name, di.time,
							displayDeviceInfo.state, di.packet.ig,
							di.packet.speed, di.packet.ac, di.packet.address));
		}
	}

	public void postUpdateRequest(int delay) {

		if (isFinishing() || Application.pauseRest)
			return;

		if (delay < 0)
			return;

		if (Session.isValidSession(false)) {
			// delay is in seconds and is scaled to milliseconds for the Handler.
			refreshHandler.postDelayed(updateTimerThread, delay * 1000);
		} else {
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		postUpdateRequest(0);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.map, menu);
		// The check mark mirrors the stored preference each time the menu is built.
		menu.findItem(R.id.action_auto_move).setChecked(
				Application.getAutoMoveCameraToDevice(this));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_auto_move) {
			// The item is flipped first and its new state is what gets stored, so the menu and the
			// preference stay in step.
			item.setChecked(!item.isChecked());
			Application.setAutoMoveCameraToDevice(this, item.isChecked());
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
		if (id == android.R.id.home) {
			// Up navigation just closes the map, which returns to the screen that started it.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
