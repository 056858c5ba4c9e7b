/*
 * Shows the logged-in account's device list and refreshes it on a timer. Each refresh runs a new
 * DeviceListAnsyncTask with the current filter text, scheduled by postUpdateRequest on a
 * main-thread Handler. onResume starts the cycle with no delay. The filter and sort dialogs change
 * the filter string or the stored sort column, then ask for an immediate refresh. Tapping a row
 * packs that device's fields into extras for DeviceDetailActivity, and log out clears the session
 * before returning to LogInActivity.
 */
package com.beldelia.app.w2t;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.beldelia.app.R;
import com.beldelia.app.rest.BeldeLiaRest;
import com.beldelia.app.rest.Session;
import com.beldelia.app.uitask.DeviceHelper;
import com.beldelia.app.uitask.DeviceListAnsyncTask;

public class MainActivity extends ActionBarActivity {

	/**
	 * Main-thread Handler that holds at most one pending refresh, because postUpdateRequest
	 * removes the earlier one before posting.
	 */
	private Handler refreshHandler = new Handler();
	private Runnable updateTimerThread;
	/**
	 * Filter text sent with every list request; the empty string means no filtering.
	 */
	private String filterString = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		ListView lvDevices = (ListView) findViewById(R.id.lvDevices);
		lvDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				showDetail((BeldeLiaRest.DeviceInfo) parent
						.getItemAtPosition(position));
			}
		});

		// Built once, but a new task is created on each run because an AsyncTask instance can only
		// be executed once.
		updateTimerThread = new Runnable() {
			public void run() {
				new DeviceListAnsyncTask(MainActivity.this, filterString)
						.execute();
			}
		};
	}

	/**
	 * Schedules a refresh delay seconds ahead, so 5 becomes 5000 ms and 0 runs on the next looper
	 * pass. Negative delays, a finishing activity or paused REST traffic schedule nothing, and a
	 * failed session check closes the activity instead.
	 */
	public void postUpdateRequest(int delay) {

		if (isFinishing() || Application.pauseRest)
			return;

		if (delay < 0)
			return;

		if (Session.isValidSession(false)) {
			// Dropping any queued run first keeps rapid calls from resume, filter and sort from
			// stacking several refreshes.
			refreshHandler.removeCallbacks(updateTimerThread);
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

	private void showDetail(BeldeLiaRest.DeviceInfo deviceInfo) {
		Intent i = new Intent(getApplicationContext(),
				DeviceDetailActivity.class);
		Bundle b = new Bundle();

		b.putString(DeviceHelper.IMEI_KEY, deviceInfo.imei);
		b.putString(DeviceHelper.ICON_KEY, deviceInfo.icon);
		b.putString(DeviceHelper.DEVICE_NAME_KEY, deviceInfo.name);
		b.putLong(DeviceHelper.TIME_KEY, deviceInfo.time.getTime());
		// Without a packet only the identity and time extras are sent, so the receiving screens
		// must use containsKey or defaults for the rest.
		if (deviceInfo.packet != null) {
			b.putDouble(DeviceHelper.ORIENTATION_KEY,
					deviceInfo.packet.orientation);
			// Coordinates are put only when both are known, with an unknown value reading as
			// Double.MIN_VALUE; the map screen checks for both keys before placing a marker.
			if (deviceInfo.packet.lat != Double.MIN_VALUE
					&& deviceInfo.packet.lng != Double.MIN_VALUE) {
				b.putDouble(DeviceHelper.LAT_KEY, deviceInfo.packet.lat);
				b.putDouble(DeviceHelper.LNG_KEY, deviceInfo.packet.lng);
			}
			b.putBoolean(DeviceHelper.IGNITION_KEY, deviceInfo.packet.ig);
			b.putDouble(DeviceHelper.SPEED_KEY, deviceInfo.packet.speed);
			b.putBoolean(DeviceHelper.AC_KEY, deviceInfo.packet.ac);
			b.putString(DeviceHelper.ADDRESS_KEY, deviceInfo.packet.address);
			b.putString(DeviceHelper.SIGNAL_KEY, deviceInfo.packet.signal);
			b.putBoolean(DeviceHelper.PS_KEY, deviceInfo.packet.ps);
			b.putDouble(DeviceHelper.TEMPERATURE_KEY,
					deviceInfo.packet.temperature);
		}
		i.putExtras(b);
		startActivity(i);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	private void showFilter() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.filter);
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		input.setText(filterString);
		builder.setView(input);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						filterString = input.getText().toString();
						postUpdateRequest(0);
					}
				});
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}

	private void showSort() {
		// The task is never executed here; it only supplies the column labels and the saved column
		// to pre-check.
		DeviceListAnsyncTask task = new DeviceListAnsyncTask(this, filterString);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.sort_by);
		builder.setSingleChoiceItems(task.sortColumns, task.lastSortColumn,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// commit writes synchronously, so the refresh that follows and any later
						// activity read the new column.
						PreferenceManager
								.getDefaultSharedPreferences(MainActivity.this)
								.edit()
								.putInt(DeviceListAnsyncTask.DEVICE_LIST_SORT_COL,
										which).commit();
						dialog.dismiss();
						postUpdateRequest(0);
					}
				});
		builder.show();
	}

	private void logOut() {
		// The token is read before the session is cleared, because clearing empties it and the
		// server call still needs it.
		final String token = Session.getToken();
		Session.clearSessionByLogOff(this);
		// The network call runs on its own thread, and the screen moves on without waiting for its
		// result.
		new Thread(new Runnable() {
			public void run() {
				new BeldeLiaRest().logOut(token);
			}
		}).start();

		startActivity(new Intent(getApplicationContext(), LogInActivity.class));
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_filter) {
			showFilter();
			return true;
		}
		if (id == R.id.action_sort) {
			showSort();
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
		if (id == R.id.action_logout) {
			logOut();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
