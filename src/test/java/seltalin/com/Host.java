/*
 * Gives Robolectric tests the parts of a device they need. There is one local HTTP server per JVM,
 * with the app's static addresses repointed at it. A registry keeps one live service per class
 * across deliveries, and helpers drive the main looper and launch started activities. The services
 * map and startId are static, so they carry over between tests until reset clears the map.
 */
package seltalin.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import seltalin.com.database.MusicDatabase;
import seltalin.com.main.ZingMusicUtils;
import seltalin.com.mp3online.OnlineTopMusicOneGenerActivity;
import seltalin.com.mp4on.YouTubeFeedService;
import seltalin.com.mp4on.YouTubePlayerActivity;

/**
 * Plays the host's part under Robolectric: the web stand-in in place of the outside services, and the
 * device's delivery of started services and activities.
 */
public class Host {
	/**
	 * One live instance per service class, reused by later deliveries until reset runs or the
	 * service stops itself.
	 */
	private static final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
	/**
	 * Counts up across all deliveries and is never reset, so each onStartCommand gets a distinct
	 * start id.
	 */
	private static int startId = 0;

	/** Starts the web stand-in once per JVM and points the app's server settings at it. */
	public static synchronized String web() {
		// The base URL is kept in a system property, so later calls in the same JVM skip the start
		// and only repoint the static fields.
		String base = System.getProperty("web.base");
		if (base == null) {
			try {
				int port;
				// Binding port 0 asks the OS for a free port. The socket is closed right away so
				// the server process can bind that port.
				try (ServerSocket socket = new ServerSocket(0)) {
					port = socket.getLocalPort();
				}
				final Process server = new ProcessBuilder("python3", new File("stubs/web/server.py").getAbsolutePath(),
						String.valueOf(port)).inheritIO().start();
				// The shutdown hook stops the server process when the JVM exits.
				Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
				long end = System.currentTimeMillis() + 15000;
				while (true) {
					// Opens a TCP connection every 50 ms until the server accepts one. It gives up
					// after 15 s, or at once if the process has died.
					try (Socket probe = new Socket("127.0.0.1", port)) {
						break;
					} catch (java.io.IOException notYet) {
						if (System.currentTimeMillis() > end || !server.isAlive())
							throw new IllegalStateException("web stand-in did not start");
						Thread.sleep(50);
					}
				}
				base = "http://127.0.0.1:" + port;
				System.setProperty("web.base", base);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		// Set on every call, including when the server was already running.
		ZingMusicUtils.baseUrl = base;
		OnlineTopMusicOneGenerActivity.tracksUrl = base + "/tracks.json";
		YouTubeFeedService.feedUrl = base + "/feeds/api/videos";
		YouTubePlayerActivity.embedUrl = base + "/embed/";
		return base;
	}

	/** Runs the main looper, its clock moving on as on a device, until cond holds, failing after 15 s. */
	public static void idleUntil(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Each pass moves the looper's clock on by 20 ms and runs the tasks that became due.
			// It then sleeps 20 ms of real time, so other threads can post their results.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (cond.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("condition not met in 15 s");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Delivers every started service intent to its service, as the device would. */
	public static void deliverServices() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		// Drains the queue of started services. An intent with no component is resolved through
		// the package manager and skipped if nothing matches.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			ComponentName name = intent.getComponent();
			if (name == null) {
				ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
				if (info == null)
					continue;
				name = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
			}
			try {
				Class<? extends Service> cls = Class.forName(name.getClassName()).asSubclass(Service.class);
				Service service = services.get(cls);
				// A service that stopped itself is destroyed and replaced by a new one for this
				// start.
				if (service != null && shadowOf(service).isStoppedBySelf()) {
					service.onDestroy();
					service = null;
				}
				if (service == null) {
					service = Robolectric.buildService(cls, intent).create().get();
					services.put(cls, service);
				}
				service.onStartCommand(intent, 0, ++startId);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	public static <T extends Service> T service(Class<T> cls) {
		// Returns null if the class was never delivered, or after reset.
		return cls.cast(services.get(cls));
	}

	/**
	 * Dropped helpers, kept reachable: a collected helper's finalize closes the current one, which
	 * a running test would find closed.
	 */
	private static final List<MusicDatabase> droppedHelpers = new ArrayList<MusicDatabase>();

	/** Drops the app's static database helper and connection, which would outlive a test's files. */
	public static void freshDatabase() {
		// Keeping the old helper in droppedHelpers stops it from being collected. Clearing both
		// statics means the next use finds them null.
		droppedHelpers.add(MusicDatabase.instance);
		MusicDatabase.instance = null;
		MusicDatabase.database = null;
	}

	/** Destroys the services delivered so far, as the device does when the app's process ends. */
	public static void reset() {
		for (Service service : services.values())
			service.onDestroy();
		services.clear();
	}

	/** Starts the next started activity, which must be of the given class. */
	public static <T extends Activity> T next(Class<T> cls) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Asserts that an activity was started and that it is of cls. It then builds that activity
		// with the same intent through create, start and resume.
		assertNotNull("no activity started", intent);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}
}
