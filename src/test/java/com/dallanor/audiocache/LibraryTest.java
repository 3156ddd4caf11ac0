/*
 * Each test builds its object directly on the application context and checks it through what can
 * be observed: the started intent, the cached bitmap, an image view's drawable, or a list of
 * delivered drawables. The icon loader test calls the worker's run on the test thread, then idles
 * the main looper so the callback the worker posted is delivered.
 */
package com.dallanor.audiocache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library pieces other code calls: ActivityLauncher, LruDrawableCache, TaggedImageCallback,
 * the icon loader and EmptyOverlayHandler.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void launcherStartsActivityByNameAndIntent() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The class is named by its simple name in this package; the resulting intent must carry
		// FLAG_ACTIVITY_CLEAR_TOP.
		ActivityLauncher.startActivityByName(activity, "Audio61067", "player");
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Audio61067.class.getName(), started.getComponent().getClassName());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost:8765/"));
		ActivityLauncher.startIntent(activity, intent);
		// filterEquals compares action, data, type, component and categories, and ignores extras.
		assertTrue(intent.filterEquals(shadowOf(activity).getNextStartedActivity()));
	}

	@Test
	public void lruCacheKeepsBitmapsUnderTheirId() {
		LruDrawableCache cache = new LruDrawableCache(context);
		Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		// Drawables are stored under an int id; 43 was never put, so it must be absent.
		cache.putDrawable(42, new BitmapDrawable(context.getResources(), bitmap));
		assertTrue(cache.containsDrawable(42));
		assertFalse(cache.containsDrawable(43));
		assertSame(bitmap, ((BitmapDrawable) cache.getDrawable(42)).getBitmap());

		// A drawable without a bitmap or a size is rendered into a 1x1 bitmap.
		cache.putDrawable(1, new ColorDrawable(Color.RED));
		assertEquals(Color.RED, ((BitmapDrawable) cache.getDrawable(1)).getBitmap().getPixel(0, 0));
	}

	@Test
	public void taggedCallbackSetsDrawableOnlyWhileTagMatches() {
		ImageView matching = new ImageView(context);
		ImageView retagged = new ImageView(context);
		matching.setTag(7);
		retagged.setTag(8);
		Drawable drawable = new ColorDrawable(Color.RED);
		new TaggedImageCallback(matching, 7).onLoaded(drawable);
		// The view tagged 8 must not take a drawable loaded for id 7.
		new TaggedImageCallback(retagged, 7).onLoaded(drawable);
		assertSame(drawable, matching.getDrawable());
		assertNull(retagged.getDrawable());

		// The tag is cleared once set, so a later load for the same id is ignored.
		new TaggedImageCallback(matching, 7).onLoaded(new ColorDrawable(Color.BLUE));
		assertSame(drawable, matching.getDrawable());
	}

	@Test
	public void workerDeliversIconAndCachesIt() {
		LruDrawableCache cache = new LruDrawableCache(context);
		IconLoader loader = new IconLoader(cache, context);
		List<Drawable> delivered = new ArrayList<>();
		IconRequest request = new IconRequest(loader);
		// The request's id starts at 0, the index the cache is checked under below; each delivered
		// drawable is appended to the list.
		request.callback = delivered::add;
		loader.pendingRequests.add(request);
		// The worker is run by hand rather than on its own thread, and the idle that follows
		// delivers the callback it posted to the main looper.
		loader.worker.run();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, delivered.size());
		Bitmap icon = ((BitmapDrawable) delivered.get(0)).getBitmap();
		Bitmap expected = ((BitmapDrawable) context.getDrawable(R.drawable.ic_indicator_shuffle_on)).getBitmap();
		assertTrue(expected.sameAs(icon));
		// The delivered bitmap is the same object kept in the cache under index 0, which is why
		// the second request can be served from there.
		assertSame(icon, ((BitmapDrawable) cache.getDrawable(0)).getBitmap());

		// Again index 0: served from the cache. Index 2 is past the array: no callback.
		loader.pendingRequests.add(request);
		loader.worker.run();
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(icon, ((BitmapDrawable) delivered.get(1)).getBitmap());
		request.id = 2;
		loader.pendingRequests.add(request);
		loader.worker.run();
		shadowOf(Looper.getMainLooper()).idle();
		// No callback came for index 2, so the count is still 2.
		assertEquals(2, delivered.size());
	}

	@Test
	public void emptyOverlayRefusesEveryActivity() {
		// The activity is built but never created, so the refusal cannot depend on the activity's
		// state.
		assertFalse(new EmptyOverlayHandler().canShow(Robolectric.buildActivity(Activity.class).get()));
	}
}
