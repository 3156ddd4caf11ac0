package com.dallanor.audiocache;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;

/**
 * Does the system's part that Robolectric leaves out: binds the screens to real AudioService and
 * AudioCacheService instances and hands every started-service intent to a real service of its class.
 */
public class ServiceDriver {
	private final Application app;
	private final Map<Class<?>, Service> services = new HashMap<>();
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
	}

	/** The instance of the class that bindAll() and run() use, made on first use. */
	public <T extends Service> T get(Class<T> cls) {
		Service service = services.get(cls);
		if (service == null) {
			service = Robolectric.buildService(cls).create().get();
			services.put(cls, service);
		}
		return cls.cast(service);
	}

	/**
	 * Delivers every started-service intent (onHandleIntent, synchronously, for an IntentService;
	 * onStartCommand otherwise) and idles the main looper, until none is left. Robolectric lists
	 * bindService intents as started too: the screens' ones (AudioCacheService's with no action, and
	 * AudioService's START, which is only bound) are skipped.
	 */
	public void run() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if ("com.dallanor.mor3ba.audio.action.START".equals(intent.getAction()) || (intent.getAction() == null
					&& intent.getComponent().getClassName().equals(AudioCacheService.class.getName()))) {
				continue;
			}
			try {
				Service service = get(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
				if (service instanceof IntentService) {
					Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
					handle.setAccessible(true);
					handle.invoke(service, intent);
				} else {
					service.onStartCommand(intent, 0, ++startId);
				}
			} catch (InvocationTargetException e) {
				throw new RuntimeException(e.getCause());
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
