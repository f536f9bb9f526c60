/*
 * Checks the small shared pieces under Robolectric. It covers how SwipeGestureListener tells
 * single taps, double taps and swipes apart, duration text, image transform keys, cropping and dp
 * conversion, ParcelVersionedParcel's keyed frames, and the one cache CacheProvider hands out.
 * Timing tests move the main looper's clock by hand, so tap windows are exact instead of waiting
 * on real time. Gesture tests feed raw MotionEvents to a recording subclass rather than to a view.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {

    /** Records the callbacks of a SwipeGestureListener. */
    static class RecordingListener extends SwipeGestureListener {
        /**
         * Each callback appends one string here, so a test checks the order and number of
         * callbacks by comparing the whole list. Moves record their distance truncated to whole
         * pixels.
         */
        final List<String> calls = new ArrayList<>();

        RecordingListener() {
            super(true);
        }

        @Override protected void onDown() { calls.add("down"); }
        @Override protected void onDoubleTap(MotionEvent event) { calls.add("double"); }
        @Override protected void onSwipeStart(Direction direction) { calls.add("start " + direction); }
        @Override protected void onSwipeMove(Direction direction, Float distance) { calls.add("move " + direction + " " + distance.intValue()); }
        @Override protected void onSingleTap() { calls.add("single"); }
        @Override protected void onSwipeEnd(MotionEvent event) { calls.add("end"); }

        void touch(int action, float x, float y) {
            // Down time is 0, and the event time comes from SystemClock, which Robolectric
            // advances only when a test idles the looper, so idleFor sets tap timing exactly.
            onTouch(null, MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
        }

        void tap() {
            touch(MotionEvent.ACTION_DOWN, 10, 10);
            touch(MotionEvent.ACTION_UP, 10, 10);
        }
    }

    @Test
    public void swipeGestureListener_singleTapWaitsForTheDoubleTapWindow() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        RecordingListener listener = new RecordingListener();
        listener.tap();
        assertFalse(listener.calls.contains("single"));
        // Only the down arrives at once. The single tap fires once the clock has moved 151 ms on,
        // past the double-tap window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(151));
        assertEquals(List.of("down", "single"), listener.calls);
    }

    @Test
    public void swipeGestureListener_secondTapInTheWindowIsADoubleTap() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        RecordingListener listener = new RecordingListener();
        listener.tap();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The second tap comes 100 ms after the first and falls inside the window. It yields a
        // second down and a double, and no single fires even a second later.
        listener.tap();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of("down", "down", "double"), listener.calls);
    }

    @Test
    public void swipeGestureListener_swipeStartsInTheDirectionPastTheThreshold() {
        RecordingListener horizontal = new RecordingListener();
        horizontal.touch(MotionEvent.ACTION_DOWN, 300, 300);
        // Moving 50 px on each axis crosses no threshold, so no callback is recorded.
        horizontal.touch(MotionEvent.ACTION_MOVE, 250, 350);
        // Both axes past 100 px: horizontal wins, measured from the down point.
        horizontal.touch(MotionEvent.ACTION_MOVE, 180, 420);
        horizontal.touch(MotionEvent.ACTION_UP, 180, 420);
        // The distance is 300 - 180 = 120 from the down point, even though y also moved 120.
        assertEquals(List.of("down", "start LEFT", "move LEFT 120", "end"), horizontal.calls);

        RecordingListener vertical = new RecordingListener();
        vertical.touch(MotionEvent.ACTION_DOWN, 300, 300);
        // Only y is past the threshold here, 150 up against 10 across, so the swipe starts UP at y
        // = 150.
        vertical.touch(MotionEvent.ACTION_MOVE, 310, 150);
        // A vertical swipe measures from where the threshold was crossed, so its first move is 0.
        vertical.touch(MotionEvent.ACTION_MOVE, 310, 200);
        // Going back to y = 200 is 50 px below the crossing point, so the direction flips to DOWN.
        // With no ACTION_UP, no end is recorded.
        assertEquals(List.of("down", "start UP", "move UP 0", "move DOWN 50"), vertical.calls);
    }

    @Test
    public void durationFormatter_showsHoursOnlyWhenThereAreAny() {
        // 3725000 ms is 3725 s, that is 1 h, 2 min and 5 s. 65000 ms has no hours, so only minutes
        // and seconds appear, and the true flag adds the minus sign.
        assertEquals("01:02:05", DurationFormatter.formatDuration(3725000, false));
        assertEquals("-01:05", DurationFormatter.formatDuration(65000, true));
    }

    @Test
    public void imageTransforms_roundedKeysDifferBySettings() {
        assertEquals("rounded(radius=4, margin=0)", new ImageTransforms.RoundedCornersTransform(4, 0).key());
        // Only the margin differs, so the key must name both values to keep the two transforms
        // apart.
        assertNotEquals(new ImageTransforms.RoundedCornersTransform(4, 0).key(), new ImageTransforms.RoundedCornersTransform(4, 2).key());
    }

    @Test
    public void imageTransforms_centerCropKeepsRowsFrom14To87Percent() {
        Bitmap source = Bitmap.createBitmap(10, 360, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.RED);
        for (int x = 0; x < 10; x++) {
            // Row 50 should be the first kept row, since 14 % of 360 is 50.4. The kept 73 %, 262.8
            // rows, comes out as 262.
            source.setPixel(x, 50, Color.BLUE);
        }
        Bitmap result = new ImageTransforms.CenterCropTransform().transform(source);
        assertEquals(262, result.getHeight());
        assertEquals(10, result.getWidth());
        assertEquals(Color.BLUE, result.getPixel(0, 0));
        // Row 1 of the result is source row 51, red again, which pins the crop's start to exactly
        // row 50.
        assertEquals(Color.RED, result.getPixel(0, 1));
    }

    @Test
    public void imageTransforms_dpToPxUsesHorizontalDpi() {
        Context context = RuntimeEnvironment.getApplication();
        context.getResources().getDisplayMetrics().xdpi = 320f;
        // Converts with xdpi, not densityDpi: 8 dp * 320 / 160 = 16 px.
        assertEquals(16, ImageTransforms.dpToPx(context, 8));
    }

    @Test
    public void parcelVersionedParcel_readsFramedFieldsByKey() {
        Parcel parcel = Parcel.obtain();
        ParcelVersionedParcel writer = new ParcelVersionedParcel(parcel);
        // Each startField ends the frame before it and opens a new one under the given key, and
        // closeFrame ends the last one. Every frame starts with its size and key ints.
        writer.startField(1);
        writer.writeInt(7);
        writer.startField(2);
        writer.writeString("second");
        writer.startField(3);
        // A null array is written too and must read back as null under key 3.
        writer.writeByteArray(null);
        writer.startField(4);
        writer.writeByteArray(new byte[] {5, 6});
        writer.closeFrame();

        parcel.setDataPosition(0);
        // The first frame: size 12 (8-byte header and one int), key 1, then the data.
        assertEquals(12, parcel.readInt());
        assertEquals(1, parcel.readInt());

        parcel.setDataPosition(0);
        ParcelVersionedParcel reader = new ParcelVersionedParcel(parcel);
        assertTrue(reader.seekToField(2));
        assertEquals("second", reader.readString());
        assertTrue(reader.seekToField(3));
        assertNull(reader.readByteArray());
        // Key 1 lies behind the scan position now.
        assertFalse(reader.seekToField(1));

        parcel.setDataPosition(0);
        ParcelVersionedParcel again = new ParcelVersionedParcel(parcel);
        assertTrue(again.seekToField(4));
        assertEquals(6, again.readByteArray()[1]);
        // A key that was never written returns false.
        assertFalse(again.seekToField(9));
        parcel.recycle();
    }

    @Test
    public void cacheProvider_sharesOneCacheInTheAppCacheFolder() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Another test's application may have made the shared cache already; start from none.
        Field cache = CacheProvider.class.getDeclaredField("cache");
        cache.setAccessible(true);
        // Clearing the static field by reflection makes the next getCache build the cache anew.
        cache.set(null, null);
        SimpleCache shared = CacheProvider.getCache(context);
        assertSame(shared, CacheProvider.getCache(context));
        // The cache sets its folder up on a thread of its own; its calls wait for that.
        assertTrue(shared.getKeys().isEmpty());
        // The folder is myTubeCache under the app's cache directory.
        assertTrue(new File(context.getCacheDir(), "myTubeCache").isDirectory());
    }
}
