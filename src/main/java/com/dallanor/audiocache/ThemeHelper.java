package com.dallanor.audiocache;

import android.app.Activity;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/**
 * Theme and action bar set-up shared by the list screens. The theme is the application's (Theme.Sherlock);
 * the menu items common to every screen are added here.
 */
public final class ThemeHelper {
	private ThemeHelper() {
	}

	public static int getThemeId(Activity activity) {
		return activity.getApplicationInfo().theme;
	}

	public static String getAppTitle(Activity activity, int themeId) {
		return String.valueOf(activity.getApplicationInfo().loadLabel(activity.getPackageManager()));
	}

	public static void setupActionBar(ActionBar actionBar, boolean homeAsUp, String title) {
		actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
		actionBar.setTitle(title);
	}

	public static void applyTheme(Activity activity, ActionBar actionBar, int themeId) {
		if (themeId != 0) {
			activity.getTheme().applyStyle(themeId, true);
		}
	}

	public static void applyActionBarTheme(ActionBar actionBar, int themeId) {
		if (actionBar != null) {
			actionBar.setDisplayShowTitleEnabled(true);
		}
	}

	public static void addMenuItems(MenuInflater inflater, Menu menu) {
		menu.add(Menu.NONE, R.id.stop, Menu.NONE, R.string.menu_stop);
		menu.add(Menu.NONE, R.id.goto_current_track, Menu.NONE, R.string.menu_goto_current_track);
	}

	/**
	 * Handles the home button by closing the screen.
	 */
	public static boolean handleMenuItem(Activity activity, MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			activity.finish();
			return true;
		}
		return false;
	}
}
