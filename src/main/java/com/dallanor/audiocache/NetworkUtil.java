package com.dallanor.audiocache;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from the device's connectivity state. The callers pass no Context, so AudioCacheService hands
 * its application context over in onCreate; until then no connection is known.
 */
public final class NetworkUtil {
	private static Context context;

	private NetworkUtil() {
	}

	static void init(Context appContext) {
		context = appContext.getApplicationContext();
	}

	private static NetworkInfo activeNetwork() {
		if (context == null) {
			return null;
		}
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager == null ? null : manager.getActiveNetworkInfo();
	}

	public static boolean isConnected() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected();
	}

	public static boolean isOffline() {
		return !isConnected();
	}
}
