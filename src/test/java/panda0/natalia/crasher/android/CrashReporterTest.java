/*
 * Exercises the crash reporter against a local HTTP server on the crash host's port. It covers
 * registering at start and keeping the server's settings, queuing registers that fail, the StartDB
 * queue's limits and order, CacheUploader's resend passes, crash and handled-exception reports,
 * and LogUtil's dump labels. The server files each post by whether its path ends in /register, and
 * answers every post with the current reply field, which tests change to control acceptance.
 * Background threads are awaited by polling with waitFor.
 */
package panda0.natalia.crasher.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import panda0.natalia.crasher.android.conf.ParamPref;
import panda0.natalia.crasher.android.db.Record;
import panda0.natalia.crasher.android.db.StartDB;
import panda0.natalia.crasher.android.proto.HttpSubmit;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Thread-safe lists, because the server's handler thread adds to them while the test thread
	 * reads.
	 */
	private final List<String> registers = new CopyOnWriteArrayList<>();
	private final List<String> crashes = new CopyOnWriteArrayList<>();
	/**
	 * volatile, so a change made by the test is seen by the server thread on its next request.
	 */
	private volatile String reply = "{\"en\":0}";
	private HttpServer server;

	/** The crash server, on CRASH_HOST's port. */
	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("localhost", 8383), 0);
		// The context path ends in a slash, so it takes both /cpi/crash/register and
		// /cpi/crash/submore.
		server.createContext("/cpi/crash/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
			(exchange.getRequestURI().getPath().endsWith("/register") ? registers : crashes).add(body);
			byte[] bytes = reply.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		// hostProtocol and reportException read this context.
		GlobalValue.get().context = app;
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls every 50 ms for up to 10 s and returns either way; the asserts that follow catch a
		// timeout.
		for (int i = 0; i < 200 && !condition.call(); i++) {
			Thread.sleep(50);
		}
	}

	private boolean logged(String msg) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SdkInvoker")) {
			if (item.msg.contains(msg)) {
				return true;
			}
		}
		return false;
	}

	private void startReporter() throws Exception {
		// Grants the network and task permissions that the reporter checks before it starts.
		// Without them its init fails, as the launch test shows.
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.GET_TASKS);
		new ReporterHandler().start(app);
		waitFor(() -> logged("CrashReporter init Succeed!"));
	}

	private List<String> queued() {
		List<String> posts = new ArrayList<>();
		for (HttpSubmit submit : new StartDB(app).getAllToSubmit()) {
			posts.add(submit.getPostData());
		}
		return posts;
	}

	@Test
	public void startRegistersAndKeepsTheServersSettings() throws Exception {
		// The server's to of 30 is stored as 30000, while rc and mc are stored as sent.
		reply = "{\"en\":0,\"to\":30,\"rc\":5,\"mc\":4,\"po\":1,\"ep\":2,\"lv\":\"warn\",\"tag\":\"t1\"}";
		startReporter();

		assertTrue(logged("CrashReporter init Succeed!"));
		assertEquals(CrashUtil.uniqDeviceCode(app), new JSONObject(registers.get(0)).getString("device"));
		SharedPreferences prefs = app.getSharedPreferences("ReporterCrash", Context.MODE_PRIVATE);
		assertEquals(30000, prefs.getInt("to", 0));
		assertEquals(5, ParamPref.maxCrashAnnalNum(app));
		assertEquals(4, ParamPref.c(app));
		assertEquals("warn", prefs.getString("lv", null));
		assertEquals("t1", prefs.getString("tag", null));
		// A successful init installs the crash handler as the process default.
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashExceptionHandler);
		assertTrue(queued().isEmpty());
	}

	@Test
	public void refusedUnreadableOrMissingReplyQueuesTheRegister() throws Exception {
		// A refused reply, an unreadable one and no server at all each queue one register. What is
		// queued is exactly the metaData JSON.
		reply = "{\"en\":1,\"ms\":\"no\"}";
		new ReporterHandler().register(app);
		reply = "not json";
		new ReporterHandler().register(app);
		server.stop(0);
		new ReporterHandler().register(app);
		assertEquals(3, queued().size());
		assertEquals(CrashUtil.metaData(app), queued().get(0));
	}

	@Test
	public void offlineSendsAndQueuesNothing() {
		// With no active network, register neither posts nor queues anything.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		new ReporterHandler().register(app);
		assertTrue(registers.isEmpty());
		assertTrue(queued().isEmpty());
	}

	@Test
	public void cacheUploaderSendsNewestFirstAndCountsRefusals() throws Exception {
		StartDB db = new StartDB(app);
		db.store("1");
		db.store("2");
		// A refused pass counts an attempt on the newest and ends; the third (rc 3) drops it.
		reply = "{\"en\":1}";
		for (int pass = 1; pass <= 3; pass++) {
			final int sent = pass;
			CacheUploader.getUploader(app).start();
			waitFor(() -> registers.size() == sent);
		}
		// The third count on 2 drops it, leaving only 1.
		waitFor(() -> queued().size() == 1);

		db.store("3");
		reply = "{\"en\":0}";
		CacheUploader.getUploader(app).start();
		waitFor(() -> queued().isEmpty());
		// Accepted passes drain the queue newest first, 3 and then 1, after the three refused
		// sends of 2.
		assertEquals("[2, 2, 2, 3, 1]", registers.toString());
	}

	@Test
	public void queueKeepsFiftyAndCountsAttempts() {
		StartDB db = new StartDB(app);
		for (int i = 1; i <= 51; i++) {
			db.store("" + i);
		}
		List<String> posts = queued();
		// The 51st store pushes out the oldest entry, so 2 through 51 remain and the newest comes
		// back first.
		assertEquals(50, posts.size());
		assertEquals("2", posts.get(0));
		assertEquals("51", db.getLastToSubmit().getPostData());

		// -1 removes the newest row and 2 removes the row whose id is 2, leaving 3 through 50.
		db.remove(-1);
		db.remove(2);
		posts = queued();
		assertEquals("3", posts.get(0));
		assertEquals("50", posts.get(posts.size() - 1));

		// After the reset, ids start at 1 again, so remove(1) takes a.
		db.clearAndReset();
		db.store("a");
		db.store("b");
		db.remove(1);
		assertEquals("[b]", queued().toString());

		// With mc at 2, the first count on all rows keeps b and the second drops it.
		ParamPref.c(app, 2);
		db.incrUpdloaNumOfAllRecords();
		assertEquals("[b]", queued().toString());
		db.incrUpdloaNumOfAllRecords();
		assertTrue(queued().isEmpty());
	}

	@Test
	public void uncaughtCrashIsLoggedReportedAndHandedOn() throws Exception {
		final List<Throwable> handedOn = new CopyOnWriteArrayList<>();
		// Set before the handler is made, so it becomes the handler that crashes are passed on to.
		// Clearing instance forces that new construction.
		Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn.add(ex));
		Field instance = CrashExceptionHandler.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		startReporter();

		Thread crashing = new Thread(() -> {
			throw new IllegalStateException("boom");
		});
		crashing.start();
		crashing.join();

		// The crash reached the earlier default handler after being logged and posted as type 10,
		// with the package under h in the app descriptor.
		assertEquals("boom", handedOn.get(0).getMessage());
		assertTrue(logged("A Java crash caught"));
		assertTrue(logged("reason: java.lang.IllegalStateException: boom"));
		JSONObject report = new JSONObject(crashes.get(0));
		assertEquals(10, report.getInt("type"));
		assertTrue(report.getString("stack").contains("boom"));
		assertEquals(app.getPackageName(), report.getJSONObject("app").getString("h"));

		// A handled exception is posted as type 11 without ending anything.
		CrashExceptionHandler.reportException(new Exception("handled"));
		assertTrue(logged("A user-handled exception caught"));
		assertEquals(11, new JSONObject(crashes.get(1)).getInt("type"));
	}

	@Test
	public void logRecordLabelsSplitsAndFallsSilent() {
		// statu 3 with type 11 gets the Lua label, and the message becomes the reason.
		LogUtil.logRecord(app, 3, 11, "lua: nil", "stack", new Record(app));
		assertTrue(logged("A Lua exception caught"));
		assertTrue(logged("reason: lua: nil"));

		// Makes sure a device code exists, so the dump's UUIDinfo line has one to print.
		CrashUtil.uniqDeviceCode(app);
		// statu 1 with type 10 gets the NDK label. The logged reason is the signal line and the
		// first library, taken from the stack text without its markers or later frames.
		LogUtil.logRecord(app, 1, 10, "", "*** *** *** ***signal 11\nstack:libgame.so\n#01 pc libc.so",
				new Record(app));
		assertTrue(logged("A NDK crash caught"));
		assertTrue(logged("reason: signal 11\nlibgame.so"));
		assertTrue(logged("UUIDinfo: " + CrashUtil.uniqDeviceCode(app)));

		ShadowLog.clear();
		// With debug off, neither dumps nor plain lines reach the log. finally turns debug back on
		// for other tests.
		LogUtil.setDebug(false);
		try {
			LogUtil.logRecord(app, 0, 11, "quiet", "stack", new Record(app));
			LogUtil.Log("quiet");
			assertTrue(ShadowLog.getLogs().isEmpty());
		} finally {
			LogUtil.setDebug(true);
		}
	}
}
