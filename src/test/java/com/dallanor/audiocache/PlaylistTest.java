/*
 * Checks playlists at three levels: PlaylistBuilder expanding a feed entry fetched from a local
 * stub server, the two screens' playlist managers handling EXPAND, SAVE, LOAD and CANCEL intents,
 * and Playlist's next and previous stepping. The manager tests drive the managers through their
 * action strings and read each outcome from the last broadcast Robolectric recorded. The current
 * playlist is static state on each manager class, so it is seeded before an intent and read back
 * after it. The first manager test calls onHandleIntent directly, so each intent finishes before
 * the next line runs. The cancel test goes through startService and ServiceDriver instead, so
 * EXPAND runs on the IntentService's worker thread while a CANCEL is delivered.
 */
package com.dallanor.audiocache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.text.format.DateUtils;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

/**
 * Playlists: feed expansion, the playlist manager's expand/save/load cycle, and the play order
 * rules of next and previous.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * Prefix of the Audio60946 manager's actions and broadcasts; the action name or broadcast name
	 * is appended to it.
	 */
	private static final String MANAGER = "com.dallanor.mor3ba.Audio60946.PlaylistManager.";
	/**
	 * Extra-key prefix with no screen segment: the Audio61067 manager's STATUS is read with it
	 * too.
	 */
	private static final String EXTRA = "com.dallanor.mor3ba.PlaylistManager.extra.";
	/**
	 * Name given to seeded playlists and to the playlist(size) helper's playlists, so
	 * isSamePlaylist can match them.
	 */
	private static final String ID = "Audio60946/playlist_461307_477809_60946";
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void feedEntryExpandsIntoItsEpisodesAndFailsWhenUnreachable() throws Exception {
		HttpServer server = StubServer.start(0);
		// Parallel arrays: index i of files, texts and types describes one entry, an asset and
		// then the stub server's feed on its ephemeral port.
		String[] files = { "intro.mp3", "http://localhost:" + server.getAddress().getPort() + "/feed.xml" };
		String[] texts = { "Intro", "Podcast" };
		String[] types = { "asset", "feed" };
		Playlist playlist;
		try {
			// Texts serve as both titles and descriptions; the build runs inside try so the server
			// is stopped even if it throws.
			playlist = new PlaylistBuilder("Audio61067/p", "P").addTracks(files, texts, texts, types).build();
		} finally {
			server.stop(0);
		}
		// The one asset plus the feed's episodes: index 0 is the asset, so the second episode
		// lands at index 2.
		assertEquals(3, playlist.getTrackCount());
		assertTrue(playlist.getItem(0).isAsset());
		AudioItem episode = playlist.getItem(2);
		assertEquals("Episode 2", episode.getTitle());
		assertEquals("The second episode.", episode.getDescription());
		// Feed episodes come out as downloadable items whose URI points into the server's /audio/
		// path.
		assertTrue(episode.isDownloadable() && episode.getUri().endsWith("/audio/episode2.mp3"));
		// Items travel in intents and saved state.
		Parcel parcel = Parcel.obtain();
		episode.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
		assertTrue(AudioItem.isSameItem(episode, copy) && copy.isDownloadable());

		// Runs after server.stop, so the feed URL no longer answers and build() is expected to
		// give null rather than a partial playlist.
		assertNull(new PlaylistBuilder("Audio61067/p", "P").addTracks(files, texts, texts, types).build());
	}

	@Test
	public void managerExpandsSavesAndLoadsOnlyFreshPlaylists() {
		// Only created, never started: onHandleIntent is called on the test thread, so each intent
		// is handled synchronously.
		Audio60946_PlaylistManager manager = Robolectric.buildService(Audio60946_PlaylistManager.class).create().get();
		// EXPAND expands into the manager's static current playlist, so one named ID is put there
		// first.
		Audio60946_PlaylistManager.setCurrentPlaylist(new PlaylistBuilder(app).setName(ID).build());
		manager.onHandleIntent(new Intent(MANAGER + "action.EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio60946_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio60946_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio60946_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio60946_track_types)
				.putExtra(EXTRA + "FILENAME", "test.json")
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
		// With SAVE_AFTER_EXPANDING set, the last broadcast comes from the save that follows the
		// expansion.
		assertEquals(MANAGER + "broadcast.PLAYLIST_SAVED", lastBroadcast().getAction());
		Playlist expanded = Audio60946_PlaylistManager.getCurrentPlaylist();
		// Four items come from the Audio60946 track arrays; the last of them is the live stream
		// checked after the load.
		assertEquals(4, expanded.getTrackCount());

		manager.onHandleIntent(load("test.json"));
		assertEquals(MANAGER + "broadcast.PLAYLIST_LOADED", lastBroadcast().getAction());
		Playlist loaded = Audio60946_PlaylistManager.getCurrentPlaylist();
		// LOAD replaces the current playlist with a new object, so the checks compare by
		// isSamePlaylist and isSameItem, not by identity.
		assertNotSame(expanded, loaded);
		assertTrue(loaded.isSamePlaylist(expanded) && loaded.getTrackCount() == 4);
		for (int i = 0; i < 4; i++) {
			assertTrue(AudioItem.isSameItem(expanded.getItem(i), loaded.getItem(i)));
		}
		// The track type survives the JSON round trip.
		assertTrue(loaded.getItem(3).getTrackType().isLiveStream());

		// The age is the playlist's creation time, not the time of its last save.
		Audio60946_PlaylistManager.setCurrentPlaylist(new PlaylistBuilder(app).setName(ID)
				.setCreationTime(System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS).build());
		// Overwrites test.json with a playlist whose creation time is 2 × 86,400,000 = 172,800,000
		// ms in the past.
		manager.onHandleIntent(new Intent(MANAGER + "action.SAVE").putExtra(EXTRA + "FILENAME", "test.json"));
		manager.onHandleIntent(load("test.json"));
		// Only the status is checked here: a playlist two days old is reported STALE, so the
		// freshness limit is under two days.
		assertEquals("STALE", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
		// A file that was never saved gives NOT_LOADED with NOT_FOUND, not STALE.
		manager.onHandleIntent(load("missing.json"));
		assertEquals(MANAGER + "broadcast.PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
		assertEquals("NOT_FOUND", lastBroadcast().getStringExtra(EXTRA + "STATUS"));

		// An EXPAND without its resource ids is reported as an error, by both screens' managers.
		manager.onHandleIntent(new Intent(MANAGER + "action.EXPAND"));
		assertEquals("ERROR_EXPANDING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
		// Each manager class holds its own current playlist, so the Audio61067 one is seeded
		// separately.
		Audio61067_PlaylistManager.setCurrentPlaylist(expanded);
		Robolectric.buildService(Audio61067_PlaylistManager.class).create().get()
				.onHandleIntent(new Intent("com.dallanor.mor3ba.Audio61067.PlaylistManager.action.EXPAND"));
		assertEquals("ERROR_EXPANDING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void cancelStopsASlowExpansionAndALaterLoadStillAnswers() throws Exception {
		String manager = "com.dallanor.mor3ba.Audio61067.PlaylistManager.";
		// Delivers started intents the way the system would, so the EXPAND runs on the service's
		// worker thread and a CANCEL can arrive during it.
		ServiceDriver driver = new ServiceDriver(app);
		Audio61067_PlaylistManager.setCurrentPlaylist(new PlaylistBuilder(app).setName(ID).build());
		// Saves first, so test.json exists for the LOAD at the end.
		app.startService(new Intent(manager + "action.SAVE", null, app, Audio61067_PlaylistManager.class)
				.putExtra(EXTRA + "FILENAME", "test.json"));
		driver.run();
		// The shipped feed's server answers after 2 s; the CANCEL is sent as its request arrives.
		Handler main = new Handler(Looper.getMainLooper());
		// Fixed port 8765, the port of the shipped feed; create() throws if something else already
		// holds it.
		HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
		slow.createContext("/feed.xml", exchange -> {
			// The handler runs on the server's thread; posting sends the CANCEL from the main
			// looper, which driver.run idles on each pass while the EXPAND waits on this request.
			main.post(() -> app.startService(new Intent(manager + "action.CANCEL", null, app, Audio61067_PlaylistManager.class)));
			try {
				// Holds the request open so the CANCEL is delivered before the response.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				// Restores the interrupt flag that catching InterruptedException clears.
				Thread.currentThread().interrupt();
			}
			// Length -1 means no body; a cancelled expansion must still report CANCELLED_EXPANDING
			// rather than a failure from this 404.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		slow.start();
		try {
			// The activity is only constructed, with no lifecycle calls; expandPlaylist starts the
			// EXPAND intent that driver.run then delivers.
			Robolectric.buildActivity(Audio61067.class).get().expandPlaylist();
			// Returns only once no intent is left and every worker is idle, which covers the 2 s
			// wait.
			driver.run();
		} finally {
			// Frees port 8765 even when an assertion or the expansion throws.
			slow.stop(0);
		}
		assertEquals(manager + "broadcast.ERROR", lastBroadcast().getAction());
		assertEquals("CANCELLED_EXPANDING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));

		// If the cancelled manager stopped itself, the driver makes a new instance for this
		// intent; either way LOAD must still answer.
		app.startService(new Intent(manager + "action.LOAD", null, app, Audio61067_PlaylistManager.class)
				.putExtra(EXTRA + "FILENAME", "test.json"));
		driver.run();
		assertEquals(manager + "broadcast.PLAYLIST_LOADED", lastBroadcast().getAction());
	}

	@Test
	public void nextAndPreviousFollowRepeatModeAndPlayOrder() {
		// Default repeat mode: next past the last track and previous before the first both give
		// -1.
		Playlist playlist = playlist(3);
		playlist.setCurrentIndex(2);
		playlist.next(AdvanceReason.MANUAL);
		assertEquals(-1, playlist.getCurrentIndex());
		playlist.setCurrentIndex(0);
		playlist.previous();
		assertEquals(-1, playlist.getCurrentIndex());

		// ALL_TRACKS wraps both ways: 2 → 0 on next, then 0 → 2 on previous.
		playlist.setRepeatMode(RepeatMode.ALL_TRACKS);
		playlist.setCurrentIndex(2);
		playlist.next(AdvanceReason.MANUAL);
		assertEquals(0, playlist.getCurrentIndex());
		playlist.previous();
		assertEquals(2, playlist.getCurrentIndex());

		// ONE_TRACK repeats only on COMPLETED: it stays at 1, while a MANUAL next moves on to 2.
		playlist.setRepeatMode(RepeatMode.ONE_TRACK);
		playlist.setCurrentIndex(1);
		playlist.next(AdvanceReason.COMPLETED);
		assertEquals(1, playlist.getCurrentIndex());
		playlist.next(AdvanceReason.MANUAL);
		assertEquals(2, playlist.getCurrentIndex());

		// Shuffled: every track once, in another order than the list's, then the end.
		Playlist shuffled = playlist(10);
		shuffled.setPlayOrder(PlayOrder.SHUFFLE);
		// Compared with a fresh, unshuffled ten-track list built the same way.
		assertFalse(shuffled.hasSameOrder(playlist(10)));
		List<Integer> played = new ArrayList<Integer>();
		// Starts from the playlist's initial index and calls next until it reports -1, recording
		// each index played.
		for (shuffled.next(AdvanceReason.MANUAL); shuffled.getCurrentIndex() != -1; shuffled.next(AdvanceReason.MANUAL)) {
			played.add(shuffled.getCurrentIndex());
		}
		// Ten distinct indices and ten plays means no track repeated and none skipped.
		assertEquals(10, new HashSet<Integer>(played).size());
		assertEquals(10, played.size());
		List<Integer> sorted = new ArrayList<Integer>(played);
		Collections.sort(sorted);
		// The play order must differ from ascending list order.
		assertFalse(played.equals(sorted));
	}

	/**
	 * Tracks are named "0.mp3" up to "size-1.mp3", and the file name doubles as title and
	 * description; all are assets.
	 */
	private static Playlist playlist(int size) {
		String[] files = new String[size];
		String[] types = new String[size];
		for (int i = 0; i < size; i++) {
			files[i] = i + ".mp3";
			types[i] = "asset";
		}
		return new PlaylistBuilder(ID, "P").addTracks(files, files, files, types).build();
	}

	/**
	 * No component is set: the intent goes straight to onHandleIntent, not through startService.
	 */
	private static Intent load(String filename) {
		return new Intent(MANAGER + "action.LOAD").putExtra(EXTRA + "FILENAME", filename);
	}

	/**
	 * Robolectric records every broadcast of the test; an empty list makes get(-1) throw.
	 */
	private Intent lastBroadcast() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}
}
