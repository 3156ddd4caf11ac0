package com.dallanor.audiocache;

import android.graphics.Color;

/**
 * Parses "#rrggbb" or "#aarrggbb" colours; throws IllegalArgumentException for anything else.
 */
public final class ColorParser {
	private ColorParser() {
	}

	public static int parseColor(String color) {
		return Color.parseColor(color);
	}
}
