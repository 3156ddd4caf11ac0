/*
 * Launches one screen as a Robolectric test, with the stub server on port 8765 and every media
 * source reporting a fixed duration. It binds the services, opens the launcher activity named by
 * the screen property and runs the services that activity starts. It then prints the action bar
 * title, the list rows, the track title and the times, and draws the window to a PNG. launch()
 * also serves ScreensTest, which opens screens the same way.
 */
package com.dallanor.audiocache;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app in its host, Robolectric: opens the launcher screen named by -Dscreen (Audio60946
 * by default), runs the services it starts, prints what it shows and saves a PNG of its window.
 * Run with `mvn -B -q test -Dtest=StartApp -Dscreen=Audio61067 -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	/** Opens the launcher activity of the manifest whose class is named screen. */
	static Activity launch(String screen) throws ClassNotFoundException {
		Application app = RuntimeEnvironment.getApplication();
		// An ACTION_MAIN/CATEGORY_LAUNCHER query limited to the app's package lists only the
		// manifest's launcher activities.
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		for (ResolveInfo info : app.getPackageManager().queryIntentActivities(intent, 0)) {
			// The suffix match on "." + screen lets "Audio60946" match the fully qualified class
			// name without matching a longer name that merely ends in those letters.
			if (info.activityInfo.name.endsWith("." + screen)) {
				// The launcher intent is given the class so the activity's getIntent() is the one
				// a launcher would send.
				intent.setClassName(app, info.activityInfo.name);
				// setup() runs create, start and resume, so the screen is laid out when this
				// returns.
				return Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class),
						intent).setup().get();
			}
		}
		// Reached only when no launcher activity's name ends with the screen name.
		throw new IllegalArgumentException("no launcher screen " + screen + " in the manifest");
	}

	@Test
	public void start() throws Exception {
		String screen = System.getProperty("screen", "Audio60946");
		HttpServer server = null;
		try {
			// The shipped feed uses port 8765; if binding fails, a server already on that port is
			// used instead.
			server = stubs.StubServer.start(8765);
		} catch (IOException e) {
			System.out.println("Port 8765 is taken; using the server already there");
		}
		// Every source reports a duration of 180,000 ms with no preparation delay, so the total
		// time has a value to show.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
		try {
			ServiceDriver driver = new ServiceDriver(RuntimeEnvironment.getApplication());
			// Binders must be registered before launch, or the screen's bindService calls find
			// nothing.
			driver.bindAll();
			Activity activity = launch(screen);
			// Runs the services the screen started until none is busy, so the output reflects
			// their results.
			driver.run();
			show(activity);
		} finally {
			// Null when the port was taken, so a server started elsewhere is left running.
			if (server != null) {
				server.stop(0);
			}
		}
	}

	private static void show(Activity activity) throws IOException {
		System.out.println("Screen: " + activity.getClass().getSimpleName());
		// Assumes the screen is a SherlockListActivity; any other screen throws ClassCastException
		// here.
		System.out.println("Action bar title: " + ((SherlockListActivity) activity).getSupportActionBar().getTitle());
		ListAdapter adapter = ((SherlockListActivity) activity).getListAdapter();
		// A screen with no adapter prints no rows.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			AudioItem item = (AudioItem) adapter.getItem(i);
			System.out.println("Row " + (i + 1) + ": " + item.getTitle() + " - " + item.getDescription());
		}
		System.out.println("Track title: " + text(activity, R.id.track_title));
		System.out.println("Time: " + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total));
		View window = activity.getWindow().getDecorView();
		// Sized from the laid-out decor view; a zero width or height would make createBitmap
		// throw.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		// NATIVE graphics mode makes this draw real pixels.
		window.draw(new Canvas(bitmap));
		// Written under the build.dir property, or target by default, as <screen>.png.
		String file = System.getProperty("build.dir", "target") + "/" + activity.getClass().getSimpleName() + ".png";
		try (OutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Window saved to " + file);
	}

	private static CharSequence text(Activity activity, int id) {
		// The id must name a TextView, or the cast throws.
		return ((TextView) activity.findViewById(id)).getText();
	}
}
