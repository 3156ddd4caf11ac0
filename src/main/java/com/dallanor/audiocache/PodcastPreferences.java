package com.dallanor.audiocache;

import android.app.Activity;
import android.preference.PreferenceManager;

/**
 * Reads the user's player choice, stored by name under PLAYER_TYPE; STREAM when none is stored.
 */
public final class PodcastPreferences {
	private PodcastPreferences() {
	}

	public static PlayerType getPlayerType(Activity activity) {
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(activity)
				.getString("PLAYER_TYPE", PlayerType.STREAM.name()));
	}
}
