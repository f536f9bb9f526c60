/*
 * Shows search suggestions in a RecyclerView and turns a tap on one into a search. loadSuggestions
 * starts a background task that requests suggestions for the query from Google's suggestion
 * service, strips the JSONP wrapper and parses the array. Back on the main thread, the listener
 * refills the shared suggestions list and refreshes the adapter. The adapter binds rows from that
 * same list. A tapped row fills the activity's SearchView, logs the search to two analytics
 * trackers and opens the results activity.
 */
package unnamed;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bvr.cinemapichollu.videos.R;
import bvr.cinemapichollu.videos.SearchResultsActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class SearchSuggestionsFragment extends Fragment {
    private RecyclerView recyclerView;
    private SuggestionAdapter adapter;
    /**
     * The listener refills this list and the adapter reads it, and both run on the main thread.
     */
    private List<String> suggestions = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.search_suggestions_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new SuggestionAdapter();
        // loadSuggestions depends on this having run, because its listener calls
        // notifyDataSetChanged on this adapter.
        recyclerView.setAdapter(adapter);
    }

    /**
     * Receives the parsed response on the main thread, and only ever a non-null array.
     */
    interface SuggestionListener {
        void onSuggestionsReceived(JSONArray suggestions);
    }

    /**
     * Performs the HTTP request in doInBackground, off the main thread, and passes a successful
     * result to the listener in onPostExecute, which AsyncTask runs on the main thread.
     */
    static class SuggestionFetchTask extends AsyncTask<Void, Void, JSONArray> {
        private final String query;
        private final SuggestionListener listener;

        public SuggestionFetchTask(String query, SuggestionListener listener) {
            this.query = query;
            this.listener = listener;
        }

        @Override
        protected JSONArray doInBackground(Void... voids) {
            try {
                // The query is URL-encoded as UTF-8; String.valueOf turns a null query into the
                // text null instead of throwing.
                URL url = new URL("https://suggestqueries.google.com/complete/search?hl=en&ds=yt&client=youtube&q=" + URLEncoder.encode(String.valueOf(query), "UTF-8"));
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("User-Agent", "Android-1.0");

                // Only the first line of the body is read and parsed; the finally block
                // disconnects whether parsing succeeds or throws.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                    String response = reader.readLine();
                    if (response != null) {
                        // The response is wrapped in a JSONP callback; keep only the array inside the parentheses
                        int start = response.indexOf("(") + 1;
                        // With no opening parenthesis indexOf returns -1, so start becomes 0 and
                        // the line is kept from its beginning.
                        int end = response.lastIndexOf(")");
                        response = response.substring(start, end);
                        return new JSONArray(response);
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (StringIndexOutOfBoundsException e) {
                // A line without the closing parenthesis, such as an error page, is a failed request.
                e.printStackTrace();
            }
            // Reached after any caught failure or an empty body; the failure is reported to the
            // app's tracker, and returning null makes onPostExecute skip the listener, so the
            // current suggestions stay shown.
            Analytics.getInstance().track(new EventBuilder().setSource("Search Activity").setMessage("Search Query Request Failed"));
            return null;
        }

        @Override
        protected void onPostExecute(JSONArray result) {
            super.onPostExecute(result);
            if (result != null) {
                listener.onSuggestionsReceived(result);
            }
        }
    }

    public void loadSuggestions(String query) {
        new SuggestionFetchTask(query, new SuggestionListener() {
            @Override
            public void onSuggestionsReceived(JSONArray response) {
                // The code expects at least three elements, with element 1 holding one array per
                // suggestion whose first item is the text; for example ["cat",[["cat
                // videos",0],["cats",0]],{}] yields "cat videos" and "cats".
                if (response != null && response.length() > 2) {

                    try {
                        JSONArray suggestionsArray = response.getJSONArray(1);
                        // The list is cleared only after element 1 has been read, so a response
                        // lacking it leaves the old suggestions in place.
                        suggestions.clear();
                        for (int i = 0; i < suggestionsArray.length(); i++) {
                            JSONArray entry = suggestionsArray.getJSONArray(i);
                            suggestions.add(entry.getString(0));
                        }
                        adapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).execute();
    }

    /**
     * A raw RecyclerView.Adapter; its two framework overrides at the end cast to the typed helpers
     * above and delegate to them.
     */
    class SuggestionAdapter extends RecyclerView.Adapter {
        public SuggestionViewHolder createSuggestionViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            return new SuggestionViewHolder(inflater.inflate(R.layout.search_suggestion_item, parent, false));
        }

        public void bindSuggestionViewHolder(SuggestionViewHolder holder, int position) {
            holder.titleView.setText(suggestions.get(position));
            // The listener captures the bound position and reads the list again when clicked.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Activity act = getActivity();
                    if (act != null) {
                        SearchView searchView = act.findViewById(R.id.search_view);
                        if (searchView != null) {

                            // Passing false fills the search box without submitting it; the search
                            // is started directly further down.
                            searchView.setQuery(suggestions.get(position), false);
                        }
                    }
                    // The tap is recorded twice: once with the app's own tracker and once as a
                    // Firebase search event that carries the term under search_term.
                    Analytics.getInstance().track(new SearchEventBuilder().setQuery(suggestions.get(position)));
                    Bundle params = new Bundle();
                    params.putString("search_term", suggestions.get(position));
                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(holder.itemView.getContext());
                    mFirebaseAnalytics.logEvent("search", params);
                    // Opens the results for the tapped text, using the row's context.
                    SearchResultsActivity.launch(holder.itemView.getContext(), suggestions.get(position));
                }
            });
        }

        @Override
        public int getItemCount() {
            return suggestions.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder creates only SuggestionViewHolder rows.
            bindSuggestionViewHolder((SuggestionViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createSuggestionViewHolder(parent, viewType);
        }
    }

    /**
     * Caches the row's title TextView so that binding does not have to look it up again.
     */
    class SuggestionViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;

        public SuggestionViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.suggestion_title);
        }
    }
}
