/*
 * Robolectric tests for the launcher screen's suggestion list, whose requests run as background
 * tasks against the stub server. The type helper sets the query without submitting, drains those
 * tasks and reads each row's text from the laid-out list. One test taps a suggestion and follows
 * the started intent into the results screen. The other replaces the process-wide default TLS
 * socket factory with one that trusts no certificate, and restores the original in a finally block
 * so other tests keep a working client.
 */
package bvr.cinemapichollu.videos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.widget.TextView;

import bvr.cinemapichollu.TestHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchScreenTest {
    private SearchActivity activity;
    private SearchView searchView;
    private RecyclerView list;

    @Before
    public void setUp() {
        TestHost.start();
        activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        searchView = activity.findViewById(R.id.search_view);
        // The fragment's root view, the list, takes the id of its <fragment> tag.
        list = activity.findViewById(R.id.suggestions_fragment);
    }

    @After
    public void tearDown() {
        TestHost.finishBackgroundWork();
    }

    /** Types the text, lets its suggestion request end and returns the suggestions shown. */
    private List<String> type(String text) {
        // With submit set to false only onQueryTextChange fires, which hands the text to the
        // fragment and starts no results screen.
        searchView.setQuery(text, false);
        // Draining the background tasks, then idling the main looper, means the suggestion answer
        // has been bound before the rows are read.
        TestHost.finishBackgroundWork();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            shown.add(((TextView) TestHost.row(list, i)).getText().toString());
        }
        return shown;
    }

    @Test
    public void typingShowsSuggestionsAndTappingOneSearchesForIt() {
        // The catalog titles containing "guitar", in catalog order.
        assertEquals(Arrays.asList("Guitar basics for complete beginners", "Easy guitar chords in ten minutes",
                "Guitar solo practice routine"), type("guitar"));

        // Tapping the second row puts its text into the search view and submits it. The results
        // screen built from the next intent therefore shows that text as its query.
        TestHost.row(list, 1).performClick();
        assertEquals("Easy guitar chords in ten minutes", searchView.getQuery().toString());
        SearchResultsActivity results = Robolectric.buildActivity(SearchResultsActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("Easy guitar chords in ten minutes", ((TextView) results.findViewById(R.id.query_view)).getText().toString());
    }

    @Test
    public void failedAnswerKeepsTheOldSuggestions() throws Exception {
        List<String> shown = type("guitar");
        assertFalse(shown.isEmpty());
        // A client that trusts no certificate: the next request fails in its TLS handshake.
        SSLSocketFactory trusting = HttpsURLConnection.getDefaultSSLSocketFactory();
        SSLContext trustsNothing = SSLContext.getInstance("TLS");
        trustsNothing.init(null, new TrustManager[0], null);
        HttpsURLConnection.setDefaultSSLSocketFactory(trustsNothing.getSocketFactory());
        try {
            // The failed request leaves the earlier guitar suggestions in place instead of
            // clearing the list.
            assertEquals(shown, type("pasta"));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(trusting);
        }
    }
}
