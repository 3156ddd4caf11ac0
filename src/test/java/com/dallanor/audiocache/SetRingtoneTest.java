/*
 * Drives the "Set as" entries of Audio60946's row context menu from the screen to
 * SetRingtoneService and checks the result. Each test opens the screen with external storage
 * mounted and services bound. A selection either starts a SetRingtoneService intent, which the
 * test pops and passes to onHandleIntent on the test thread, or shows a refusal toast and starts
 * nothing. Success is read from the last broadcast, the system setting and the MediaStore row it
 * points to.
 */
package com.dallanor.audiocache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.AdapterView.AdapterContextMenuInfo;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Issue 6: "Set as" ringtone, notification sound or alarm sound from Audio60946's row menu. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
	/**
	 * Prefix of SetRingtoneService's extras and broadcasts.
	 */
	private static final String PREFIX = "com.dallanor.mor3ba.SetRingtoneService.";
	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceDriver driver;
	private Audio60946 activity;

	@Before
	public void openScreen() {
		// Set before the screen opens; screenRefusesWhatCannotBeSet later unmounts it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		driver = new ServiceDriver(app);
		driver.bindAll();
		activity = Robolectric.buildActivity(Audio60946.class).setup().get();
		// Handles and consumes the intents the screen started on opening, so runService's
		// getNextStartedService finds the "Set as" intent.
		driver.run();
	}

	/** The row's context menu as the screen builds it. */
	private ContextMenu menu(int row) {
		// A fresh menu on each call, so entry() reflects the current phone type.
		ContextMenu menu = new ContextMenuBuilder(activity);
		// The menu info has no target view; the row serves as both position and id.
		activity.onCreateContextMenu(menu, activity.getListView(), new AdapterContextMenuInfo(null, row, row));
		return menu;
	}

	/** The row's "Set as" entry of the menu group (1 ringtone, 2 notification, 3 alarm), or null. */
	private MenuItem entry(int row, int group) {
		// Returns the first item in the group; null means the screen left that entry out.
		ContextMenu menu = menu(row);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	private void select(int row, int group) {
		activity.onContextItemSelected(entry(row, group));
	}

	/** The intent the screen started, handed to SetRingtoneService as the system would. */
	private void runService(String folder) {
		// Pops the next started intent from Robolectric's queue, which must be addressed to
		// SetRingtoneService.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
		if (folder != null) {
			// A folder override makes the service look for the track's asset in a folder that
			// isn't in the assets.
			intent.putExtra(PREFIX + "AUDIO_FOLDER", folder);
		}
		// Handled synchronously on the test thread, so the broadcast and settings are in place
		// when this returns.
		driver.get(SetRingtoneService.class).onHandleIntent(intent);
	}

	private String lastBroadcast() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.get(sent.size() - 1).getAction();
	}

	@Test
	public void alarmSoundFromBundledTrack() throws Exception {
		// Row 0, group 3: alarm sound for the bundled morning track.
		select(0, 3);
		runService(null);

		assertEquals(PREFIX + "RINGTONE_SET", lastBroadcast());
		// The setting holds a content URI, which is then queried for the MediaStore row it names.
		String alarm = Settings.System.getString(app.getContentResolver(), Settings.System.ALARM_ALERT);
		try (Cursor row = app.getContentResolver().query(Uri.parse(alarm), null, null, null, null);
				InputStream in = app.getAssets().open("Audio60946/morning.mp3")) {
			assertTrue(row.moveToFirst());
			// Flagged as an alarm only, not as a ringtone.
			assertEquals(1, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_ALARM)));
			assertEquals(0, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_RINGTONE)));
			File file = new File(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
			// The track is copied into the Alarms directory of external storage.
			assertEquals(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_ALARMS),
					file.getParentFile());
			// The copy must match the bundled asset byte for byte.
			assertArrayEquals(in.readAllBytes(), Files.readAllBytes(file.toPath()));
		}
	}

	@Test
	public void missingAssetSendsError() {
		select(0, 2);
		// Group 2 is the notification sound; the "missing" folder makes the asset lookup fail.
		runService("missing");
		assertEquals(PREFIX + "ERROR", lastBroadcast());
		// On error the notification setting stays unset.
		assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
	}

	@Test
	public void screenRefusesWhatCannotBeSet() {
		// Row 3 is a live stream; the toast names the target, "alarm sound".
		select(3, 3);
		assertEquals(activity.getString(R.string.unable_to_set_live_stream, "alarm sound"),
				ShadowToast.getTextOfLatestToast());
		// A refusal starts no service.
		assertNull(shadowOf(app).getNextStartedService());

		// With storage unmounted, even a bundled track is refused.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		select(0, 2);
		assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, "notification sound"),
				ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedService());

		assertNotNull(entry(0, 1));
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		// With PHONE_TYPE_NONE the ringtone entry is dropped, while the alarm entry stays.
		assertNull(entry(0, 1));
		assertNotNull(entry(0, 3));
	}
}
