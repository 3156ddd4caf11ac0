/*
 * Plays tracks through the Audio60946 and Audio61067 screens as a user would: tapping rows,
 * clicking controls and choosing menu items. After each step the driver runs the bound
 * AudioService's work, and the test then checks views and service state. Time passes only when
 * advance idles the main looper, so positions and the once-a-second label refresh follow simulated
 * seconds. The helpers at the end read labels and drawables, and audio61067 swaps a hand-built
 * playlist of asset tracks into that screen.
 */
package com.dallanor.audiocache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.internal.view.menu.ActionMenuItem;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Playback through the screens as a user drives it: AudioService plays with Android's own media
 * player, each data source a one-minute track that prepares at once.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ServiceDriver driver = new ServiceDriver(app);
	private AudioService service;

	@Before
	public void setUp() {
		// Asset descriptors are keyed by the descriptor object, so one provider answers for all.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// With no seek delay, a seek completes at once, so the position can be checked straight
		// after it.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setSeekDelay(0));
		// Services are bound before any screen is built, so the screens use the same AudioService
		// instance the tests read.
		driver.bindAll();
		service = driver.get(AudioService.class);
	}

	@Test
	public void rowTapPlaysAndControlsFollow() {
		Audio60946 activity = Robolectric.buildActivity(Audio60946.class).setup().get();
		tapRow(activity, 1);
		assertEquals("Evening", text(activity, R.id.track_title));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		assertEquals(60000, seekBar.getMax());
		// After six simulated seconds, the label shows the position from the last refresh, which
		// TimeFormat prints as 0:05 for anything from 5000 to 5999 ms.
		advance(6);
		assertTrue(seekBar.getProgress() >= 5000);
		assertEquals("0:05", text(activity, R.id.time_current));

		// fromUser is true, so the screen seeks the service; advance(0) runs the work this posts.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		advance(0);
		assertTrue(service.getCurrentPosition() >= 30000);
		assertEquals(30000, seekBar.getProgress());

		click(activity, R.id.pause);
		assertEquals(PlaybackState.Paused, service.getState());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		click(activity, R.id.play);
		assertEquals(PlaybackState.Playing, service.getState());
		// Play after pause continues from the paused position instead of starting the track again.
		assertTrue("resumed, not restarted", service.getCurrentPosition() >= 30000);

		click(activity, R.id.next);
		assertEquals("Remote track", text(activity, R.id.track_title));
		click(activity, R.id.prev);
		assertEquals("Evening", text(activity, R.id.track_title));

		// The menu item is built with the stop id, the same id ThemeHelper adds to every screen's
		// menu.
		activity.onOptionsItemSelected(new ActionMenuItem(activity, 0, R.id.stop, 0, 0, "Stop"));
		driver.run();
		assertEquals(PlaybackState.Stopped, service.getState());
		assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals("", text(activity, R.id.track_title));
		// Stopped, the title no longer blinks.
		int shown = activity.findViewById(R.id.track_title).getVisibility();
		// Half a second on, the title's visibility must not have changed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(shown, activity.findViewById(R.id.track_title).getVisibility());
	}

	@Test
	public void repeatAndShuffleBoxesSetModesThatSurviveARestart() {
		ActivityController<Audio60946> controller = Robolectric.buildActivity(Audio60946.class).setup();
		Audio60946 activity = controller.get();
		click(activity, R.id.indicator_repeat_box);
		assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
		tapRow(activity, 1);
		// 61 s passes the 60 s track's end once; ONE_TRACK starts the same row again, so the index
		// stays 1 and the position is back under 5 s.
		advance(61);
		assertEquals("ONE_TRACK repeats the track", 1, service.getPlaylist().getCurrentIndex());
		assertTrue("from its start", service.isPlaying() && service.getCurrentPosition() < 5000);

		click(activity, R.id.indicator_repeat_box);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		// Row 3's track ends and ALL_TRACKS moves on to the first row's track, Morning.
		tapRow(activity, 3);
		advance(61);
		assertEquals("ALL_TRACKS wraps round", "Morning", text(activity, R.id.track_title));

		click(activity, R.id.indicator_shuffle_box);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		// The activity is recreated and the driver binds it again; its indicators must show the
		// saved repeat and shuffle modes.
		activity = controller.recreate().get();
		driver.run();
		assertEquals(R.drawable.ic_indicator_repeat_all, drawable(activity, R.id.indicator_repeat));
		assertEquals(R.drawable.ic_indicator_shuffle_on, drawable(activity, R.id.indicator_shuffle));
	}

	@Test
	public void shareOffersThePlayingTrack() {
		Audio60946 activity = Robolectric.buildActivity(Audio60946.class).setup().get();
		tapRow(activity, 1);
		activity.onOptionsItemSelected(new ActionMenuItem(activity, 0, R.id.share, 0, 0, "Share"));
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Evening", share.getStringExtra(Intent.EXTRA_TEXT));

		// Row 2 with group 4 shares that row from its context menu; for a remote track, the text
		// adds the track's URL.
		RoboMenuItem item = new RoboMenuItem(2);
		item.setGroupId(4);
		activity.onContextItemSelected(item);
		assertEquals("Listening to Remote track http://localhost:8765/audio/remote.mp3",
				shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void audio61067RowTapPlays() {
		Audio61067 activity = audio61067("Intro");
		tapRow(activity, 0);
		assertEquals("Intro", text(activity, R.id.track_title));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void audio61067TimeLabelFollowsThePlayer() {
		Audio61067 activity = audio61067("Intro", "Again");
		tapRow(activity, 0);
		advance(4);
		click(activity, R.id.pause);
		click(activity, R.id.play);
		advance(2);
		// Four seconds before the pause plus two after the resume add up to about 6 s.
		assertTimeLabel(6, activity);

		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
		// The seek is taken on release of the thumb: 14 s plus two more seconds of play gives
		// about 16 s.
		listener.onStartTrackingTouch(seekBar);
		seekBar.setProgress(14000);
		listener.onStopTrackingTouch(seekBar);
		advance(2);
		assertTimeLabel(16, activity);

		click(activity, R.id.next);
		// Moving to the next track resets the label to 0:00.
		assertEquals("0:00", text(activity, R.id.time_current));

		activity.onOptionsItemSelected(new ActionMenuItem(activity, 0, R.id.stop, 0, 0, "Stop"));
		driver.run();
		// Once stopped, the time label is hidden.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
	}

	@Test
	public void audio60946GoToCurrentTrackSelectsThePlayingRow() {
		Audio60946 activity = Robolectric.buildActivity(Audio60946.class).setup().get();
		// Before anything plays, the menu item shows the toast and selects no row.
		goToCurrentTrack(activity, -1);
		tapRow(activity, 2);
		goToCurrentTrack(activity, 2);
	}

	@Test
	public void audio61067GoToCurrentTrackSelectsThePlayingRow() {
		Audio61067 activity = audio61067("Intro", "Again", "Once more");
		goToCurrentTrack(activity, -1);
		tapRow(activity, 2);
		goToCurrentTrack(activity, 2);
	}

	/** The current-time label shows seconds, within a second (it is refreshed once a second). */
	private static void assertTimeLabel(int seconds, ListActivity activity) {
		// Reads "m:ss" as a number of seconds and allows one second either way, because the label
		// lags the player by up to one refresh.
		String[] shown = text(activity, R.id.time_current).split(":");
		int difference = Integer.parseInt(shown[0]) * 60 + Integer.parseInt(shown[1]) - seconds;
		assertTrue(text(activity, R.id.time_current), Math.abs(difference) <= 1);
	}

	/** Chooses "Go to current track": the row is selected with no toast, or with row -1 the toast shows. */
	private static void goToCurrentTrack(SherlockListActivity activity, int row) {
		// The toast count taken before the menu choice shows whether the choice added a toast.
		int toasts = ShadowToast.shownToastCount();
		activity.onOptionsItemSelected(new ActionMenuItem(activity, 0, R.id.goto_current_track, 0, 0, "Go to current track"));
		if (row == -1) {
			assertEquals("No current track", ShadowToast.getTextOfLatestToast());
		} else {
			assertEquals(toasts, ShadowToast.shownToastCount());
			assertEquals(row, activity.getListView().getSelectedItemPosition());
		}
	}

	/** Audio61067 with its asset track under each title: offline its manager cannot expand the feed. */
	private Audio61067 audio61067(String... titles) {
		Audio61067 activity = Robolectric.buildActivity(Audio61067.class).setup().get();
		driver.run();
		List<AudioItem> tracks = new ArrayList<>();
		for (String title : titles) {
			tracks.add(new AudioItem("intro.mp3", title, "", TrackType.ASSET));
		}
		// Every title points at the same intro.mp3 asset. bindListAdapter is called so the list
		// shows this playlist.
		activity.playlist = new PlaylistBuilder("Audio61067/playlist_461307_477809_61067", "Audio61067")
				.setTracks(tracks).build();
		activity.bindListAdapter(activity.getListView());
		return activity;
	}

	@Test
	public void unopenableTrackStopsWithItsMessageAsTitle() throws Exception {
		// Opening the remote track's URL fails with an IOException; the service must stop and show
		// the title followed by ": " and a message.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/audio/remote.mp3"),
				new IOException("gone"));
		Audio60946 activity = Robolectric.buildActivity(Audio60946.class).setup().get();
		tapRow(activity, 2);
		assertEquals(PlaybackState.Stopped, service.getState());
		assertTrue(text(activity, R.id.track_title).startsWith("Remote track: "));
	}

	@Test
	public void controlsWithoutServiceOrPlaylistDoNothing() {
		// A play action with no playlist loaded leaves the service stopped.
		service.onStartCommand(new Intent(service.getPlayAction()), 0, 1);
		assertEquals(PlaybackState.Stopped, service.getState());

		Audio60946 activity = Robolectric.buildActivity(Audio60946.class).setup().get();
		driver.run();
		// With no service, clicking each control and choosing Stop must neither throw nor start a
		// service.
		activity.audioService = null;
		for (int id : new int[] {R.id.play, R.id.pause, R.id.next, R.id.prev}) {
			click(activity, id);
		}
		activity.onOptionsItemSelected(new ActionMenuItem(activity, 0, R.id.stop, 0, 0, "Stop"));
		assertNull(shadowOf(app).getNextStartedService());
	}

	private void tapRow(ListActivity activity, int row) {
		// Clicks row at its position, with no row view and the position as its id.
		activity.getListView().performItemClick(null, row, row);
		driver.run();
	}

	private void click(ListActivity activity, int id) {
		activity.findViewById(id).performClick();
		driver.run();
	}

	private static void advance(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private static String text(ListActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static int drawable(ListActivity activity, int id) {
		// Gives the resource id the drawable was loaded from, so it can be compared with
		// R.drawable ids.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}
}
