package com.dallanor.audiocache;

import android.app.Activity;
import android.graphics.PixelFormat;

/**
 * Screen set-up shared by the list screens: a full-colour window, so the background image shows
 * without banding.
 */
public final class ScreenHelper {
	private ScreenHelper() {
	}

	public static void apply(Activity activity) {
		activity.getWindow().setFormat(PixelFormat.RGBA_8888);
	}
}
