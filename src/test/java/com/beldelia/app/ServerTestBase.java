package com.beldelia.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.beldelia.app.rest.BeldeLiaRest;
import com.beldelia.app.rest.Session;
import com.beldelia.app.w2t.Application;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.server.BeldeLiaServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the tracking-server replacement on 127.0.0.1 with a copy of its data file, and points HOST at it. */
public abstract class ServerTestBase {
	protected BeldeLiaServer server;
	protected Path data;
	protected String host;
	protected Context context;
	/** Runs this test's AsyncTasks one at a time, as the platform does, and none after the test. */
	private ExecutorService executor;
	/**
	 * Static because waitFor is static. startServer resets it for each test.
	 */
	private static final AtomicInteger unfinished = new AtomicInteger();
	/** The executor that AsyncTasks are handed to; it counts the tasks not yet done. */
	protected final Executor tasks = task -> {
		// The count is raised before the task is queued, so waitFor never sees zero while a task
		// is waiting.
		unfinished.incrementAndGet();
		executor.execute(() -> {
			try {
				task.run();
			} finally {
				// The count drops even when the task throws.
				unfinished.decrementAndGet();
			}
		});
	};

	/** A key for 127.0.0.1, made when the first test is built, before any TLS is used. */
	protected final Path hostKeys = HostKeys.FILE;

	/** Makes the key once, and sets the JVM's default trust store to hold its certificate; Launch never loads it. */
	private static class HostKeys {
		static final Path FILE;
		static {
			try {
				// If a trust store is already given, no key is made, and host.p12 must lie beside
				// that trust store.
				if (System.getProperty("javax.net.ssl.trustStore") == null) {
					Path keys = Files.createTempDirectory("tls").resolve("host.p12");
					Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
							"-genkeypair", "-alias", "host", "-keystore", keys.toString(), "-storepass", "changeit", "-keyalg",
							"RSA", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1,dns:localhost").start();
					assertEquals(0, keytool.waitFor());
					KeyStore store = KeyStore.getInstance("PKCS12");
					store.load(Files.newInputStream(keys), "changeit".toCharArray());
					KeyStore trust = KeyStore.getInstance("PKCS12");
					// Loading null makes an empty store.
					trust.load(null, null);
					trust.setCertificateEntry("host", store.getCertificate("host"));
					try (OutputStream out = Files.newOutputStream(keys.resolveSibling("trust.p12"))) {
						trust.store(out, "changeit".toCharArray());
					}
					// Set before any TLS is used, because the default SSL context reads these
					// properties once, when it is first made.
					System.setProperty("javax.net.ssl.trustStore", keys.resolveSibling("trust.p12").toString());
					System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
				}
				FILE = Paths.get(System.getProperty("javax.net.ssl.trustStore")).resolveSibling("host.p12");
			} catch (Exception e) {
				// After this error, every later use of HostKeys fails with NoClassDefFoundError.
				throw new ExceptionInInitializerError(e);
			}
		}
	}

	@Before
	public void startServer() throws Exception {
		data = Files.createTempFile("server-data", ".txt");
		// Each test changes its own copy. The relative path needs the project root as the working
		// directory.
		Files.copy(Paths.get("stubs/server/server-data.txt"), data, StandardCopyOption.REPLACE_EXISTING);
		server = new BeldeLiaServer(0, data);
		// The host always ends with "/". Tests compare stored hosts against this exact form.
		host = "http://127.0.0.1:" + server.getPort() + "/";
		context = RuntimeEnvironment.getApplication();
		executor = Executors.newSingleThreadExecutor();
		// Tasks cut off at the end of the previous test would otherwise leave the count above
		// zero.
		unfinished.set(0);
		// Set before anything can start an AsyncTask.
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		prefs().edit().putString("HOST", host).commit();
		// Runs after HOST is stored, so the app reads the test server's host.
		Application.createDefaultSettings(context);
		Session.setLoggedInSession(context, null);
	}

	@After
	public void stopServer() throws Exception {
		// a load still running would otherwise post into the next test and move its list
		executor.shutdownNow();
		// The wait's result is ignored. A task that is still running after 15 seconds is left
		// behind.
		executor.awaitTermination(15, TimeUnit.SECONDS);
		server.stop();
		Files.deleteIfExists(data);
	}

	protected SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/** Logs in as the user would have, so that the session and the last account are stored. */
	protected BeldeLiaRest.LogInResult logIn() {
		BeldeLiaRest.LogInResult result = new BeldeLiaRest().logIn(null, null, "demo", "demo123");
		Session.setLoggedInSession(context, result);
		prefs().edit().putString(Session.LAST_LOGGED_USERNAME, "demo")
				.putString(Session.LAST_LOGGED_PASSWORD, "demo123").commit();
		return result;
	}

	/** A server that answers every POST with answer[0]: for replies that the replacement never gives. */
	protected static HttpServer fakeServer(final String[] answer) throws IOException {
		return fakeServer(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0), answer);
	}

	/** The same on the given server, an HTTPS one say. */
	protected static HttpServer fakeServer(HttpServer fake, final String[] answer) {
		fake.createContext("/", exchange -> {
			byte[] body = answer[0].getBytes();
			// A length of 0 would mean a chunked reply, so an empty answer is sent with -1,
			// meaning no body.
			exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		fake.start();
		return fake;
	}

	/**
	 * Runs the main looper until no task is left and nothing is due on it, and the condition holds: a
	 * load and the pages that it starts are then over.
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		// All three must hold on the same pass. Each pass sleeps 5 ms and then runs the main
		// looper, so results that tasks posted get delivered. The wait fails after 15 seconds.
		while (!(unfinished.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle() && condition.call())) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
			ShadowLooper.idleMainLooper();
		}
	}
}
