/*
 * Plays the sample clip in a MyTubePlayer activity under Robolectric and checks how playback is
 * handed on. The fullscreen button and a turn to landscape must both start fullscreen with the
 * current position and the sample URL. A horizontal swipe seeks by its share of the view width,
 * while a vertical one leaves the position alone. Each test builds its own activity and uses
 * InlinePlayerTest's ready, swipe and startedFullscreen helpers.
 */
package bvr.player.mytube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.res.Configuration;
import android.os.Bundle;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import bvr.cinemapichollu.TestHost;
import unnamed.R;

@RunWith(RobolectricTestRunner.class)
public class SamplePlayerTest {

    @Before
    public void setUp() {
        TestHost.start();
    }

    @Test
    public void samplePlays_fullscreenButtonAndLandscapeOpenFullscreenWithBothExtras() {
        ActivityController<MyTubePlayer> controller = Robolectric.buildActivity(MyTubePlayer.class).setup();
        MyTubePlayer activity = controller.get();
        Player player = InlinePlayerTest.ready(activity.findViewById(R.id.exo_player_view));
        // The clip lasts 3000 ms, and the swipe arithmetic in the other test scales by this
        // figure.
        assertEquals(3000, player.getDuration());

        player.seekTo(1500);
        activity.findViewById(R.id.exo_fullscreen).performClick();
        InlinePlayerTest.startedFullscreen(activity, 1500, MyTubePlayer.sampleVideoUrl);
        // Opening fullscreen must leave the inline player paused rather than set to play alongside
        // it.
        assertFalse(player.getPlayWhenReady());

        // Turning the device: the manifest's configChanges keep this activity, which opens fullscreen.
        player.seekTo(2000);
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        config.screenWidthDp = config.screenHeightDp;
        // Reads the width from the live configuration because config.screenWidthDp was overwritten
        // on the line above, so a 360 by 640 dp portrait screen becomes 640 by 360.
        config.screenHeightDp = activity.getResources().getConfiguration().screenWidthDp;
        controller.configurationChange(config);
        assertEquals(activity, controller.get());
        // The second start must carry 2000, the position at the turn, not the 1500 of the first.
        InlinePlayerTest.startedFullscreen(activity, 2000, MyTubePlayer.sampleVideoUrl);
    }

    @Test
    public void swipeSeeksOnce_savedStateHoldsTheLivePosition() {
        ActivityController<MyTubePlayer> controller = Robolectric.buildActivity(MyTubePlayer.class).setup();
        PlayerView view = controller.get().findViewById(R.id.exo_player_view);
        Player player = InlinePlayerTest.ready(view);
        float x = view.getWidth() / 4f;
        float y = view.getHeight() / 2f;

        // A full-width swipe covers the 3000 ms clip.
        player.seekTo(300);
        InlinePlayerTest.swipe(view, x, y, x + 120, y);
        // The cast truncates. On a 480 px wide view, 120 px is a quarter, so 3000 * 120 / 480 =
        // 750 and the position becomes 1050.
        assertEquals(300 + (long) (3000 * 120f / view.getWidth()), player.getCurrentPosition());
        // A later vertical swipe, which this player ignores, leaves the position alone.
        player.seekTo(100);
        InlinePlayerTest.swipe(view, x, y, x, y - 110);
        assertEquals(100, player.getCurrentPosition());

        // Before API 28 the state is saved while the player still plays.
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        // The saved key holds the 100 ms of the last seek, which shows that the vertical swipe
        // moved nothing before the save.
        assertEquals(100, state.getLong("video_current_time"));
    }
}
