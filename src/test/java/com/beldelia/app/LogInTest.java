/*
 * Robolectric tests of the log-in screen, the settings screen and the session rules, run against
 * the local server replacement that ServerTestBase starts and points HOST at, plus throwaway HTTP
 * or HTTPS servers for replies that the replacement never gives. Most tests build LogInActivity
 * through showForm, fill the two fields and click, then use waitFor until the queued AsyncTasks
 * and the main looper have settled before checking text, toasts, dialogs, started intents or
 * Session. Preferences and the session are reset in ServerTestBase's @Before, so each test starts
 * logged out with HOST set to the replacement.
 */
package com.beldelia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import com.beldelia.app.rest.BeldeLiaRest;
import com.beldelia.app.rest.Session;
import com.beldelia.app.w2t.Application;
import com.beldelia.app.w2t.LogInActivity;
import com.beldelia.app.w2t.MainActivity;
import com.beldelia.app.w2t.SettingsActivity;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Date;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LogInTest extends ServerTestBase {

	@Test
	public void freshStartShowsLogInForm() throws Exception {
		// The @Before step cleared the session, so the start stops at the form instead of opening
		// MainActivity.
		Activity activity = showForm();
		assertEquals(activity.getString(R.string.welcome_message), text(activity, R.id.tvWelcomeMessage));
		assertEquals("Version 1.0", text(activity, R.id.tvVersion));
		// On this start the error line is expected to hold the configured host, the one
		// ServerTestBase stored.
		assertEquals(host, text(activity, R.id.tvErrorMessage));
	}

	@Test
	public void startWithSessionHonouredByServerOpensMain() throws Exception {
		// logIn stores a session that the server knows; a new start must go straight to
		// MainActivity and keep that same token.
		String token = logIn().token;
		assertStarts(MainActivity.class, Robolectric.buildActivity(LogInActivity.class).setup().get());
		assertEquals(token, Session.getToken());
	}

	@Test
	public void startWithRefusedTokenLogsInAgainWithLastAccount() throws Exception {
		logIn();
		// A session with a token the server never issued, so only the server's refusal can reject
		// it.
		BeldeLiaRest.LogInResult stale = new BeldeLiaRest.LogInResult();
		stale.token = "refused";
		stale.errorCode = "200";
		stale.startTime = new Date();
		// 3600000 ms puts the expiry one hour ahead, so the local expiry check passes and the
		// refusal has to come from the server.
		stale.validTill = new Date(System.currentTimeMillis() + 3600000);
		Session.setLoggedInSession(context, stale);
		// The start falls back to the last account that logIn() stored and must end with a fresh
		// token that the server accepts.
		assertStarts(MainActivity.class, Robolectric.buildActivity(LogInActivity.class).setup().get());
		assertNotEquals("refused", Session.getToken());
		assertTrue(new BeldeLiaRest().checkToken(Session.getToken()));
	}

	@Test
	public void logInOpensMainAndRemembersTheForm() throws Exception {
		LogInActivity once = showForm();
		fill(once, "demo", "demo123");
		once.findViewById(R.id.btnLogin).performClick();
		assertStarts(MainActivity.class, once);
		// not remembered: once the session is over, a start asks for the password again
		Session.setLoggedInSession(context, null);
		assertEquals("", text(showForm(), R.id.edtPassword));

		LogInActivity activity = showForm();
		fill(activity, "demo", "demo123");
		// Ticks the remember box before logging in, unlike the first round.
		activity.findViewById(R.id.chkRemember).performClick();
		activity.findViewById(R.id.btnLogin).performClick();
		assertStarts(MainActivity.class, activity);
		// Passing true also asks the server; sessionIsValidOnlyWhileUnexpiredAndKnownToServer
		// shows that false checks only locally.
		assertTrue(Session.isValidSession(true));

		Session.clearSessionByLogOff(context);
		LogInActivity next = showForm();
		assertEquals("demo", text(next, R.id.edtUsername));
		assertEquals("demo123", text(next, R.id.edtPassword));
	}

	@Test
	public void wrongPasswordShowsItsMessage() throws Exception {
		final LogInActivity activity = showForm();
		fill(activity, "demo", "wrong");
		activity.findViewById(R.id.btnLogin).performClick();
		final String message = activity.getString(R.string.invalid_username_or_password);
		// The log-on runs as an AsyncTask, so the message appears only after waitFor has drained
		// the executor and the looper.
		waitFor(() -> message.equals(text(activity, R.id.tvErrorMessage)));
		assertFalse(Session.isValidSession(false));
	}

	@Test
	public void reconnectThatFailsToStartShowsTheForm() throws Exception {
		logIn();
		Session.setLoggedInSession(context, null);
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setReadPhoneStatePermission(false);
		// Denies the phone-state permission so the reconnect with the stored account fails; the
		// test passes as long as showForm still finds the form.
		showForm();
	}

	@Test
	public void hostChecksLeaveTheScreenFree() throws Exception {
		// each check of this host is answered, with a refusal, only once the test releases it
		final Semaphore release = new Semaphore(0);
		// Counts requests that got an answer, so the test can tell whether a check is still held.
		final AtomicInteger answered = new AtomicInteger();
		HttpServer held = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		held.createContext("/", exchange -> {
			try {
				// Waits at most 5 seconds for a permit; on timeout the handler still answers.
				release.tryAcquire(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			answered.incrementAndGet();
			// 404 with -1 sends no body, which the app treats as a refused host.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		held.start();
		try {
			String heldHost = "http://127.0.0.1:" + held.getAddress().getPort() + "/";
			prefs().edit().putString("HOST", heldHost).commit();
			LogInActivity activity = showForm();
			fill(activity, "demo", "demo123");
			activity.findViewById(R.id.btnLogin).performClick();
			// The click has already returned while the check is still held, so the request does
			// not run on the main thread.
			assertEquals(0, answered.get());
			release.release();
			// Once the refusal arrives, the app prompts for another host.
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) shadowOf(dialog).getView()).setText(heldHost);
			// Confirming starts a second check; idling the looper shows it is held off the main
			// thread, as only the first request has been answered.
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
			assertEquals(1, answered.get());
			release.release();
			// The second release lets the check finish; its refusal opens a new prompt that
			// replaces the old one.
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
		} finally {
			held.stop(0);
		}
	}

	@Test
	public void bareHostIsReachedOverHttps() throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(Files.newInputStream(hostKeys), "changeit".toCharArray());
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, "changeit".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		try {
			// Every POST gets status 201, so a reply proves the call reached this server.
			fakeServer(https, new String[] { "{\"status_code\":\"201\"}" });
			// HOST is stored without a scheme, and createDefaultSettings reads it back into the
			// app; as the server speaks only TLS, getting 201 shows HTTPS was used.
			prefs().edit().putString("HOST", "127.0.0.1:" + https.getAddress().getPort()).commit();
			Application.createDefaultSettings(context);
			assertEquals("201", new BeldeLiaRest().logIn(null, null, "demo", "wrong").errorCode);
		} finally {
			https.stop(0);
		}
	}

	@Test
	public void emptyNameOrPasswordAsksForItAndSendsNothing() throws Exception {
		LogInActivity activity = showForm();
		fill(activity, "", "demo123");
		activity.findViewById(R.id.btnLogin).performClick();
		// An empty name raises a toast and moves focus to that field.
		assertEquals(activity.getString(R.string.please_enter_your_username), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.findViewById(R.id.edtUsername).hasFocus());

		fill(activity, "demo", "");
		activity.findViewById(R.id.btnLogin).performClick();
		assertEquals(activity.getString(R.string.please_enter_your_password), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.findViewById(R.id.edtPassword).hasFocus());
		// No dialog was opened, so neither click got as far as a request.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void hostPromptNormalisesSavesAndLogsOn() throws Exception {
		// deadPort gives a port that nothing listens on, so the first attempt fails and leads to
		// the host prompt.
		prefs().edit().putString("HOST", "http://127.0.0.1:" + deadPort() + "/").commit();
		LogInActivity activity = showForm();
		fill(activity, "demo", "demo123");
		activity.findViewById(R.id.btnLogin).performClick();

		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		int dead = deadPort();
		((EditText) shadowOf(dialog).getView()).setText("127.0.0.1:" + dead);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
		// a host typed without its scheme is asked for over HTTPS
		assertEquals(activity.getString(R.string.could_not_connect_to_host, "https://127.0.0.1:" + dead + "/"),
				ShadowToast.getTextOfLatestToast());
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();

		((EditText) shadowOf(again).getView()).setText(" HTTP://127.0.0.1:" + server.getPort() + " ");
		again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> host.equals(prefs().getString("HOST", "")));
		assertStarts(MainActivity.class, activity);
	}

	@Test
	public void settingsShowValidateAndApply() throws Exception {
		LogInActivity login = showForm();
		// The settings menu item must start SettingsActivity, which is then built from that very
		// intent.
		shadowOf(login).clickMenuItem(R.id.action_settings);
		Intent intent = shadowOf(login).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();

		// Each summary shows the value in force, here the defaults.
		assertEquals(host, settings.findPreference("HOST").getSummary());
		assertEquals("30 seconds", settings.findPreference("MAP_REFRESH_DELAY").getSummary());
		assertEquals("60 seconds", settings.findPreference("DEVICE_REFRESH_DELAY").getSummary());
		assertEquals("120 seconds", settings.findPreference("DEVICE_LIST_REFRESH_DELAY").getSummary());
		assertEquals("MMM dd yyyy HH:mm", settings.findPreference("datetimeFormat").getSummary());
		assertEquals("#,##0.0#", settings.findPreference("decimalFormat").getSummary());
		assertEquals("#,##0.0#####", settings.findPreference("decimalFormatForLatLng").getSummary());

		// Pairs of key and value that the key's change listener must reject: empty, non-numeric,
		// too large, negative, a bad pattern, an unreachable host.
		Object[][] refused = { { "MAP_REFRESH_DELAY", "" }, { "MAP_REFRESH_DELAY", "abc" },
				{ "MAP_REFRESH_DELAY", "121" }, { "MAP_REFRESH_DELAY", "-2" },
				{ "DEVICE_REFRESH_DELAY", "181" }, { "DEVICE_LIST_REFRESH_DELAY", "601" },
				{ "datetimeFormat", "---" }, { "decimalFormat", "abc" },
				{ "decimalFormatForLatLng", "" }, { "HOST", "127.0.0.1:" + deadPort() } };
		for (Object[] r : refused)
			assertFalse(r[0] + "=" + r[1], accepts(settings, (String) r[0], r[1]));

		set(settings, "DEVICE_LIST_REFRESH_DELAY", "600");
		set(settings, "datetimeFormat", "dd/MM/yyyy HH:mm");
		// Setting the preference updates the app's static fields at once.
		assertEquals(600, Application.DEVICE_LIST_REFRESH_DELAY);
		assertEquals("dd/MM/yyyy HH:mm", Application.datetimeFormat.toPattern());
		assertEquals("600 seconds", settings.findPreference("DEVICE_LIST_REFRESH_DELAY").getSummary());
		// a fractional delay keeps its whole seconds, and what is read after it still reaches the app
		set(settings, "MAP_REFRESH_DELAY", "2.5");
		set(settings, "datetimeFormat", "dd/MM HH:mm");
		// 2.5 keeps its whole seconds, 2, and the format set after it is still applied.
		assertEquals(2, Application.MAP_REFRESH_DELAY);
		assertEquals("dd/MM HH:mm", Application.datetimeFormat.toPattern());

		logIn();
		// Without a scheme the host is tried over HTTPS, which this plain HTTP server can't
		// answer.
		assertFalse(accepts(settings, "HOST", "127.0.0.1:" + server.getPort()));
		set(settings, "HOST", "http://127.0.0.1:" + server.getPort());
		// Changing HOST ends the session, and the app stores the host with its trailing slash.
		assertFalse(Session.isValidSession(false));
		assertEquals(host, Application.HOST);
	}

	@Test
	public void logOnShowsTheMessageOfEachStatus() throws Exception {
		// A one-element array, so the loop can change the reply that the server's handler reads.
		final String[] answer = { "" };
		HttpServer fake = fakeServer(answer);
		try {
			final LogInActivity activity = showForm();
			// Sets the host straight on the app, without going through the preferences.
			Application.HOST = "http://127.0.0.1:" + fake.getAddress().getPort() + "/";
			String[][] cases = { { "201", activity.getString(R.string.invalid_username_or_password) },
					{ "202", activity.getString(R.string.server_error) },
					{ "204", activity.getString(R.string.your_device_has_been_added_to_black_list) },
					{ "404", activity.getString(R.string.server_not_available) },
					{ null, activity.getString(R.string.unknown_error) } };
			for (final String[] c : cases) {
				// The null case sends an empty body, which must give the unknown-error message.
				answer[0] = c[0] == null ? "" : "{\"status_code\":\"" + c[0] + "\"}";
				((TextView) activity.findViewById(R.id.tvErrorMessage)).setText("");
				activity.logOn("demo", "demo123");
				waitFor(() -> c[1].equals(text(activity, R.id.tvErrorMessage)));
			}
		} finally {
			fake.stop(0);
		}
	}

	@Test
	public void blackListedDeviceIsRefused() throws Exception {
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// A device id that the replacement's data treats as blacklisted, going by the status
		// expected below.
		shadowOf(telephony).setDeviceId("359000000000666");
		BeldeLiaRest.LogInResult result = new BeldeLiaRest().logIn(telephony.getDeviceId(), null, "demo", "demo123");
		assertEquals(BeldeLiaRest.STATUS_CODE_BLACKLISTED, result.errorCode);
	}

	@Test
	public void sessionIsValidOnlyWhileUnexpiredAndKnownToServer() throws Exception {
		BeldeLiaRest.LogInResult result = logIn();
		assertTrue(Session.isValidSession(true));

		// An expiry one minute in the past fails the local check, and the token is cleared to an
		// empty string.
		result.validTill = new Date(System.currentTimeMillis() - 60000);
		Session.setLoggedInSession(context, result);
		assertFalse(Session.isValidSession(false));
		assertEquals("", Session.getToken());

		result = logIn();
		// After the server logs the token out, the local check still passes but the check that
		// asks the server fails.
		assertTrue(new BeldeLiaRest().logOut(result.token));
		assertTrue(Session.isValidSession(false));
		assertFalse(Session.isValidSession(true));
	}

	private static void set(SettingsActivity settings, String key, String value) {
		// setText does not call the change listener, so acceptance is asserted first.
		assertTrue(key + "=" + value, accepts(settings, key, value));
		((EditTextPreference) settings.findPreference(key)).setText(value);
	}

	private static boolean accepts(SettingsActivity settings, String key, Object value) {
		// Calls the listener directly; nothing is stored, so refused values leave the settings
		// unchanged.
		Preference preference = settings.findPreference(key);
		return preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
	}

	private LogInActivity showForm() throws Exception {
		// setup() runs create, start and resume; waitFor then lets any start-up check finish and
		// the form appear.
		final LogInActivity activity = Robolectric.buildActivity(LogInActivity.class).setup().get();
		waitFor(() -> activity.findViewById(R.id.btnLogin) != null);
		return activity;
	}

	private static void fill(Activity activity, String username, String password) {
		((EditText) activity.findViewById(R.id.edtUsername)).setText(username);
		((EditText) activity.findViewById(R.id.edtPassword)).setText(password);
	}

	static void assertStarts(Class<?> expected, final Activity from) throws Exception {
		// An array so the lambda can assign the intent, since getNextStartedActivity returns each
		// started intent only once.
		final Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertEquals(expected.getName(), started[0].getComponent().getClassName());
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static int deadPort() throws Exception {
		// Binding port 0 picks a free port, and closing the socket leaves nothing listening on it.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
