/*
 * Shows the app's preference screen and keeps each preference's summary set to its stored value,
 * or to an Application default, with a seconds label appended for the three refresh delays.
 * onCreate sets those summaries and attaches one validator per preference; returning false from a
 * validator discards the edit before it is saved. The host validator also checks connectivity and
 * passes null to Session.setLoggedInSession when the host changes. While resumed, the activity
 * listens for stored changes, refreshes the matching summary and calls
 * Application.createDefaultSettings. It holds Application.pauseRest true from resume until pause.
 */
package com.beldelia.app.w2t;

import android.app.ActionBar;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.Toast;

import com.beldelia.app.R;
import com.beldelia.app.rest.NetworkHelper;
import com.beldelia.app.rest.Session;

import java.util.Set;

public class SettingsActivity extends PreferenceActivity implements
		OnSharedPreferenceChangeListener {
	/**
	 * Preference keys used both by findPreference and by the shared preferences lookups, so they
	 * must match the keys in the preferences XML.
	 */
	public static final String MAP_REFRESH_DELAY = "MAP_REFRESH_DELAY";
	public static final String DEVICE_REFRESH_DELAY = "DEVICE_REFRESH_DELAY";
	public static final String DEVICE_LIST_REFRESH_DELAY = "DEVICE_LIST_REFRESH_DELAY";
	public static final String DATETIMEFORMAT = "datetimeFormat";
	public static final String DECIMALFORMAT = "decimalFormat";
	public static final String DECIMALFORMATFORLATLNG = "decimalFormatForLatLng";
	public static final String HOST = "HOST";

	/**
	 * The action bar home button closes the screen; other items go to the default handling, whose
	 * result is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean status = true;
		switch (menuItem.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			status = super.onOptionsItemSelected(menuItem);
			break;
		}
		return (status);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before any findPreference call below, since the preferences come from this XML.
		addPreferencesFromResource(R.xml.preferences);
		setTitle(R.string.settings);
		// The ActionBar API exists only from Honeycomb on, so older devices skip the up and logo
		// setup.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ActionBar ab = getActionBar();
			assert (ab != null);
			ab.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE | 
					ActionBar.DISPLAY_USE_LOGO);
			ab.setLogo(R.drawable.ic_action_settings);
		}
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Appended to the delay summaries: a stored "30" is shown as "30", a space and the seconds
		// string.
		String strSeconds = " " + this.getString(R.string.seconds);

		Preference connectionPref = findPreference(HOST);
		connectionPref.setSummary(sharedPref.getString(HOST, Application.HOST + ""));
		// 'Host' here need to update IP in Session and validate that host
		// (URL)
		connectionPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,	Object newValue) {
				boolean status = true;
				final String newHost = newValue.toString();
				// A host that fails the connection check is rejected, so the stored value stays as
				// it was. A reachable host that differs from Application.HOST is accepted, with a
				// restart notice and a null session. Re-entering the current host changes nothing.
				if (!NetworkHelper.canConnectToHost(newHost)) {
					Toast.makeText(SettingsActivity.this,
							String.format(SettingsActivity.this.getString(R.string.could_not_connect_to_host), newHost), Toast.LENGTH_LONG).show();
					status = false;
				} else if (!newHost.equals(Application.HOST)) {
					Toast.makeText(
							SettingsActivity.this,
							String.format(SettingsActivity.this.getString(R.string.application_requires_restart), newHost),
							Toast.LENGTH_LONG).show();
					Session.setLoggedInSession(SettingsActivity.this, null);
				}
				return status;
			}
		});
		
		// connectionPref is reused for each preference in turn.
		connectionPref = findPreference(MAP_REFRESH_DELAY);
		connectionPref.setSummary(sharedPref.getString(MAP_REFRESH_DELAY,
				Application.MAP_REFRESH_DELAY + "")+strSeconds);// set value from preferences or default values
		connectionPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,	Object newMapRefreshDelay) {
				boolean status = true;
				// Blank input is rejected before parsing. A non-numeric string throws in
				// parseDouble and is rejected in the catch.
				if (newMapRefreshDelay == null
						|| newMapRefreshDelay.toString().trim().length() <= 0) {
					Toast.makeText(SettingsActivity.this,
							R.string.please_enter_a_number,
							Toast.LENGTH_SHORT).show();
					status = false;
				} else {
					try {
						double delay = Double.parseDouble(newMapRefreshDelay
								.toString().trim());
						// The negated comparisons also fail for NaN, which parseDouble accepts
						// from "NaN", so it is rejected along with anything outside -1 to 120. For
						// example, 130 or -2 is refused, while -1 and 120 pass.
						if (!(delay >= -1.0)
								|| !(delay <= 120.0)) {
							Toast.makeText(
									SettingsActivity.this,
									String.format(
											SettingsActivity.this
													.getString(R.string.please_enter_a_number_between),
											"-1",
											"120"),
									Toast.LENGTH_SHORT).show();
							status = false;
						}
					} catch (Exception e) {
						Toast.makeText(SettingsActivity.this,
								R.string.please_enter_a_number,
								Toast.LENGTH_SHORT).show();
						status = false;
					}
				}
				return status;
			}
		});

		connectionPref = findPreference(DEVICE_REFRESH_DELAY);
		connectionPref.setSummary(sharedPref.getString(DEVICE_REFRESH_DELAY,
				Application.DEVICE_REFRESH_DELAY + "")+strSeconds);// new summary
																	// value from
																	// preferences
																	// or
																	// default
																	// values
		connectionPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,	Object newDeviceRefreshDelay) {
				boolean status = true;
				if (newDeviceRefreshDelay == null
						|| newDeviceRefreshDelay.toString().trim().length() <= 0) {
					Toast.makeText(SettingsActivity.this,
							R.string.please_enter_a_number,
							Toast.LENGTH_SHORT).show();
					status = false;
				} else {
					try {
						double delay = Double
								.parseDouble(newDeviceRefreshDelay.toString().trim());
						// Same checks as the map delay, with an upper bound of 180.
						if (!(delay >= -1.0)
								|| !(delay <= 180.0)) {
							Toast.makeText(
									SettingsActivity.this,
									String.format(
											SettingsActivity.this
													.getString(R.string.please_enter_a_number_between),
											"-1",	"180"),
									Toast.LENGTH_SHORT).show();
							status = false;
						}
					} catch (Exception e) {
						Toast.makeText(SettingsActivity.this,
								R.string.please_enter_a_number,
								Toast.LENGTH_SHORT).show();
						status = false;
					}
				}
				return status;
			}
		});
		
		connectionPref = findPreference(DEVICE_LIST_REFRESH_DELAY);
		connectionPref.setSummary(sharedPref.getString(DEVICE_LIST_REFRESH_DELAY,
				Application.DEVICE_LIST_REFRESH_DELAY + "")+strSeconds);// new summary
																	// value from
																	// preferences
																	// or
																	// default
																	// values
		connectionPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,	Object newDeviceListRefreshDelay) {
				boolean status = true;
				if (newDeviceListRefreshDelay == null
						|| newDeviceListRefreshDelay.toString().trim().length() <= 0) {
					Toast.makeText(SettingsActivity.this,
							R.string.please_enter_a_number,
							Toast.LENGTH_SHORT).show();
					status = false;
				} else {
					try {
						double delay = Double
								.parseDouble(newDeviceListRefreshDelay.toString().trim());
						// Same checks again, with an upper bound of 600.
						if (!(delay >= -1.0)
								|| !(delay <= 600.0)) {
							Toast.makeText(
									SettingsActivity.this,
									String.format(
											SettingsActivity.this
													.getString(R.string.please_enter_a_number_between),
											"-1",	"600"),
									Toast.LENGTH_SHORT).show();
							status = false;
						}
					} catch (Exception e) {
						Toast.makeText(SettingsActivity.this,
								R.string.please_enter_a_number,
								Toast.LENGTH_SHORT).show();
						status = false;
					}
				}
				return status;
			}
		});

		connectionPref = findPreference(DATETIMEFORMAT);
		connectionPref.setSummary(sharedPref.getString(DATETIMEFORMAT,
				Application.datetimeFormat.toPattern()));
		connectionPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,Object newValue) {
				boolean status = true;
				if (newValue == null || newValue.toString().trim().length() <= 0) {
					Toast.makeText(SettingsActivity.this,	R.string.please_enter_a_pattern, Toast.LENGTH_SHORT).show();
					status = false;
				} else {
					// Accepts any pattern containing at least one of D, d, M, m, y, Y, h, H or s;
					// the pattern is not otherwise parsed. So "yyyy" passes and "EEE" is rejected
					// with a toast.
					if (!newValue.toString().contains("D") && !newValue.toString().contains("d") &&!newValue.toString().contains("M")
						&& !newValue.toString().contains("m") && !newValue.toString().contains("y") && !newValue.toString().contains("Y")
						&& !newValue.toString().contains("h") && !newValue.toString().contains("H") && !newValue.toString().contains("s")){
						Toast.makeText(SettingsActivity.this,	R.string.invalid_pattern,	Toast.LENGTH_SHORT).show();
						status = false;
					}
				}
				return status;
			}
		});

		connectionPref = findPreference(DECIMALFORMAT);
		connectionPref.setSummary(sharedPref.getString(DECIMALFORMAT,
				Application.decimalFormat.toPattern()));
		connectionPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,	Object newValue) {
				boolean status = true;
				// Rejects blank input and any pattern with neither # nor 0, such as "abc". Unlike
				// the other validators, no toast is shown, so the edit is dropped without a
				// message.
				if (newValue == null || newValue.toString().trim().length() <= 0) {
					status = false;
				} else {
					if (!newValue.toString().contains("#") && !newValue.toString().contains("0")) {
						status = false;
					}
				}
				return status;
			}
		});
		
		connectionPref = findPreference(DECIMALFORMATFORLATLNG);
		connectionPref.setSummary(sharedPref.getString(DECIMALFORMATFORLATLNG,
				Application.decimalFormatForLatLng.toPattern()));
		connectionPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,	Object newValue) {
				boolean status = true;
				// Same rule as the decimal format above, applied to the latitude/longitude
				// pattern.
				if (newValue == null || newValue.toString().trim().length() <= 0) {
					status = false;
				} else {
					if (!newValue.toString().contains("#") && !newValue.toString().contains("0")) {
						status = false;
					}
				}
				return status;
			}
		});
	}
	
	/**
	 * Linear scan for the first element of values equal to valueToLookup, returning the entry at
	 * the same index. entries is read in step with values, and with no match the default summary
	 * is returned.
	 */
	private String lookupEntrySummary(String valueToLookup, String[] values, String[] entries, String defaultSummary) {
		String summary = defaultSummary;
		for (int x = 0; x < values.length; x++) {
			if (values[x].equals(valueToLookup)) {
				summary = entries[x];
				break;
			}
		}
		return summary;
	}

	// Joins the entries of the given values with ", "; falls back to the default summary when none match
	private String getSetOfSummary(Set<String> setOfValues, String[] values, String[] entries, String defaultSummary) {
		String delim = ", ";
		String summary = "";
		// Order follows the set's iteration order. Each value is looked up with an empty default,
		// so values with no matching entry add nothing.
		for (String value : setOfValues) {
			String summaryItem = lookupEntrySummary(value, values, entries,	"");
			if (summaryItem.length() > 0) {
				if(summary.length()>0) {  
					summary += delim;
				}
				summary += summaryItem;
			}
		}
		if (summary.length() <= 0) {
			summary = defaultSummary;
		}
		return summary;
	}

	/**
	 * Runs for each stored change while registered, between onResume and onPause. Only the seven
	 * known keys update a summary, so findPreference's result is used only for them.
	 * createDefaultSettings is called for every key.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,	String key) {
		String strSeconds = " " + this.getString(R.string.seconds);
		Preference connectionPref = findPreference(key);
		if (key.equals(HOST)) {
			connectionPref.setSummary(sharedPreferences.getString(key, Application.HOST));
		} else if (key.equals(MAP_REFRESH_DELAY)) {
			connectionPref.setSummary(sharedPreferences.getString(key, Application.MAP_REFRESH_DELAY + "")+strSeconds);
		} else if (key.equals(DEVICE_REFRESH_DELAY)) {
			connectionPref.setSummary(sharedPreferences.getString(key, Application.DEVICE_REFRESH_DELAY + "")+strSeconds);
		} else if (key.equals(DEVICE_LIST_REFRESH_DELAY)) {
			connectionPref.setSummary(sharedPreferences.getString(key, Application.DEVICE_LIST_REFRESH_DELAY + "")+strSeconds);
		} else if (key.equals(DATETIMEFORMAT)) {
			connectionPref.setSummary(sharedPreferences.getString(key, Application.datetimeFormat.toPattern()));
		} else if (key.equals(DECIMALFORMAT)) {
			connectionPref.setSummary(sharedPreferences.getString(key, Application.decimalFormat.toPattern()));
		} else if (key.equals(DECIMALFORMATFORLATLNG)) {
			connectionPref.setSummary(sharedPreferences.getString(key, Application.decimalFormatForLatLng.toPattern()));
		}
		Application.createDefaultSettings(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set before the listener is registered and cleared in both onPause and onStop, so it is
		// true from resume until the next pause.
		Application.pauseRest=true;
		// set up a listener whenever a key changes
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	protected void onStop() {
		Application.pauseRest=false;
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregistering here pairs with the registration in onResume, so changes made while the
		// screen is not in the foreground do not reach onSharedPreferenceChanged.
		Application.pauseRest=false;
		// unregister the listener whenever a key changes
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}
}
