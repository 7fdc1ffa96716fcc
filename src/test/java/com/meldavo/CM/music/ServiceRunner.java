package com.meldavo.CM.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays Android's part for the app's services under Robolectric, which records started and bound
 * services but runs none: one instance per service class, each recorded start command delivered
 * to it, the binder of each bindable service served to bindService, and every looper idled.
 */
final class ServiceRunner {
	private final Application app;
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	/** The intents that bindService sends, which Robolectric records among the started ones. */
	private final List<Intent> bindIntents = new ArrayList<>();
	private int startId;

	/** The bindable services are created at once, so that a later bindService finds their binder. */
	@SafeVarargs
	ServiceRunner(Application app, Class<? extends Service>... bindable) {
		this.app = app;
		for (Class<? extends Service> serviceClass : bindable) {
			Intent intent = new Intent(app, serviceClass);
			bindIntents.add(intent);
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceClass),
					service(serviceClass).onBind(intent));
		}
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> serviceClass) {
		ServiceController<? extends Service> controller = services.get(serviceClass);
		if (controller == null) {
			controller = Robolectric.buildService(serviceClass).create();
			services.put(serviceClass, controller);
		}
		return (T) controller.get();
	}

	/** Delivers the start commands and idles the loopers until nothing more is pending. */
	void run() {
		ShadowApplication shadowApp = shadowOf(app);
		boolean busy = true;
		while (busy) {
			idleLoopers();
			Intent intent = shadowApp.getNextStartedService();
			busy = intent != null;
			if (busy && !isBind(intent)) {
				try {
					Class<? extends Service> serviceClass =
							Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
					service(serviceClass).onStartCommand(intent, 0, ++startId);
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}

	private boolean isBind(Intent intent) {
		for (Intent bindIntent : bindIntents) {
			if (bindIntent.filterEquals(intent)) {
				return true;
			}
		}
		return false;
	}

	/** Runs until the condition holds, for work on threads of their own; false after the timeout. */
	boolean runUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		run();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(10);
			run();
		}
		return true;
	}

	/** Ends every service, as the system would when the app is closed. */
	void destroyAll() {
		for (ServiceController<? extends Service> controller : services.values()) {
			controller.destroy();
		}
		services.clear();
		idleLoopers();
	}

	private static void idleLoopers() {
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if (looper != Looper.getMainLooper()) {
				shadowOf(looper).idle();
			}
		}
		ShadowLooper.idleMainLooper();
	}
}
