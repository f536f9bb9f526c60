// Starts the app in its host: the stand-in server, the app's signing certificate and the launcher
// screen under Robolectric, and prints what the screen shows. With -Dquery=TEXT it types TEXT,
// prints the suggestions, submits, and prints the rows of the results screen.
//   mvn test -Dtest=AppHost -Dquery=guitar
package stubserver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bvr.cinemapichollu.R;
import bvr.cinemapichollu.videos.SearchActivity;
import bvr.cinemapichollu.videos.SearchResultsActivity;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Opens the launcher screen and prints its visible texts. When a query property is set, it also
 * drives the suggestion list and the results screen and prints their row titles, polling the main
 * looper in real time between checks.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void start() throws Exception {
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {signingCertificate()};

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SearchActivity.class);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, launcher).setup().get();
        System.out.println("== SearchActivity ==");
        printTexts(search.getWindow().getDecorView());

        String query = System.getProperty("query");
        if (query == null || query.isEmpty()) {
            return;
        }
        SearchView searchView = search.findViewById(R.id.search_view);
        // The <fragment> tag gives the fragment's root view (its RecyclerView) the tag's id.
        RecyclerView suggestions = (RecyclerView) search.getSupportFragmentManager().findFragmentById(R.id.suggestions_fragment).getView();
        searchView.setQuery(query, false);
        System.out.println("== Suggestions for \"" + query + "\" ==");
        if (waitUntil(() -> suggestions.getChildCount() > 0)) {
            printRows(suggestions, R.id.suggestion_title);
        } else {
            System.out.println("  (none within 20 s)");
        }

        searchView.setQuery(query, true);
        // Robolectric records a started activity rather than launching it, so the results screen
        // is built here from the recorded intent.
        Intent next = shadowOf(search).getNextStartedActivity();
        SearchResultsActivity results = Robolectric.buildActivity(SearchResultsActivity.class, next).setup().get();
        RecyclerView list = results.findViewById(R.id.list_view);
        View progress = results.findViewById(R.id.progress_bar);
        System.out.println("== SearchResultsActivity for \"" + query + "\" ==");
        // Done once the progress bar is gone and either the list is empty or at least one row has
        // been laid out.
        if (!waitUntil(() -> progress.getVisibility() == View.GONE
                && (list.getAdapter().getItemCount() == 0 || list.getChildCount() > 0))) {
            throw new AssertionError("the search did not answer within 20 s");
        }
        printRows(list, R.id.item_title);
    }

    /** The certificate of stubs/keystore.p12 stands in for the app's signing certificate. */
    private static Signature signingCertificate() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/keystore.p12")) {
            store.load(in, "stubpass".toCharArray());
        }
        return new Signature(store.getCertificate("stub").getEncoded());
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    private static boolean waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            if (textView.getText().length() > 0) {
                System.out.println("  " + textView.getText());
            } else if (textView.getHint() != null) {
                System.out.println("  [" + textView.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** Prints the given text of every row of the list, scrolling to each; ad rows have none. */
    private static void printRows(RecyclerView list, int textId) {
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            list.scrollToPosition(position);
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
            // A row that is still null after scrolling, or that lacks the text view, prints as an
            // ad.
            TextView text = row == null ? null : row.itemView.findViewById(textId);
            System.out.println("  " + (text != null ? text.getText() : "(ad)"));
        }
    }
}
