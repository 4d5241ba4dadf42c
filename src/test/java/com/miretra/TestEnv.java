package com.miretra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;

import com.miretra.api.Globals;
import com.miretra.myevents.Splash;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import cms.ContentServer;

/**
 * Test support: the content server stand-in on its configured port, an AsyncTask executor whose
 * work can be waited for, and the app started through its Splash screen.
 */
public class TestEnv implements Executor {
	private static ContentServer server;
	private static boolean served;
	private static final TestEnv tasks = new TestEnv();
	// AsyncTask's serial executor: one task after another, as on a device
	private final ExecutorService serial = Executors.newSingleThreadExecutor(r -> {
		Thread thread = new Thread(r);
		thread.setDaemon(true);
		return thread;
	});
	private final AtomicInteger pending = new AtomicInteger();
	private final List<Runnable> flippers = new CopyOnWriteArrayList<Runnable>();

	public static void prepare() {
		if (!served) {
			serve(new File("stubs/cms"));
		}
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		// banner flippers of screens an earlier test left open stop, as they would with their screen
		for (Runnable flipper : tasks.flippers) {
			((AsyncTask<?, ?, ?>) ReflectionHelpers.getField(flipper, "this$0")).cancel(true);
		}
		tasks.flippers.clear();
		if (Boolean.getBoolean("log")) { org.robolectric.shadows.ShadowLog.stream = System.out; }
		// The host's networks get the type names that a device gives them.
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		for (NetworkInfo network : cm.getAllNetworkInfo()) {
			ReflectionHelpers.setField(network, "mTypeName", network.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
		}
	}

	/**
	 * Serves the content of another folder (null: none) until the next call.
	 */
	public static void serve(File root) {
		served = true;
		if (server != null) {
			server.stop();
			server = null;
		}
		if (root != null) {
			try {
				server = new ContentServer(ContentServer.DEFAULT_PORT, root);
				server.start();
			} catch (IOException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * The banner flippers, which loop until cancelled, get a thread of their own, as on the
	 * pool; every other task waits its turn.
	 */
	@Override
	public void execute(Runnable task) {
		for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
			if (frame.getMethodName().equals("startBanners")) {
				flippers.add(task);
				Thread thread = new Thread(task);
				thread.setDaemon(true);
				thread.start();
				return;
			}
		}
		pending.incrementAndGet();
		serial.execute(() -> {
			try {
				task.run();
			} finally {
				pending.decrementAndGet();
			}
		});
	}

	/**
	 * A server on a free local port that answers every request with this image of the content
	 * server stand-in, only once release is counted down (or after ten seconds).
	 */
	public static HttpServer heldImage(String image, CountDownLatch release) throws IOException {
		byte[] png = Files.readAllBytes(Paths.get("stubs/cms/images", image));
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			try {
				release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			exchange.sendResponseHeaders(200, png.length);
			exchange.getResponseBody().write(png);
			exchange.close();
		});
		server.start();
		return server;
	}

	/**
	 * Runs the main looper until the tasks and the looper have been quiet for a while.
	 */
	public static void settle() {
		long quietSince = 0;
		long deadline = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			if (tasks.pending.get() > 0 || !shadowOf(Looper.getMainLooper()).isIdle()) {
				quietSince = 0;
			} else if (quietSince == 0) {
				quietSince = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - quietSince > 300) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
		throw new AssertionError("background tasks did not finish");
	}

	/**
	 * Opens a screen and waits for its queries.
	 */
	public static <T extends Activity> T open(Class<T> screen, Intent intent) {
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		settle();
		return activity;
	}

	/**
	 * The number that a count query of the local database gives.
	 */
	public static int count(String sql, String... args) {
		Cursor c = Globals.getDBAdapter().getByRawQuery(sql, args);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	/**
	 * Starts the app as a user does and waits until its syncs are done.
	 */
	public static Splash boot() {
		prepare();
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		settle();
		return splash;
	}
}
