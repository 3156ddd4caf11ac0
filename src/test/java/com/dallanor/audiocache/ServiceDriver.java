package com.dallanor.audiocache;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.LockSupport;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the system's part that Robolectric leaves out: binds the screens to real AudioService and
 * AudioCacheService instances and hands every started-service intent to a real service of its class.
 */
public class ServiceDriver {
	private final Application app;
	private final Map<Class<?>, Service> services = new HashMap<>();
	private final Set<Service> bound = new HashSet<>();
	/** The start id each service was given last: its stopSelf(id) stops it only with that id. */
	private final Map<Service, Integer> lastStartIds = new HashMap<>();
	/** The worker threads of dropped IntentServices, which finish the job they run. */
	private final List<Thread> dying = new ArrayList<>();
	private int startId;

	public ServiceDriver(Application app) {
		this.app = app;
	}

	/**
	 * Makes AudioService and AudioCacheService and registers their binders for bindService: the
	 * screens bind the cache service with a plain intent and the audio service with various actions,
	 * so the cache service is registered for its plain intent and the audio service for all others.
	 */
	public void bindAll() {
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				get(AudioService.class).onBind(new Intent(app, AudioService.class)));
		Intent cache = new Intent(app, AudioCacheService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
				get(AudioCacheService.class).onBind(cache));
		bound.add(get(AudioService.class));
		bound.add(get(AudioCacheService.class));
	}

	/** The instance of the class that bindAll() and run() use, made on first use and after it stopped itself. */
	public <T extends Service> T get(Class<T> cls) {
		Service service = services.get(cls);
		if (service == null) {
			service = Robolectric.buildService(cls).create().get();
			services.put(cls, service);
		}
		return cls.cast(service);
	}

	/**
	 * Delivers every started-service intent to its service's onStartCommand on the main thread, as
	 * Android does (an IntentService hands it on to its own worker thread), and idles the main
	 * looper, until no intent is left and every worker is idle. While a worker runs, broadcasts
	 * arrive and intents started meanwhile (a CANCEL) are delivered at once. A service that stopped
	 * itself gets onDestroy and is dropped, so the next intent for its class makes a new instance;
	 * the services that bindAll() binds stay. Robolectric lists bindService intents as started too:
	 * the screens' ones (AudioCacheService's with no action, and AudioService's START, which is only
	 * bound) are skipped.
	 */
	public void run() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null || busy()) {
			if (intent == null) {
				LockSupport.parkNanos(1000000);
			} else if ("com.dallanor.mor3ba.audio.action.START".equals(intent.getAction()) || (intent.getAction() == null
					&& intent.getComponent().getClassName().equals(AudioCacheService.class.getName()))) {
				continue;
			} else {
				try {
					Service service = get(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
					lastStartIds.put(service, ++startId);
					service.onStartCommand(intent, 0, startId);
					dropIfStopped(service);
				} catch (ClassNotFoundException e) {
					throw new RuntimeException(e);
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Drops each service that stopped itself and whose worker, if it has one, is idle. True while a
	 * worker runs, a dropped service's one included.
	 */
	private boolean busy() {
		boolean busy = false;
		for (Service service : new ArrayList<>(services.values())) {
			Looper worker = service instanceof IntentService ? ReflectionHelpers.getField(service, "mServiceLooper") : null;
			if (worker == null || !worker.getThread().isAlive() || shadowOf(worker).isIdle()) {
				dropIfStopped(service);
			} else {
				busy = true;
			}
		}
		dying.removeIf(thread -> !thread.isAlive());
		return busy || !dying.isEmpty();
	}

	/**
	 * Destroys and drops service if it called stopSelf(), or stopSelf(id) with the last start id it
	 * was given, since the last look; a bound service stays.
	 */
	private void dropIfStopped(Service service) {
		ShadowService shadow = shadowOf(service);
		int id = shadow.getStopSelfId();
		boolean stopped = shadow.isStoppedBySelf() && (id == 0 || id == lastStartIds.getOrDefault(service, 0));
		ReflectionHelpers.setField(shadow, "selfStopped", false);
		ReflectionHelpers.setField(shadow, "stopSelfId", 0);
		if (stopped && !bound.contains(service)) {
			services.remove(service.getClass());
			lastStartIds.remove(service);
			service.onDestroy();
			if (service instanceof IntentService) {
				dying.add(ReflectionHelpers.<Looper>getField(service, "mServiceLooper").getThread());
			}
		}
	}
}
