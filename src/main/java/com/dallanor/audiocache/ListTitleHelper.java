package com.dallanor.audiocache;

import android.app.Activity;

/**
 * Gives the action bar title of a screen: the activity's label from the manifest.
 */
public final class ListTitleHelper {
	public String resolve(Activity activity, String screenKind) {
		return String.valueOf(activity.getTitle());
	}
}
