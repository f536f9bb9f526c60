/*
 * Robolectric tests that the position handed back by the fullscreen screen lands in the inline
 * player, once on the video screen and once on the sample player screen. returnFrom taps the
 * fullscreen button, takes the intent started for a result, moves the caller through pause, stop
 * and restart, delivers RESULT_OK with the position, and then resumes the caller.
 */
package bvr.player.mytube;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import bvr.cinemapichollu.TestHost;
import bvr.cinemapichollu.videos.VideoActivity;
import unnamed.R;

/**
 * The fullscreen result in the platform's order: the covered caller is stopped, then restarted
 * (onRestart, onStart) before onActivityResult, then resumed.
 */
@RunWith(RobolectricTestRunner.class)
public class FullscreenResultTest {

    @Before
    public void setUp() {
        TestHost.start();
    }

    private static void returnFrom(ActivityController<? extends Activity> controller, long position) {
        Activity activity = controller.get();
        activity.findViewById(R.id.exo_fullscreen).performClick();
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The result arrives after restart but before resume. The check therefore covers that the
        // position set from onActivityResult survives the later onResume, instead of being
        // replaced by the position the screen held when it went fullscreen.
        controller.pause().stop().restart();
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("video_current_time", position));
        controller.resume();
    }

    @Test
    public void inlinePlayerResumesAtTheFullscreenPosition() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class).putExtra("videoId", "gtrBasics01");
        ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class, start).setup();
        PlayerView view = controller.get().findViewById(R.id.exo_player_view);
        // Waiting for a ready player makes sure there is one to take the returned position.
        InlinePlayerTest.ready(view);
        returnFrom(controller, 2200);
        assertEquals(2200, view.getPlayer().getCurrentPosition());
    }

    @Test
    public void samplePlayerResumesAtTheFullscreenPosition() {
        ActivityController<MyTubePlayer> controller = Robolectric.buildActivity(MyTubePlayer.class).setup();
        PlayerView view = controller.get().findViewById(R.id.exo_player_view);
        InlinePlayerTest.ready(view);
        // The sample screen uses the same fragment and view ids, so the same round trip has to
        // bring it to 2200 ms.
        returnFrom(controller, 2200);
        assertEquals(2200, view.getPlayer().getCurrentPosition());
    }
}
