/*
 * Holds app-wide settings in static fields that other classes read directly. The fields start with
 * built-in defaults. createDefaultSettings then replaces them with the package version name and
 * with values from the default shared preferences. The auto-move-camera flag is not cached: each
 * call reads or writes it in preferences.
 */
package com.beldelia.app.w2t;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

public class Application {
	/**
	 * The detail screen shows "-" instead of a date for any device time at or below this
	 * millisecond value.
	 */
	public static long MIN_DATE_INTERVAL_IN_PYTHON = 1405004348000L;

	private final static String AUTO_MOVE_CAMERA_KEY = "AUTO_MOVE_CAMERA_KEY";

	/**
	 * Returns true when the flag has never been stored.
	 */
	public static boolean getAutoMoveCameraToDevice(Context context) {

		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sharedPref.getBoolean(AUTO_MOVE_CAMERA_KEY, true);
	}

	public static void setAutoMoveCameraToDevice(Context context, boolean value) {
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean(AUTO_MOVE_CAMERA_KEY, value);
		// commit writes synchronously, so a read made right after this returns the new value.
		editor.commit();
	}

	/**
	 * Stays null until createDefaultSettings runs. LogInActivity treats null or empty as "no host
	 * configured" and prompts for one.
	 */
	public static String HOST = null;

	public static DecimalFormat decimalFormat = new DecimalFormat("#,##0.0#");
	public static DecimalFormat decimalFormatForLatLng = new DecimalFormat(
			"#,##0.0#####");
	public static SimpleDateFormat datetimeFormat = new SimpleDateFormat(
			"MMM dd yyyy HH:mm");

	public static int MAP_REFRESH_DELAY = 30;

	public static int DEVICE_REFRESH_DELAY = 60;

	public static int DEVICE_LIST_REFRESH_DELAY = 120;

	public static int MAP_DEFAULT_ZOOM = 15;

	public static int SOCKET_CONNECTION_TIMEOUT = 30000;
	public static String SOCKET_USER_AGENT = "jagentrack-client";

	/**
	 * While true, DeviceDetailActivity.postUpdateRequest schedules no refresh.
	 */
	public static boolean pauseRest = false;

	public static String version = "1.0";

	/**
	 * All steps share one try block. An exception in any step, such as a non-numeric delay or an
	 * invalid format pattern, skips every later step, and those fields keep their previous values.
	 */
	public static void createDefaultSettings(Context context) {
		try {
			PackageInfo pInfo;
			try {
				pInfo = context.getPackageManager().getPackageInfo(
						context.getPackageName(), 0);
				version = pInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			SharedPreferences sharedPref = PreferenceManager
					.getDefaultSharedPreferences(context);

			String newHost = sharedPref.getString("HOST",
					"https://tracking-host.example/apis/").trim();
			if (!newHost.endsWith("/"))
				newHost += "/";
			if (!newHost.startsWith("http://")
					&& !newHost.startsWith("https://"))
				newHost = "https://" + newHost;

			HOST = newHost;

			String tmp = sharedPref.getString("MAP_REFRESH_DELAY", "30");

			// Parsing goes through Double, so "45.9" becomes 45 and "abc" throws. The null check
			// only matters when null was stored under the key, because an absent key returns the
			// default.
			MAP_REFRESH_DELAY = tmp == null ? 30 : (int) Double.parseDouble(tmp);

			tmp = sharedPref.getString("DEVICE_REFRESH_DELAY", "60");
			DEVICE_REFRESH_DELAY = tmp == null ? 60 : (int) Double.parseDouble(tmp);

			tmp = sharedPref.getString("DEVICE_LIST_REFRESH_DELAY", "120");
			DEVICE_LIST_REFRESH_DELAY = tmp == null ? 120 : (int) Double
					.parseDouble(tmp);

			datetimeFormat = new SimpleDateFormat(sharedPref.getString(
					"datetimeFormat", "MMM dd yyyy HH:mm"));

			decimalFormat = new DecimalFormat(sharedPref.getString(
					"decimalFormat", "#,##0.0#"));

			decimalFormatForLatLng = new DecimalFormat(sharedPref.getString(
					"decimalFormatForLatLng", "#,##0.0#####"));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
