/*
 * Drives AudioCacheService by calling onStartCommand directly with action intents, against a stub
 * HTTP server started afresh for each test. After each intent, the driver runs the work the
 * command queued. The test then checks the cache folder, the service's per-URI path, cached flag
 * and status, and the broadcasts recorded by the application. The cases cover a first and a
 * repeated download, a refused HTML answer, and delete. They also cover saving the cache map and
 * loading it into a second service, switching cache files, cancelling a slow download from the
 * Audio60946 screen, and calls made while offline.
 */
package com.dallanor.audiocache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** AudioCacheService with its downloader, saver and loader, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * Shared prefix of the service's actions ("action.") and broadcasts ("broadcast."), used by
	 * intent and broadcast below.
	 */
	private static final String A = "com.dallanor.mor3ba.AudioCache.";
	private static final String FROM_URI = "com.dallanor.mor3ba.extra.FROM_URI";
	private final Application app = RuntimeEnvironment.getApplication();
	private final ServiceDriver driver = new ServiceDriver(app);
	private AudioCacheService service;
	private HttpServer server;
	private String base;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick any free port; base is then built from the port actually
		// bound.
		server = stubs.StubServer.start(0);
		base = "http://localhost:" + server.getAddress().getPort();
		service = driver.get(AudioCacheService.class);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private Intent intent(String action, String extra, String value) {
		return new Intent(A + "action." + action).putExtra("com.dallanor.mor3ba.extra." + extra, value);
	}

	/**
	 * Idles the main looper before running the driver, so main-thread work posted by the command
	 * is done before the driver runs the queued work.
	 */
	private void send(AudioCacheService to, Intent intent) {
		to.onStartCommand(intent, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		driver.run();
	}

	/**
	 * Returns the last broadcast with that action, or null if none was sent, so a repeated action
	 * is checked by its latest intent.
	 */
	private Intent broadcast(String what) {
		Intent found = null;
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if ((A + "broadcast." + what).equals(i.getAction())) {
				found = i;
			}
		}
		return found;
	}

	/** A finished entry for uri whose file is in the cache folder. */
	private File cached(String uri) throws Exception {
		// Writes a one-byte file at the service's temp path and records that path as finished, so
		// the entry counts as cached without any download.
		File file = new File(service.getTempPath(uri));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), new byte[] {1});
		service.setPath(uri, file.getPath());
		service.setFinished(uri, true);
		return file;
	}

	@Test
	public void downloadFillsTheCacheFolderOnceThenAnswersAlreadyInCache() throws Exception {
		String uri = base + "/audio/remote.mp3";
		send(service, intent("DOWNLOAD", "FROM_URI", uri));
		File file = new File(service.getPath(uri));
		assertEquals(new File(app.getFilesDir(), "cache"), file.getParentFile());
		assertArrayEquals(Files.readAllBytes(new File("stubs/audio/remote.mp3").toPath()), Files.readAllBytes(file.toPath()));
		assertTrue(service.isCached(uri));
		assertEquals(CacheState.DOWNLOADED, service.getStatus(uri));
		assertEquals(uri, broadcast("DOWNLOADED").getStringExtra(FROM_URI));

		// The second request for the same URI is answered with ALREADY_IN_CACHE and the cached
		// file's path, and the status becomes READY instead of a new download starting.
		send(service, intent("DOWNLOAD", "FROM_URI", uri));
		assertEquals(file.getPath(), broadcast("ALREADY_IN_CACHE").getStringExtra("com.dallanor.mor3ba.extra.TO_PATH"));
		assertEquals(CacheState.READY, service.getStatus(uri));
	}

	@Test
	public void htmlAnswerIsRefused() {
		String uri = base + "/page.html";
		// The stub answers this path with an HTML page; nothing may stay cached, and no file may
		// be left at the entry's path.
		send(service, intent("DOWNLOAD", "FROM_URI", uri));
		assertEquals(CacheState.ERROR, service.getStatus(uri));
		assertFalse(service.isCached(uri));
		assertFalse(new File(service.getPath(uri)).exists());
		assertNotNull(broadcast("ERROR"));
	}

	@Test
	public void deleteRemovesTheFile() throws Exception {
		String uri = base + "/audio/remote.mp3";
		File file = cached(uri);
		// Runs AsyncTask bodies on the calling thread, so the delete finishes inside send before
		// the asserts.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		send(service, intent("DELETE", "FROM_URI", uri));
		assertFalse(file.exists());
		assertFalse(service.isCached(uri));
		assertEquals(uri, broadcast("DELETED").getStringExtra(FROM_URI));
	}

	@Test
	public void savedCacheLoadsInANewService() throws Exception {
		String uri = base + "/audio/remote.mp3";
		String path = cached(uri).getPath();
		// The DOWNLOADED status is set before saving, so the loaded copy can be checked for it.
		service.setStatus(uri, CacheState.DOWNLOADED);
		send(service, intent("SAVE_CACHE", "FILENAME", "test.dat"));
		assertNotNull(broadcast("SAVED"));

		// A second, freshly created service has its own empty map, so everything it reports about
		// uri has come from test.dat.
		AudioCacheService other = Robolectric.buildService(AudioCacheService.class).create().get();
		send(other, intent("LOAD_CACHE", "FILENAME", "test.dat"));
		assertNotNull(broadcast("LOADED"));
		assertEquals(path, other.getPath(uri));
		assertTrue(other.isCached(uri));
		assertEquals(CacheState.DOWNLOADED, other.getStatus(uri));
		// the loaded map reports its status changes
		other.setStatus(uri, CacheState.PLAYING);
		assertEquals("PLAYING", broadcast("STATUS_CHANGE").getStringExtra("com.dallanor.mor3ba.extra.STATUS"));

		// A file that is not JSON makes LOAD_CACHE broadcast ERROR, and the entries loaded earlier
		// stay in place.
		Files.write(new File(app.getFilesDir(), "bad.dat").toPath(), "not json".getBytes());
		send(other, intent("LOAD_CACHE", "FILENAME", "bad.dat"));
		assertNotNull(broadcast("ERROR"));
		assertTrue(other.isCached(uri));
	}

	@Test
	public void requestCacheSavesTheCurrentFileBeforeLoadingAnother() throws Exception {
		String uri = base + "/audio/remote.mp3";
		// a.dat starts empty and is then given one entry. Switching to b.dat must save a.dat
		// first, because switching back to a.dat brings the entry back while b.dat never tracked
		// it.
		service.requestCache("a.dat");
		driver.run();
		cached(uri);
		service.requestCache("b.dat");
		driver.run();
		assertFalse(service.isTracked(uri));
		service.requestCache("a.dat");
		driver.run();
		assertTrue(service.isCached(uri));
	}

	@Test
	public void cancelDownloadChosenWhileItDownloadsStopsIt() throws Exception {
		// Audio60946's remote track, from its server sending it in pieces over about two seconds.
		byte[] track = Files.readAllBytes(new File("stubs/audio/remote.mp3").toPath());
		// The fixed port matches the URL the screen's playlist uses (see uri below). The handler
		// sends 64 bytes every 100 ms, so the download is still running when the cancel arrives.
		HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
		slow.createContext("/audio/remote.mp3", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, track.length);
			try (OutputStream out = exchange.getResponseBody()) {
				for (int i = 0; i < track.length; i += 64) {
					out.write(track, i, Math.min(64, track.length - i));
					out.flush();
					Thread.sleep(100);
				}
			} catch (IOException | InterruptedException e) {
				// the downloader hung up
			}
		});
		slow.start();
		try {
			driver.bindAll();
			Audio60946 activity = Robolectric.buildActivity(Audio60946.class).setup().get();
			driver.run();
			// The user chooses "cancel download" on the row once it shows as downloading.
			app.registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// Fires on the first DOWNLOADING broadcast, which is while the slow server is
					// still sending.
					activity.onContextItemSelected(rowMenuItem(2, 13));
				}
			}, new IntentFilter(A + "broadcast.DOWNLOADING"));
			activity.onContextItemSelected(rowMenuItem(2, 12)); // download only
			driver.run();
		} finally {
			slow.stop(0);
		}
		String uri = "http://localhost:8765/audio/remote.mp3";
		// The cancelled download ends as CANCELLED, its partial file is removed, and it never
		// reports DOWNLOADED.
		assertEquals(CacheState.CANCELLED, service.getStatus(uri));
		assertFalse(new File(service.getPath(uri)).exists());
		assertNull(broadcast("DOWNLOADED"));
	}

	/**
	 * The row goes in the item id and the chosen action in the group id, which is how these tests
	 * address the screen's context menu.
	 */
	private static RoboMenuItem rowMenuItem(int row, int group) {
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		return item;
	}

	@Test
	public void offlineDownloadAndDeleteReturnFalse() throws Exception {
		String uri = base + "/audio/remote.mp3";
		File file = cached(uri);
		// With no active network, download and deleteItem both return false before starting a
		// service, so the cached file is left alone.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(service.download(uri, true, false));
		assertFalse(service.deleteItem(uri));
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(file.exists());
	}
}
