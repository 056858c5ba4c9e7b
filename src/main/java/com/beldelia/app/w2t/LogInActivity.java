/*
 * Serves as the entry screen. onCreate loads settings and shows a splash layout with the action
 * bar hidden. onStart tries, on a background thread, to restore or re-establish a session and goes
 * straight to MainActivity on success. Otherwise it swaps in the login form once. A login click
 * checks connectivity and input, probes the host off the UI thread, and then checkForHost either
 * prompts for a new host or hands off to logOn. logOn calls the REST login on another thread,
 * records the session and credentials, and starts MainActivity or shows an error.
 */
package com.beldelia.app.w2t;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.beldelia.app.R;
import com.beldelia.app.rest.NetworkHelper;
import com.beldelia.app.rest.Session;
import com.beldelia.app.rest.BeldeLiaRest;

public class LogInActivity extends ActionBarActivity {

	/**
	 * Keys for the prefilled form values. They are written only when "remember" is checked.
	 */
	private final String FORM_LAST_LOGGED_USERNAME = "FORM_LAST_LOGGED_USERNAME";
	private final String FORM_LAST_LOGGED_PASSWORD = "FORM_LAST_LOGGED_PASSWORD";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before anything reads Application.HOST or the shared formats.
		Application.createDefaultSettings(this);

		setContentView(R.layout.init_screen);
		setTitle(getString(R.string.please_wait));
		getSupportActionBar().hide();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.log_in, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			Intent i = new Intent(getApplicationContext(),
					SettingsActivity.class);
			startActivity(i);
			overridePendingTransition(R.anim.slide_in_left,
					R.anim.slide_out_right);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * finish removes the login screen, so pressing back from MainActivity does not return here.
	 */
	private void startSession() {
		Intent i = new Intent(getApplicationContext(), MainActivity.class);
		startActivity(i);
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		finish();
	}

	/** hostReachable: what NetworkHelper.canConnectToHost answered, asked off the UI thread. */
	private boolean checkForHost(boolean hostReachable) {
		if (Application.HOST == null
				|| Application.HOST.equals("")
				|| (NetworkHelper.isInternetConnectionActive(this) && !hostReachable)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.enter_host_url);
			final EditText input = new EditText(LogInActivity.this);
			input.setInputType(InputType.TYPE_CLASS_TEXT);
			input.setText(Application.HOST);
			builder.setView(input);
			// The form fields are looked up now so the OK handler can read them later. This needs
			// activity_log_in to be the current layout.
			final EditText edtUsername = (EditText) findViewById(R.id.edtUsername);
			final EditText edtPassword = (EditText) findViewById(R.id.edtPassword);

			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Application.HOST = input.getText().toString()
									.trim().toLowerCase();
							if (!Application.HOST.endsWith("/"))
								Application.HOST += "/";

							if (!Application.HOST.startsWith("http://")
									&& !Application.HOST.startsWith("https://"))
								Application.HOST = "https://"
										+ Application.HOST;

							// Without internet, OK does nothing further: HOST keeps the typed
							// value but is neither saved nor used.
							if (NetworkHelper
									.isInternetConnectionActive(LogInActivity.this)) {
								// The network probe runs off the UI thread, and its result is
								// handled back on the UI thread.
								new Thread(new Runnable() {
									public void run() {
										final boolean hostReachable = NetworkHelper
												.canConnectToHost(Application.HOST);
										runOnUiThread(new Runnable() {
											public void run() {
												if (hostReachable) {
													SharedPreferences sharedPref = PreferenceManager
															.getDefaultSharedPreferences(LogInActivity.this);
													SharedPreferences.Editor editor = sharedPref
															.edit();
													// Persisted only once reachable, so later calls to
													// createDefaultSettings load this host.
													editor.putString("HOST", Application.HOST);
													editor.commit();

													logOn(edtUsername.getText().toString()
															.trim(), edtPassword.getText()
															.toString());

												} else {
													Toast.makeText(
															LogInActivity.this,
															String.format(
																	getString(R.string.could_not_connect_to_host),
																	Application.HOST),
															Toast.LENGTH_SHORT).show();
													// Passing false reopens the dialog whenever internet
													// is active.
													checkForHost(false);
												}
											}
										});
									}
								}).start();
							}
						}
					});

			// Cancel is offered only when a host longer than 3 characters exists. Otherwise the
			// dialog has only OK.
			if (Application.HOST != null && Application.HOST.length() > 3)
				builder.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});

			builder.show();
			return false;
		} else
			return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		showHostURL();
	}

	/**
	 * findViewById returns null while the splash layout, which has no error view, is still
	 * showing.
	 */
	private void showHostURL() {
		TextView tvErrorMessage = (TextView) findViewById(R.id.tvErrorMessage);
		if (tvErrorMessage != null) {
			if (!NetworkHelper.isInternetConnectionActive(LogInActivity.this)) {
				tvErrorMessage.setText(getString(R.string.no_internet_connection));
			} else
				tvErrorMessage.setText(Application.HOST);
		}
	}

	/**
	 * Set on the UI thread after the form is built, so the form is not rebuilt if onStart runs
	 * again.
	 */
	private boolean uiCreated = false;
	@Override
	protected void onStart() {
		super.onStart();
		Log.d("onStart", "=============> START HAS BEEN CALLED");

		// Restoring or reconnecting a session may involve I/O, so the whole decision runs off the
		// UI thread.
		new Thread(new Runnable() {
			public void run() {

				Session.tryToRestoreLastSession(LogInActivity.this);
				
				// Short-circuit: a reconnect with the previous account is tried only when the
				// restored session is invalid.
				if (Session.isValidSession(true) || Session.tryToReconnectWithPreviousAccount(LogInActivity.this)) {
					startSession();
				} else {

					if (!uiCreated) {
						runOnUiThread(new Runnable() {
							public void run() {

								setContentView(R.layout.activity_log_in);
								setTitle(getString(R.string.logon_to_your_account));
								getSupportActionBar().show();
								showHostURL();
								uiCreated = true;

								SharedPreferences sharedPref = PreferenceManager
										.getDefaultSharedPreferences(LogInActivity.this);
								TextView tvWelcomeMessage = (TextView) findViewById(R.id.tvWelcomeMessage);
								tvWelcomeMessage.setText(R.string.welcome_message);
								TextView tvVersion = (TextView) findViewById(R.id.tvVersion);
								tvVersion.setText(String.format(
										getString(R.string.version),
										Application.version));

								final EditText edtUsername = (EditText) findViewById(R.id.edtUsername);
								// Prefilled from the remembered values, or empty when none were
								// saved.
								edtUsername.setText(sharedPref.getString(
										FORM_LAST_LOGGED_USERNAME, ""));
								final EditText edtPassword = (EditText) findViewById(R.id.edtPassword);
								edtPassword.setText(sharedPref.getString(
										FORM_LAST_LOGGED_PASSWORD, ""));

								final Button btnLogin = (Button) findViewById(R.id.btnLogin);
								btnLogin.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View view) {

										if (!NetworkHelper
												.isInternetConnectionActive(LogInActivity.this)) {
											Toast.makeText(view.getContext(),
													R.string.no_internet_connection,
													Toast.LENGTH_LONG).show();
										} else {

											// The username is checked before the password, and the
											// first empty field gets focus and a toast.
											if ((edtUsername.getText()).length() > 0) {
												if ((edtPassword.getText())
														.length() > 0) {

													new Thread(new Runnable() {
														public void run() {
															// The host is probed again on every click.
															final boolean hostReachable = NetworkHelper
																	.canConnectToHost(Application.HOST);
															runOnUiThread(new Runnable() {
																public void run() {
																	// When checkForHost returns false, its dialog and
																	// this toast appear together.
																	if (checkForHost(hostReachable)) {
																		logOn(edtUsername
																				.getText()
																				.toString()
																				.trim(),
																				edtPassword
																						.getText()
																						.toString());
																	} else {
																		Toast.makeText(
																				LogInActivity.this,
																				String.format(
																						getString(R.string.could_not_connect_to_host_please_re_setup),
																						Application.HOST),
																				Toast.LENGTH_SHORT)
																				.show();

																	}
																}
															});
														}
													}).start();
												} else {
													edtPassword
															.requestFocus();
													Toast.makeText(
															view.getContext(),
															R.string.please_enter_your_password,
															Toast.LENGTH_LONG)
															.show();
												}
											} else {
												edtUsername.requestFocus();
												Toast.makeText(
														view.getContext(),
														R.string.please_enter_your_username,
														Toast.LENGTH_LONG)
														.show();
											}
										}
									}
								});
							}
						});
					}
				}
			}
		}).start();
	}

	/**
	 * Shows a non-cancellable progress dialog and reads the checkbox on the UI thread before the
	 * login thread starts. Device and subscriber IDs from TelephonyManager are sent along with the
	 * credentials.
	 */
	public void logOn(final String username, final String password) {
		final ProgressDialog progressDialog = ProgressDialog.show(
				LogInActivity.this, getString(R.string.please_wait),
				getString(R.string.checking_for_username_and_password),
				true);
		progressDialog.setCancelable(false);
		final CheckBox chkRemember = (CheckBox) findViewById(R.id.chkRemember);
		final boolean remember = chkRemember.isChecked();
		new Thread(new Runnable() {
			public void run() {
				try {
					TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
					final BeldeLiaRest.LogInResult result = new BeldeLiaRest()
							.logIn(mTelephonyMgr.getDeviceId(),
									mTelephonyMgr.getSubscriberId(),
									username, password);

					// Recorded before errorCode is checked, so failed results reach Session too.
					Session.setLoggedInSession(LogInActivity.this, result);
				
					if (result.errorCode.equals(BeldeLiaRest.STATUS_CODE_OK)) {

						SharedPreferences sharedPref = PreferenceManager
								.getDefaultSharedPreferences(LogInActivity.this);
						SharedPreferences.Editor editor = sharedPref.edit();
						if (remember) {
							editor.putString(FORM_LAST_LOGGED_USERNAME,
									username);
							editor.putString(FORM_LAST_LOGGED_PASSWORD,
									password);
						}

						// The username is always stored. The password is stored only when
						// "remember" is checked, and as an empty string otherwise.
						editor.putString(Session.LAST_LOGGED_USERNAME, username);
						editor.putString(Session.LAST_LOGGED_PASSWORD, remember ? password : "");
						editor.commit();

					} else {
						runOnUiThread(new Runnable() {
							public void run() {
								// Defaults to the invalid-credentials message. Known status codes,
								// and the literal "404", replace it.
								String message = getString(R.string.invalid_username_or_password);
								if (result.errorCode.equals(BeldeLiaRest.STATUS_CODE_UNKNOWN_ERROR)) {
									message = getString(R.string.unknown_error);
								} else if (result.errorCode
										.equals(BeldeLiaRest.STATUS_CODE_IO_ERROR)) {
									message = String.format(
											getString(R.string.io_error),
											Application.HOST);
								} else if (result.errorCode.equals(BeldeLiaRest.STATUS_CODE_BLACKLISTED)) {
									message = getString(R.string.your_device_has_been_added_to_black_list);
								} else if (result.errorCode.equals(BeldeLiaRest.STATUS_CODE_ERROR)) {
									message = getString(R.string.server_error);
								} else if (result.errorCode.equals("404")) {
									message = getString(R.string.server_not_available);
								}

								Toast.makeText(LogInActivity.this,
										message, Toast.LENGTH_LONG)
										.show();

								TextView tvErrorMessage = (TextView) findViewById(R.id.tvErrorMessage);
								tvErrorMessage.setText(message);

							}
						});
						// Returns without starting a session, leaving the form in place for a
						// retry.
						progressDialog.dismiss();
						return;
					}
				} catch (Exception ex) {
					// Any exception during login gives a generic error toast and keeps the user on
					// this screen.
					ex.printStackTrace();
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(LogInActivity.this, R.string.unknown_error,
									Toast.LENGTH_LONG).show();
						}
					});
					progressDialog.dismiss();
					return;
				}

				// Reached only after a successful login.
				progressDialog.dismiss();
				startSession();

			}
		}).start();
	}
}
