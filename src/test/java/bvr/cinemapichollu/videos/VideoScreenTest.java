/*
 * Robolectric tests of the video screen against the stub server, whose catalog supplies the
 * expected titles, channels, counts and streams. Screens are opened either through
 * VideoActivity.start from a plain caller activity, or straight from an intent. Every controller
 * opened through open is recorded so tearDown can end its lifecycle. Checks wait on visible state,
 * such as the bound title, the player or the related list's adapter, because info, streams and
 * related rows arrive from background work. The cases cover bound info and stream choice, related
 * rows with ads, shared and viewed links, an unknown id and a video without a usable stream.
 */
package bvr.cinemapichollu.videos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import bvr.cinemapichollu.R;
import bvr.cinemapichollu.TestHost;
import bvr.player.mytube.InlinePlayerTest;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ocpsoft.prettytime.PrettyTime;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The video screen against the stand-in server; expected values come from stubs/data/catalog.json. */
@RunWith(RobolectricTestRunner.class)
public class VideoScreenTest {

    /**
     * Resolves intents against the app's manifest filters in the link test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<VideoActivity>> opened = new ArrayList<>();

    @Before
    public void setUp() {
        TestHost.start();
    }

    @After
    public void tearDown() {
        // Each screen goes through pause, stop and destroy in that order, so its playback
        // lifecycle ends before the next test. The caller activities that start uses are not in
        // this list.
        for (ActivityController<VideoActivity> controller : opened) {
            controller.pause().stop().destroy();
        }
    }

    private VideoActivity open(Intent intent) {
        ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** Opens the screen as the results screen does: start() from an Activity, then the intent it sent. */
    private VideoActivity start(String videoId) {
        // start needs an Activity to send its intent through. The test reads that intent back from
        // the caller's shadow rather than building it, so the extras match what start really puts
        // in.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        VideoActivity.start(caller, videoId);
        return open(shadowOf(caller).getNextStartedActivity());
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static Player player(Activity activity) {
        return ((PlayerView) activity.findViewById(R.id.exo_player_view)).getPlayer();
    }

    private static void waitForTitle(Activity activity, String title) {
        // Looks up the title anywhere in the window and runs the main looper until background
        // loading has bound the expected text.
        TestHost.waitUntil("title " + title, () -> text(activity.getWindow().getDecorView(), R.id.title).equals(title));
    }

    @Test
    public void startBindsTheVideoInfoAndPlaysTheTallestStreamWithAudio() {
        VideoActivity activity = start("gtrBasics01");
        assertTrue(activity.findViewById(R.id.video_toolbar) instanceof Toolbar);
        assertNotNull(activity.findViewById(R.id.exo_player_view));

        View screen = activity.getWindow().getDecorView();
        waitForTitle(activity, "Guitar basics for complete beginners");
        assertEquals("Open String Lessons", text(screen, R.id.channel));
        // The date shows PrettyTime's relative wording for the publish instant, so the expected
        // text is computed at check time rather than fixed.
        assertEquals(new PrettyTime().format(new Date(1583078400000L)), text(screen, R.id.date));
        // The header shows the raw count without grouping. Before binding this field stays GONE,
        // as the unknown-id test checks.
        assertEquals("1843220", text(screen, R.id.view_count));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_count).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());

        // Streams: 144 and 360 with audio, 720 with audio, 1080 without audio.
        TestHost.waitUntil("the player", () -> player(activity) != null);
        // The chosen URL is the 720 stream's: it is the tallest that has audio, and the taller
        // 1080 stream is passed over because it has none.
        assertEquals(Uri.parse("http://youtube.com/videoplayback?v=gtrBasics01&itag=22"),
                player(activity).getCurrentMediaItem().localConfiguration.uri);
    }

    @Test
    public void relatedRowsSkipPlaylistsShowAnAdAfterThreeAndOpenTheTappedVideo() {
        VideoActivity activity = start("gtrBasics01");
        RecyclerView videos = activity.findViewById(R.id.videos);
        // The adapter is null until the related list is bound, so both conditions are needed to
        // avoid a null dereference while waiting.
        TestHost.waitUntil("related rows", () -> videos.getAdapter() != null && videos.getAdapter().getItemCount() > 0);

        // Five related entries, one a playlist: four videos and one ad row after the third.
        assertEquals(5, videos.getAdapter().getItemCount());
        // null marks the position expected to hold an ad. The playlist entry gives no row at all,
        // and rows show abbreviated counts, unlike the raw count in the header.
        String[][] rows = {
            {"Easy guitar chords in ten minutes", "Open String Lessons", "412K views"},
            {"Guitar solo practice routine", "Fretboard Daily", "98K views"},
            {"Camp cooking on a small stove", "Trail Notes", "12K views"},
            null,
            {"Hiking the Alps in autumn", "Trail Notes", "56K views"},
        };
        for (int i = 0; i < rows.length; i++) {
            View row = TestHost.row(videos, i);
            if (rows[i] == null) {
                assertTrue("row " + i + " is an ad", row instanceof AdView);
                continue;
            }
            assertEquals(rows[i][0], text(row, R.id.title));
            assertEquals(rows[i][1], text(row, R.id.text_author));
            assertEquals(rows[i][2], text(row, R.id.view_count));
        }

        // Position 4 is the fourth video, after the ad at 3, so tapping it opens alpsHike006.
        TestHost.row(videos, 4).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("alpsHike006", next.getStringExtra("videoId"));

        // Eight videos: ads at rows 3, 6 and 9, and the eighth video last, at row 10.
        RecyclerView eight = start("campCook008").findViewById(R.id.videos);
        TestHost.waitUntil("related rows", () -> eight.getAdapter() != null && eight.getAdapter().getItemCount() > 0);
        // Ads take every nonzero multiple of three. Videos then fill 0 to 2, 4 and 5, 7 and 8, and
        // 10, so eight videos and three ads make 11 rows, and the last row is a video.
        assertEquals(11, eight.getAdapter().getItemCount());
        assertEquals("Birdsong in the early morning", text(TestHost.row(eight, 10), R.id.title));
    }

    @Test
    public void sharedTextAndViewLinksOpenTheirVideo() {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "https://youtu.be/gtrChords02");
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://youtube.com/embed/pastaHome04"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // Both intents have to resolve to the video screen through the manifest before they are
        // opened, so this covers the declared filters as well as reading the id.
        for (Intent intent : new Intent[] {share, view}) {
            assertEquals(VideoActivity.class.getName(),
                    app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        }
        // The short link arrives as shared text and the embed link as the data URI. Each title
        // binding shows that the id was read from both forms.
        waitForTitle(open(share), "Easy guitar chords in ten minutes");
        waitForTitle(open(view), "Fresh pasta at home without a machine");
    }

    @Test
    public void unknownVideoIdLeavesTheScreenUnboundWithTheProgressBar() {
        VideoActivity activity = start("noSuchVideo");
        // Draining the lookup for an id missing from the catalog leaves everything unbound. The
        // progress bar stays up, the title is empty, the count is hidden, no related adapter is
        // set and no player exists.
        TestHost.finishBackgroundWork();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress).getVisibility());
        assertEquals("", text(activity.getWindow().getDecorView(), R.id.title));
        assertEquals(View.GONE, activity.findViewById(R.id.view_count).getVisibility());
        assertNull(((RecyclerView) activity.findViewById(R.id.videos)).getAdapter());
        assertNull(player(activity));
    }

    @Test
    public void noQualifyingStreamStartsNoPlayerAndSwipesDoNothing() {
        // Streams: 144 and 240 with audio, 720 and 1080 without audio.
        VideoActivity activity = start("rainWalk007");
        TestHost.finishBackgroundWork();
        View view = activity.findViewById(R.id.exo_player_view);
        // A right swipe and an upward swipe over a view without a player; the test fails if either
        // throws.
        InlinePlayerTest.swipe(view, 10, 10, 130, 10);
        InlinePlayerTest.swipe(view, 10, 150, 10, 30);

        assertEquals("Rainy city walk ambience", text(activity.getWindow().getDecorView(), R.id.title));
        // Info still binds, but none of the streams qualifies, so no player is ever attached.
        assertNull(player(activity));
    }
}
