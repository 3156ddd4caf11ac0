/*
 * Opens Audio60946 and Audio61067 through their manifest launcher entries, after binding the
 * services the screens connect to, and checks that each shows every playback control; for
 * Audio60946 it also checks that the list rows carry the shipped track titles in order.
 */
package com.dallanor.audiocache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.widget.ListAdapter;

import com.actionbarsherlock.app.SherlockListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Opens each screen through the manifest's launcher entries and finds its controls. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * Controls that each screen must contain; a null findViewById fails the test.
	 */
	private static final int[] CONTROLS = { R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.seekbar,
			R.id.time_current, R.id.time_total, R.id.track_title, R.id.indicator_shuffle, R.id.indicator_repeat };

	@Before
	public void bindServices() {
		// Registers the service binders before any screen opens, so the screens' bindService calls
		// connect.
		new ServiceDriver(RuntimeEnvironment.getApplication()).bindAll();
	}

	private static Activity open(String screen) throws Exception {
		Activity activity = StartApp.launch(screen);
		for (int id : CONTROLS) {
			// The message is the control's resource name, so a failure says which control is
			// absent.
			assertNotNull(activity.getResources().getResourceEntryName(id), activity.findViewById(id));
		}
		return activity;
	}

	@Test
	public void audio60946ListsTheShippedPlaylist() throws Exception {
		Activity activity = open("Audio60946");
		ListAdapter adapter = ((SherlockListActivity) activity).getListAdapter();
		String[] titles = new String[adapter.getCount()];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = ((AudioItem) adapter.getItem(i)).getTitle();
		}
		// Row order must equal the order of the shipped title array.
		assertArrayEquals(activity.getResources().getStringArray(R.array.Audio60946_track_titles), titles);
	}

	@Test
	public void audio61067OpensWithItsControls() throws Exception {
		open("Audio61067");
	}
}
