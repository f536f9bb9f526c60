/*
 * Robolectric test of the fullscreen player screen in a landscape-sized configuration, launched at
 * position 0 with the sample video URL. One test walks the screen's whole life: the tutorial
 * overlay until its button is tapped, a seeking swipe and the analytics event it sends, and a
 * brightness swipe. It then checks the saved state and the result handed back on back press, and
 * ends with a second launch that no longer shows the tutorial.
 */
package bvr.player.mytube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import bvr.cinemapichollu.TestHost;
import unnamed.R;

/**
 * A 960 by 600 dp screen at xxhdpi gives the player view real pixel sizes for the swipe
 * arithmetic.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h600dp-xxhdpi")
public class FullscreenPlayerTest {

    @Before
    public void setUp() {
        TestHost.start();
    }

    private static FullscreenPlayerActivity launch() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FullscreenPlayerActivity.class)
                .putExtra("video_current_time", 0L)
                .putExtra("extra_video_uri", MyTubePlayer.sampleVideoUrl);
        return Robolectric.buildActivity(FullscreenPlayerActivity.class, intent).setup().get();
    }

    @Test
    public void tutorialUntilGotIt_swipeEventReachesReceiver_backReturnsLivePosition() {
        FullscreenPlayerActivity activity = launch();
        View tutorial = activity.findViewById(R.id.tutorial);
        assertEquals(View.VISIBLE, tutorial.getVisibility());
        activity.findViewById(R.id.btn_got_it).performClick();
        assertEquals(View.GONE, tutorial.getVisibility());

        PlayerView view = activity.findViewById(R.id.player_view);
        Player player = InlinePlayerTest.ready(view);
        player.seekTo(300);
        // A swipe across the full view width moves 3000 ms, the same mapping as on the inline
        // player. So 120 px move 3000 * 120 / width ms, truncated to whole milliseconds.
        long expected = 300 + (long) (3000 * 120f / view.getWidth());
        InlinePlayerTest.swipe(view, view.getWidth() / 4f, view.getHeight() / 4f, view.getWidth() / 4f + 120, view.getHeight() / 4f);
        assertEquals(expected, player.getCurrentPosition());
        // The seek is reported by broadcast to EventsReceiver, which logs it through Firebase
        // Analytics. The wait polls that tag's log lines for an event name starting with seekTo.
        TestHost.waitUntil("EventsReceiver to log seekTo", () -> ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .anyMatch(log -> log.msg.startsWith("seekTo ")));

        InlinePlayerTest.swipeUpOnTheLeftBrightensFromTheSystemLevel(activity, view);

        // The live position (the swiped-to one plus any play since), not the 0 the screen started at,
        // also in state saved while the player plays (before API 28).
        long live = player.getCurrentPosition();
        Bundle state = new Bundle();
        activity.onSaveInstanceState(state);
        // Saved state and the result below both compare against the position read just before, not
        // against the start value of 0.
        assertEquals(live, state.getLong("video_current_time"));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // -1 as the default makes a missing extra fail the check instead of matching 0.
        assertEquals(live, shadowOf(activity).getResultIntent().getLongExtra("video_current_time", -1));

        // A fresh launch hides the tutorial, so the dismissal is remembered beyond the first
        // activity instance.
        assertEquals(View.GONE, launch().findViewById(R.id.tutorial).getVisibility());
    }
}
