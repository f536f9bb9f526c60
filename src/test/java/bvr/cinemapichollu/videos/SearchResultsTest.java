/*
 * Robolectric tests that drive a search from the launcher screen into the results screen, against
 * the stub server that TestHost.start brings up. Each test submits a query in the search view and
 * builds the results activity from the intent the search screen started. It then waits for rows or
 * drains background tasks before checking rows, ad banners, the progress bar, the API key in use
 * and navigation. The test that makes every key fail edits the server's accepted-key set in place
 * and restores it in a finally block, so later tests see the full set again.
 */
package bvr.cinemapichollu.videos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.TextView;

import bvr.cinemapichollu.TestHost;

import com.google.android.gms.ads.AdView;

import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SearchResultsTest {

    @Before
    public void setUp() {
        TestHost.start();
    }

    @After
    public void tearDown() {
        TestHost.finishBackgroundWork();
    }

    /** Submits the query on the search screen and opens the results screen that it starts. */
    private static SearchResultsActivity search(String query) {
        SearchActivity searchScreen = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ((SearchView) searchScreen.findViewById(R.id.search_view)).setQuery(query, true);
        // setQuery with submit set to true fires onQueryTextSubmit, and the shadow records the
        // intent that launch sent. Building the results activity from that same intent gives it
        // exactly the extras the real launch produced.
        return Robolectric.buildActivity(SearchResultsActivity.class, shadowOf(searchScreen).getNextStartedActivity()).setup().get();
    }

    @Test
    public void resultsShowQueryAndRowsWithBannerAfterFiveAndTapOpensVideo() {
        SearchResultsActivity activity = search("it");
        assertEquals("it", ((TextView) activity.findViewById(R.id.query_view)).getText().toString());
        RecyclerView list = activity.findViewById(R.id.list_view);
        // The search answer arrives from background work, so the main looper is run until the
        // adapter holds anything at all.
        TestHost.waitUntil("results", () -> list.getAdapter().getItemCount() > 0);

        // The catalog videos whose title or description contains "it": all but campCook008.
        String[] titles = {"Guitar basics for complete beginners", "Easy guitar chords in ten minutes",
                "Guitar solo practice routine", "Fresh pasta at home without a machine", "Sourdough bread baking guide",
                "Hiking the Alps in autumn", "Rainy city walk ambience"};
        // Seven results plus one banner: the banner takes position 5, so the loop keeps its own
        // result index that skips that position.
        assertEquals(titles.length + 1, list.getAdapter().getItemCount());
        for (int position = 0, result = 0; position < titles.length + 1; position++) {
            View row = TestHost.row(list, position);
            if (position == 5) {
                assertTrue(row instanceof AdView);
            } else {
                assertEquals(titles[result++], ((TextView) row.findViewById(R.id.item_title)).getText().toString());
            }
        }
        // Once rows are shown, the progress bar is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
        // The stand-in refuses the first stored key, so the rows came with the next one.
        assertEquals(activity.getResources().getStringArray(R.array.google_api_keys)[1], MyTubeApplication.apiKey);

        // Results 1 to 5 fill positions 0 to 4, the banner takes 5, and results 6 and 7 move to 6
        // and 7. Tapping position 7 therefore opens the seventh title's video, rainWalk007.
        TestHost.row(list, 7).performClick();
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("rainWalk007", video.getStringExtra("videoId"));
    }

    @Test
    public void fourteenResultsHaveBannersAtFiveTenAndFifteenAndEndOnTheLastResult() {
        RecyclerView list = search("e").findViewById(R.id.list_view);
        TestHost.waitUntil("results", () -> list.getAdapter().getItemCount() > 0);
        // Every catalog video contains "e": 14 results and three banners.
        assertEquals(17, list.getAdapter().getItemCount());
        // Banners take every nonzero multiple of five. Results 1 to 5 sit at 0 to 4, results 6 to
        // 9 at 6 to 9, and results 10 to 13 at 11 to 14. The fourteenth result then lands at 16,
        // after the banner at 15, so the list ends on a result rather than a banner.
        assertTrue(TestHost.row(list, 15) instanceof AdView);
        assertEquals("Fly fishing on a quiet river", ((TextView) TestHost.row(list, 16).findViewById(R.id.item_title)).getText().toString());
    }

    @Test
    public void backButtonAndUpLeaveTheResults() {
        SearchResultsActivity back = search("pasta");
        back.findViewById(R.id.back_button).performClick();
        // The back button finishes the results screen rather than starting another screen.
        assertTrue(back.isFinishing());

        SearchResultsActivity up = search("pasta");
        // clickMenuItem returns true only when the activity handled the home item.
        assertTrue(shadowOf(up).clickMenuItem(android.R.id.home));
        assertTrue(up.isFinishing());
    }

    @Test
    public void searchEndsWithEmptyListAndAMessageWhenEveryKeyIsRefused() {
        // The returned set is edited directly, so clearing it makes the server refuse every key.
        // The copy lets the finally block put the keys back even if an assertion fails.
        Set<String> accepted = StubServer.acceptedKeys();
        Set<String> saved = new HashSet<>(accepted);
        accepted.clear();
        try {
            SearchResultsActivity activity = search("pasta");
            // This returns once the request tasks have posted their results. By then every key has
            // been refused, and refreshApiKey has moved apiKey past the last key to null.
            TestHost.finishBackgroundWork();
            assertNull(MyTubeApplication.apiKey);
            assertEquals(0, ((RecyclerView) activity.findViewById(R.id.list_view)).getAdapter().getItemCount());
            assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
            assertEquals(activity.getString(R.string.search_failed), ShadowToast.getTextOfLatestToast());
        } finally {
            accepted.addAll(saved);
        }
    }
}
