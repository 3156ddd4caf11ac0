/*
 * Tests the track info dialog on both screens: tags for a bundled track, server status and ICY
 * title for the live stream, cancelling while the lookup runs, and the fallbacks when a lookup
 * fails. All AsyncTask work goes to one single-thread executor, so settle() can wait for every
 * task queued so far and then run what they posted to the main looper. Each test starts a stub
 * server on a free port and binds the services first. Results are read from the dialog's rows, the
 * screen's trackInfo fields, the latest toast, or the arguments collected by the ICY callback.
 */
package com.dallanor.audiocache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import stubs.StubServer;

/** Track info on both screens: bundled tags, live status and ICY title, cancelling, and the error paths. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * The stream title the stub's /live endpoint is expected to report.
	 */
	private static final String SONG = "The Placeholders - Live Set";
	/**
	 * One thread, so tasks run one at a time in submission order, which settle() and the cancel
	 * test rely on.
	 */
	private final ExecutorService background = Executors.newSingleThreadExecutor();
	/**
	 * Filled by readIcyTitle with the callback's canceled flag, title and stream URL, in that
	 * order.
	 */
	private final List<Object> icy = new ArrayList<>();
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		// Routes AsyncTask background work to the shared executor instead of Robolectric's paused
		// scheduler.
		ShadowPausedAsyncTask.overrideExecutor(background);
		// Port 0 takes any free port; the tests build their URLs from the port actually bound.
		server = StubServer.start(0);
		new ServiceDriver(RuntimeEnvironment.getApplication()).bindAll();
	}

	@After
	public void tearDown() {
		server.stop(0);
		// Interrupts any task still blocked, such as a latch wait that was never released.
		background.shutdownNow();
	}

	/** Lets every task started so far finish, then runs what they posted to the main thread. */
	private void settle() throws Exception {
		// The empty task queues behind every earlier one, so waiting on it waits for all of them.
		background.submit(() -> { }).get();
		// Runs the onPostExecute callbacks that the finished tasks posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The context menu's Track info entry (group 6) for a list row. */
	private static RoboMenuItem trackInfo(int row) {
		// The row is passed as the item id, and group 6 selects Track info; no menu info is
		// attached.
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(6);
		return item;
	}

	/** The text of a dialog row, or null when the row is hidden. */
	private static String row(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		// A hidden row reads as null, so assertNull means the row is hidden, not empty.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	private void readIcyTitle(String url) throws Exception {
		// Appends the three callback arguments, so one call leaves exactly three entries in icy.
		new RemoteTrackInfoTask((canceled, title, streamUrl) -> icy.addAll(Arrays.asList(canceled, title, streamUrl)))
				.execute(url);
		settle();
	}

	/** Picks Track info on the screen's first row, a bundled track, and checks dialog 2 shows its tags. */
	private void assertBundledTagsShown(Activity audio, String title) throws Exception {
		audio.onContextItemSelected(trackInfo(0));
		settle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(title, row(dialog, R.id.title_text));
		assertEquals("Ann Artist", row(dialog, R.id.artist_text));
		assertEquals("First Album", row(dialog, R.id.album_text));
		assertEquals("1999", row(dialog, R.id.year_text));
		assertNull(row(dialog, R.id.shoutcast_text));
	}

	@Test
	public void bundledTrackShowsItsTagsOnBothScreens() throws Exception {
		// Maps every file-descriptor source to the key "asset", so any bundled track gets the
		// metadata added below.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Artist");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "First Album");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		assertBundledTagsShown(Robolectric.buildActivity(Audio60946.class).setup().get(), "Morning");
		// Audio61067's shipped list waits for its feed on the shipped port, so it gets its bundled track directly.
		Audio61067 audio = Robolectric.buildActivity(Audio61067.class).setup().get();
		// Assigned directly so the first row is a bundled track without waiting for the feed.
		audio.playlist = new PlaylistBuilder("Audio61067/track_info", "Intro")
				.setTracks(Arrays.asList(new AudioItem("intro.mp3", "Intro", "", TrackType.ASSET))).build();
		assertBundledTagsShown(audio, "Intro");
	}

	@Test
	public void liveStreamShowsServerStatusAndIcyTitle() throws Exception {
		String url = "http://localhost:" + server.getAddress().getPort() + "/live";
		Audio60946 audio = Robolectric.buildActivity(Audio60946.class).setup().get();
		// The live item from row 3, but pointed at the stub's /live URL instead of its own
		// address.
		new InfoLoadTask(new ShowTrackInfoListener(audio, audio.playlist.getItem(3))).execute(url);
		settle();
		// The stream's title line, a blank line, then the ICY song title.
		assertEquals("Live radio\n\n" + SONG, audio.trackInfoTitle);
		assertEquals("Stream is online\nListeners: 3 (5 unique)\nPeak listeners: 7\nMax listeners: 100\n"
				+ "Bitrate: 128 kbps", audio.trackInfoShoutcast);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		readIcyTitle(url);
		// Not canceled, with the song title and the URL that was read.
		assertEquals(Arrays.asList(false, SONG, url), icy);
	}

	@Test
	public void cancellingTheProgressDialogLeavesNoDialogAndNoCallback() throws Exception {
		Audio60946 audio = Robolectric.buildActivity(Audio60946.class).setup().get();
		CountDownLatch hold = new CountDownLatch(1);
		// Blocks the single executor, so the track info task queues behind it and can't finish
		// before the cancel.
		background.submit(() -> { hold.await(); return null; });
		audio.onContextItemSelected(trackInfo(3));
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		progress.cancel();
		// Runs the dialog's cancel handling on the main looper while the task is still queued.
		shadowOf(Looper.getMainLooper()).idle();
		hold.countDown();
		// The held task ends, the info task runs, and its result is posted and handled.
		settle();
		assertFalse(progress.isShowing());
		// No new dialog appears once the task finishes.
		assertSame(progress, ShadowDialog.getLatestDialog());
		assertNull(audio.trackInfoTask);
		assertFalse(audio.showingTrackInfo);
	}

	@Test
	public void serverDownMissingAssetOrNoItemGiveTheFallbacks() throws Exception {
		String url;
		// Binds a free port and closes it at once, leaving a URL on a port that was just freed.
		try (ServerSocket closed = new ServerSocket(0)) {
			url = "http://localhost:" + closed.getLocalPort() + "/live";
		}
		Audio60946 audio = Robolectric.buildActivity(Audio60946.class).setup().get();
		new InfoLoadTask(new ShowTrackInfoListener(audio, audio.playlist.getItem(3))).execute(url);
		settle();
		// Without a server reply, the title falls back to the item's title alone and the status
		// text is empty.
		assertEquals("Live radio", audio.trackInfoTitle);
		assertEquals("", audio.trackInfoShoutcast);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		readIcyTitle(url);
		// Not canceled, but no title was read.
		assertEquals(Arrays.asList(false, null, url), icy);

		// A bundled track whose asset can't be opened still shows its title, with the artist
		// empty.
		audio.trackInfoItem = new AudioItem("missing.mp3", "Missing", "", TrackType.ASSET);
		audio.showDialog(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("Missing", ""), Arrays.asList(audio.trackInfoTitle, audio.trackInfoArtist));

		audio.trackInfoItem = null;
		// With no item selected, the screen shows a toast instead of a dialog.
		audio.showDialog(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
	}
}
