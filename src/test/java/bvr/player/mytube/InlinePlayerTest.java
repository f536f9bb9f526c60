/*
 * Robolectric tests of the player fragment inside the video screen, plus helpers shared by the
 * other player tests: waiting for a ready player, replaying a finger swipe through the window,
 * checking a brightness swipe and checking the intent that opens fullscreen. One test plays the
 * catalog stream, drives seek, volume and brightness swipes, then goes fullscreen. The other
 * checks saved state and that a new URI replaces and releases the player. The landscape-sized
 * qualifiers give the view the width and height that the expected results are computed from.
 */
package bvr.player.mytube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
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

import bvr.cinemapichollu.TestHost;
import bvr.cinemapichollu.videos.VideoActivity;
import unnamed.R;

/** The inline player inside the video screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h600dp-xxhdpi")
public class InlinePlayerTest {

    @Before
    public void setUp() {
        TestHost.start();
    }

    /**
     * Polls until the view holds a player in STATE_READY, so durations and positions read
     * afterwards come from loaded media.
     */
    static Player ready(PlayerView view) {
        TestHost.waitUntil("the player to be ready", () -> view.getPlayer() != null && view.getPlayer().getPlaybackState() == Player.STATE_READY);
        return view.getPlayer();
    }

    /** A finger on the screen over the view: down at the first point (view coordinates), moves to the others, up at the last. */
    public static void swipe(View view, float... xy) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long down = SystemClock.uptimeMillis();
        // xy needs at least one x,y pair. The loop sends one DOWN, a MOVE for each further point
        // and a final UP, which reuses the last point because p is clamped to xy.length - 2. With
        // four numbers it sends DOWN at the first pair, MOVE at the second and UP at the second
        // again.
        for (int i = 0; i <= xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            int p = Math.min(i, xy.length - 2);
            // Events go to the root view in window coordinates, so they take the normal dispatch
            // path down to the player view.
            view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down, action, at[0] + xy[p], at[1] + xy[p + 1], 0));
        }
    }

    /** Up by 210 px on the left half, with no brightness override: from the system's 102 of 255 (40 %). */
    static void swipeUpOnTheLeftBrightensFromTheSystemLevel(Activity activity, View view) {
        // Setting the system level gives a known start, since the window has no brightness
        // override yet.
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 102);
        float x = view.getWidth() / 4f;
        float y = view.getHeight() * 3 / 4f;
        swipe(view, x, y, x, y - 110, x, y - 210);
        // The expected level is on a 0 to 1 scale. Only the 100 px past the 110 px start count,
        // and half the view height spans 100 %, so the level is 40 % plus 100 * 100 / (height / 2)
        // percent.
        assertEquals((40 + 100 * 100f / (view.getHeight() / 2)) / 100, activity.getWindow().getAttributes().screenBrightness, 0.001f);
    }

    /**
     * -1 as the default makes a missing position extra fail the check.
     */
    static void startedFullscreen(Activity activity, long position, String uri) {
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FullscreenPlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(position, intent.getLongExtra("video_current_time", -1));
        assertEquals(uri, intent.getStringExtra("extra_video_uri"));
    }

    @Test
    public void streamPlays_swipesSeekAndSetVolumeAndBrightness_fullscreenGetsPositionAndUri() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class).putExtra("videoId", "gtrBasics01");
        VideoActivity activity = Robolectric.buildActivity(VideoActivity.class, start).setup().get();
        PlayerView view = activity.findViewById(R.id.exo_player_view);
        Player player = ready(view);
        assertEquals(3000, player.getDuration());
        int width = view.getWidth();
        int height = view.getHeight();

        // Right by 120 px from 300 ms: a full-width swipe covers the 3000 ms clip.
        player.seekTo(300);
        long expected = 300 + (long) (3000 * 120f / width);
        swipe(view, width / 4f, height / 4f, width / 4f + 120, height / 4f);
        assertEquals(expected, player.getCurrentPosition());
        // A seeking swipe leaves playWhenReady on, so playback continues after it.
        assertTrue(player.getPlayWhenReady());

        // Up on the right half: 110 px starts the swipe, the next 100 px add max * 100 / (height / 2).
        AudioManager audio = activity.getSystemService(AudioManager.class);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The expected volume is the current level plus max * 100 / (height / 2) steps, truncated
        // to an int and capped at max.
        int volume = Math.min(max, (int) (audio.getStreamVolume(AudioManager.STREAM_MUSIC) + max * 100f / (height / 2)));
        float x = width * 3 / 4f;
        float y = height * 3 / 4f;
        // The same distances as the brightness swipe, but on the right half, which controls
        // volume.
        swipe(view, x, y, x, y - 110, x, y - 210);
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        swipeUpOnTheLeftBrightensFromTheSystemLevel(activity, view);

        activity.findViewById(R.id.exo_fullscreen).performClick();
        // The fullscreen intent carries the position the seek reached and the URI the inline
        // player is playing.
        startedFullscreen(activity, expected, player.getCurrentMediaItem().localConfiguration.uri.toString());
        // Going fullscreen pauses the inline player.
        assertFalse(player.getPlayWhenReady());
    }

    @Test
    public void savedStateHoldsTheLivePosition_newUriReleasesTheOldPlayer() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class).putExtra("videoId", "gtrBasics01");
        VideoActivity activity = Robolectric.buildActivity(VideoActivity.class, start).setup().get();
        PlayerView view = activity.findViewById(R.id.exo_player_view);
        Player first = ready(view);
        // The fragment is found through the container id it occupies in the video screen's layout.
        MyTubePlayerFragment fragment = (MyTubePlayerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.youtube_fragment);

        // Before API 28 the state is saved while the player still plays.
        first.seekTo(1200);
        Bundle state = new Bundle();
        fragment.onSaveInstanceState(state);
        // The saved position is the one after the seek, not the one the screen opened with.
        assertEquals(1200, state.getLong("video_current_time"));

        // Even the same URI builds a new player, and the old one is released back to STATE_IDLE.
        fragment.setVideoUri(first.getCurrentMediaItem().localConfiguration.uri.toString());
        assertNotSame(first, view.getPlayer());
        assertEquals(Player.STATE_IDLE, first.getPlaybackState());
    }
}
