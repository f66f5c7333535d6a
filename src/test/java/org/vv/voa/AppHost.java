package org.vv.voa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.vv.dao.DBManager;
import org.vv.data.Commons;
import org.vv.download.DownloadQueue;
import org.vv.download.DownloadService;

/**
 * The host's part that Robolectric leaves out: it creates the app's two services, answers
 * bindService with their real binders and hands each started intent to onStartCommand. It also
 * puts back the process-wide state (database handle, play list, download queue) that a real
 * process would start with.
 */
public final class AppHost {
	private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	private static int startId;

	private AppHost() {
	}

	/** Call first in each test, before any activity starts. */
	public static void install() throws Exception {
		resetStatics();
		Application app = RuntimeEnvironment.getApplication();
		ShadowApplication shadow = shadowOf(app);
		for (Class<? extends Service> type : new Class[] { DownloadService.class, MediaPlayerService.class }) {
			Intent intent = new Intent(app, type);
			ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
			services.put(type, controller);
			shadow.setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
					controller.get().onBind(intent));
		}
	}

	@SuppressWarnings("unchecked")
	public static <T extends Service> T service(Class<T> type) {
		return (T) services.get(type).get();
	}

	/** Runs the main looper and delivers started intents until neither has work left. */
	public static void idle() {
		ShadowApplication shadow = shadowOf(RuntimeEnvironment.getApplication());
		boolean more = true;
		while (more) {
			shadowOf(Looper.getMainLooper()).idle();
			more = false;
			Intent started;
			while ((started = shadow.getNextStartedService()) != null) {
				ServiceController<? extends Service> controller = services.get(classOf(started));
				if (controller != null) {
					controller.get().onStartCommand(started, 0, ++startId);
					more = true;
				}
			}
		}
	}

	/** Waits for background threads, delivering main-looper work, until the condition holds. */
	public static void await(java.util.function.BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		idle();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in " + timeoutMillis + " ms");
			}
			Thread.sleep(20);
			idle();
		}
	}

	/** Call in @After: destroys the services so their threads end. */
	public static void shutdown() {
		for (ServiceController<? extends Service> controller : services.values()) {
			controller.destroy();
		}
		services.clear();
	}

	private static Class<?> classOf(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName());
		} catch (Exception e) {
			return null;
		}
	}

	private static void resetStatics() throws Exception {
		Field helper = DBManager.class.getDeclaredField("helper");
		Field db = DBManager.class.getDeclaredField("db");
		helper.setAccessible(true);
		db.setAccessible(true);
		helper.set(DBManager.getInstance(), null);
		db.set(DBManager.getInstance(), null);
		DBManager.getInstance().init(RuntimeEnvironment.getApplication());
		Commons.playList.clear();
		Commons.currentPosition = -1;
		Commons.playMode = Commons.PLAY_MODE_LOOP;
		Commons.network = false;
		DownloadQueue.getInstance().removeAll();
	}
}
