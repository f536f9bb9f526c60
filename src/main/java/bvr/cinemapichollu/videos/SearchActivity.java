/*
 * Launcher screen that connects its search box to two destinations. Each change of the typed text
 * goes to the suggestions fragment declared in activity_search, and a submitted query starts the
 * results screen through SearchResultsActivity.launch. Both listener methods return true, so the
 * SearchView does no handling of its own.
 */
package bvr.cinemapichollu.videos;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;

import unnamed.SearchSuggestionsFragment;

/**
 * The launcher screen: typing asks the suggestions fragment for suggestions, submitting opens the
 * results.
 */
public class SearchActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        // The lookup comes after setContentView, which inflates the fragment from the layout; the
        // listener below captures this reference.
        final SearchSuggestionsFragment suggestions = (SearchSuggestionsFragment) getSupportFragmentManager().findFragmentById(R.id.suggestions_fragment);

        SearchView searchView = findViewById(R.id.search_view);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override public boolean onQueryTextSubmit(String query) {
                SearchResultsActivity.launch(SearchActivity.this, query);
                return true;
            }

            @Override public boolean onQueryTextChange(String text) {
                suggestions.loadSuggestions(text);
                return true;
            }
        });
    }
}
