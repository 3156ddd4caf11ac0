package com.dallanor.audiocache;

import android.content.res.Resources;
import android.widget.ImageView;

/**
 * Sets a screen's background image from a drawable resource.
 */
public final class ImageLoader {
	private ImageLoader() {
	}

	public static void loadBackground(ImageView view, Resources resources, int drawableId) {
		view.setImageDrawable(resources.getDrawable(drawableId));
	}
}
