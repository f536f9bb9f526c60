/*
 * Shows YouTube video search results for a query passed in the launching intent, placing banner
 * ads between results and showing interstitial ads. onCreate sets up the views and starts a
 * SearchTask, whose background call to the YouTube Data API returns a list that the callback
 * appends to the shared searchResults before it refreshes the ResultsAdapter and hides the
 * progress bar. The adapter maps list positions onto that list, giving every fifth slot after the
 * first to an ad. A tap on a result may show the loaded interstitials and then opens VideoActivity
 * with the video id. SearchTask's constructor builds the YouTube client before the background work
 * runs.
 */
package bvr.cinemapichollu.videos;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.SearchListResponse;
import com.google.api.services.youtube.model.SearchResult;
import com.google.api.services.youtube.model.Thumbnail;
import com.google.common.io.BaseEncoding;

import org.ocpsoft.prettytime.PrettyTime;

import unnamed.Analytics;
import unnamed.EventBuilder;
import unnamed.ImageTransforms;

public class SearchResultsActivity extends AppCompatActivity {

    /**
     * Built by initClient the first time a SearchTask is constructed; stays null if building the
     * client threw.
     */
    private YouTube youTube;
    private InterstitialAd adMobInterstitial;
    private com.facebook.ads.InterstitialAd facebookInterstitial;
    /**
     * Shared by the SearchTask callback, which appends to it, and ResultsAdapter, which reads it
     * for row counts and binding. Both run on the main thread, because the callback is invoked
     * from onPostExecute.
     */
    private List<SearchResult> searchResults = new ArrayList<>();

    /**
     * Hashes only the first signing certificate with SHA-1 and hex-encodes it in uppercase, so the
     * 20-byte digest becomes a 40-character string. Returns null when the package is not found,
     * has no signatures, or SHA-1 is unavailable.
     */
    private String getCertificateHash(final String packageName) {
        try {

            PackageInfo info = getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);

            final Signature[] signatures = info.signatures;

            if(signatures.length > 0) {

                Signature signature = signatures[0];

                MessageDigest md = MessageDigest.getInstance("SHA-1");

                md.update(signature.toByteArray());

                return BaseEncoding.base16().encode(md.digest());

            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * The query travels in the "__query__" extra, which onCreate reads back under the same key, so
     * the two strings must match.
     */
    public static void launch(Context context, String query) {
        context.startActivity(new Intent(context, SearchResultsActivity.class).putExtra("__query__", query));
    }

    /**
     * Any failure while building is printed and swallowed, leaving youTube null. The initializer
     * runs once per request, so the package name and certificate hash are recomputed for each call
     * rather than cached.
     */
    private void initClient() {

        try {

            // Every request carries the app's package name and signing certificate hash
            youTube = new YouTube.Builder(new NetHttpTransport(), new GsonFactory(), new HttpRequestInitializer() {
                @Override public void initialize(HttpRequest request) {

                    String packageName = getPackageName();
                    String hash = getCertificateHash(packageName);

                    request.getHeaders().set("X-Android-Package", packageName);
                    request.getHeaders().set("X-Android-Cert", hash);

                }
            }).setApplicationName("Videos").build();

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the parent's back stack when the parent belongs to another task. It simply finishes
     * when no parent is declared (upIntent is null) or when the parent is already below this
     * activity.
     */
    protected void navigateUp() {
        Intent upIntent = NavUtils.getParentActivityIntent(this);
        if (upIntent != null && NavUtils.shouldUpRecreateTask(this, upIntent)) {
            TaskStackBuilder.create(this)
                    .addNextIntentWithParentStack(upIntent)
                    .startActivities();
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super so the fade replaces the default animation of the finishing
        // transition.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fades the entering transition to match the fade used on every way out.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        getWindow().getDecorView().setBackgroundResource(R.color.WINDOW_BG_COLOR_DIM);

        setContentView(R.layout.activity_search_results);
        setSupportActionBar(findViewById(R.id.my_toolbar));
        // Safe to dereference because setSupportActionBar has just installed the toolbar as the
        // action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        RecyclerView recyclerView = findViewById(R.id.list_view);
        final ResultsAdapter adapter = new ResultsAdapter();

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        final ProgressBar progressBar = findViewById(R.id.progress_bar);

        // Null if the activity was started without the extra; the value is shown and searched as
        // is.
        String query = getIntent().getStringExtra("__query__");

        TextView queryView = findViewById(R.id.query_view);
        queryView.setText(query);

        // Tapping the query text behaves like the back key, including the fade.
        queryView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                onBackPressed();
            }
        });

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                onBackPressed();
            }
        });

        // The client is built in the task's constructor on the main thread, and only the request
        // itself runs in the background. Results are appended to the list, which starts empty for
        // each activity instance.
        new SearchTask(query, new ResultsCallback() {
            @Override public void onResults(List<SearchResult> results) {
                searchResults.addAll(results);
                adapter.notifyDataSetChanged();
                progressBar.setVisibility(View.GONE);
            }
        }).execute();

        MobileAds.initialize(this, getString(R.string.admob_app_id));

        adMobInterstitial = new InterstitialAd(this);

        adMobInterstitial.setAdUnitId(getString(R.string.admob_interstitial_search_results_activity));

        // The first interstitial loads right away. The listener below reloads after each close, so
        // a fresh ad can be ready for the next tap on a result.
        adMobInterstitial.loadAd(new AdRequest.Builder().build());

        adMobInterstitial.setAdListener(new AdListener() {
            @Override public void onAdClosed() {
                adMobInterstitial.loadAd(new AdRequest.Builder().build());
            }
        });

        // Its listener only logs. This ad is loaded once here, and nothing reloads it after it is
        // shown.
        facebookInterstitial = new com.facebook.ads.InterstitialAd(this, getString(R.string.facebook_interstitial_search_results_activity));

        facebookInterstitial.setAdListener(new InterstitialAdListener() {
            @Override public void onInterstitialDisplayed(Ad ad) {
                Log.e("SearchResults", "Interstitial ad displayed.");
            }

            @Override public void onInterstitialDismissed(Ad ad) {
                Log.e("SearchResults", "Interstitial ad dismissed.");
            }

            @Override public void onError(Ad ad, AdError adError) {
                Log.e("SearchResults", "Interstitial ad failed to load: "+adError.getErrorMessage());
            }

            @Override public void onAdLoaded(Ad ad) {
                Log.d("SearchResults", "Interstitial ad is loaded and ready to be displayed!");
            }

            @Override public void onAdClicked(Ad ad) {
                Log.d("SearchResults", "Interstitial ad clicked!");
            }

            @Override public void onLoggingImpression(Ad ad) {
                Log.d("SearchResults", "Interstitial ad impression logged!");
            }
        });

        facebookInterstitial.loadAd();

        Analytics.getInstance().logEvent(new EventBuilder().setName("Search Results Activity").setType("ScreenView"));

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT, "Search Results Activity");
        FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                navigateUp();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Shows the loaded Facebook interstitial whenever the activity stops, for example when a
        // tapped result opens VideoActivity or the user leaves the app.
        if (facebookInterstitial != null && facebookInterstitial.isAdLoaded()) {
            facebookInterstitial.show();
        }
    }

    /**
     * Invoked only on success, on the main thread, from SearchTask.onPostExecute.
     */
    interface ResultsCallback {
        void onResults(List<SearchResult> results);
    }

    /**
     * Inner class, so it reads the activity's youTube field and uses findViewById and
     * getApplication from the enclosing activity.
     */
    class SearchTask extends AsyncTask<Void, Void, List<SearchResult>> {

        private String query;
        private ResultsCallback resultsCallback;

        SearchTask(String query, ResultsCallback resultsCallback) {
            this.query = query;
            this.resultsCallback = resultsCallback;
            if (youTube == null) {
                initClient();
            }
        }

        /**
         * While no API key is set, it sleeps 500 ms and calls itself again, adding one stack frame
         * per wait. After an IOException it asks the application to refresh the key and, if a key
         * is then present, calls itself again, so each failure that leaves a key in place leads to
         * another attempt.
         */
        private List<SearchResult> loadVideos() {

            // Wait until the application has an API key
            if (MyTubeApplication.apiKey == null) {
                try {
                    Thread.sleep(500);
                    return loadVideos();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            try {

                // The "snippet" part supplies the title, description, publish time and thumbnails
                // that the adapter binds.
                final YouTube.Search.List youtubeSearchListRequest = youTube.search().list("snippet");

                youtubeSearchListRequest.setKey(MyTubeApplication.apiKey);
                youtubeSearchListRequest.setType("video");
                youtubeSearchListRequest.setQ(query);
                // Only the first page of up to 50 results is fetched; no page token is followed.
                youtubeSearchListRequest.setMaxResults(50L);

                SearchListResponse youtubeSearchList = youtubeSearchListRequest.execute();

                // An empty item list still counts as success: the callback gets it, the progress
                // bar hides and no rows appear.
                return youtubeSearchList.getItems();

            } catch (IOException e) {

                e.printStackTrace();

                ((MyTubeApplication) getApplication()).refreshApiKey();

                if (MyTubeApplication.apiKey != null) {
                    return loadVideos();
                }
            }

            // A null result makes onPostExecute skip the callback and report the failure instead.
            return null;

        }

        @Override protected List<SearchResult> doInBackground(Void... voids) {
            return loadVideos();
        }

        /**
         * Runs on the main thread, so it may touch views and the shared list directly.
         */
        @Override protected void onPostExecute(List<SearchResult> results) {
            super.onPostExecute(results);
            if (results != null) {
                resultsCallback.onResults(results);
            } else {
                // The progress bar is looked up again because the task holds no reference to it;
                // the onCreate callback is not called on failure.
                findViewById(R.id.progress_bar).setVisibility(View.GONE);
                Toast.makeText(SearchResultsActivity.this, R.string.search_failed, Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Row positions mix results with ads, so every count and index here must agree with the
     * five-slot spacing used in getItemViewType.
     */
    class ResultsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final LayoutInflater inflater = LayoutInflater.from(SearchResultsActivity.this);

        private final PrettyTime prettyTime = new PrettyTime();

        public ResultsAdapter() {

        }

        @Override
        public int getItemCount() {
            // Ads sit at positions 5, 10, 15 and so on, after the first five results and then after
            // every four, and the list ends on a result. For example, 14 results give 14 +
            // (14 - 2) / 4 = 17 rows, with ads at positions 5, 10 and 15.
            return searchResults.size() + Math.max(0, searchResults.size() - 2) / 4;
        }

        // Every fifth position after the first holds a banner ad (type 0)
        @Override
        public int getItemViewType(int position) {
            // For example, positions 0 to 4 are results, 5 is an ad, 6 to 9 are results and 10 is
            // an ad.
            if (position % 5 == 0 && position != 0) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            if (viewHolder instanceof ItemViewHolder) {

                // Turns a row position into a result index by subtracting the ads above it:
                // position 7 gives 7 - 1 = 6, and position 16 gives 16 - 3 = 13.
                position = position - (position / 5);

                final ItemViewHolder itemViewHolder = (ItemViewHolder) viewHolder;

                final SearchResult item = searchResults.get(position);

                itemViewHolder.titleView.setText(item.getSnippet().getTitle());
                itemViewHolder.descriptionView.setText(item.getSnippet().getDescription());
                // getPublishedAt holds milliseconds since the epoch, and PrettyTime renders it as
                // relative text such as "3 days ago".
                itemViewHolder.dateView.setText(prettyTime.format(new Date(item.getSnippet().getPublishedAt().getValue())));

                final Thumbnail thumbnail = item.getSnippet().getThumbnails().getDefault();

                if (thumbnail == null) {

                    // Clearing the image stops a recycled holder from showing the previous row's
                    // thumbnail when this result has none.
                    itemViewHolder.thumbnailView.setImageBitmap(null);

                } else {

                    // Corners are rounded by 2 dp, which is converted to pixels for the holder's
                    // context.
                    Picasso.with(itemViewHolder.thumbnailView.getContext())
                            .load(thumbnail.getUrl())
                            .transform(new ImageTransforms.RoundedCornersTransform(ImageTransforms.dpToPx(itemViewHolder.thumbnailView.getContext(), 2), 0))
                            .into(itemViewHolder.thumbnailView);
                }

                // The listener is replaced on each bind, so a recycled row always opens its
                // current item. One tap can show both interstitials, the Facebook one first,
                // before logging the click and starting VideoActivity.
                itemViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        if (facebookInterstitial.isAdLoaded()) {
                            facebookInterstitial.show();
                        }
                        if (adMobInterstitial.isLoaded()) {
                            adMobInterstitial.show();
                        } else {
                            Log.d("TAG", "The interstitial wasn't loaded yet.");
                        }
                        Analytics.getInstance().logEvent(new EventBuilder().setName("Search Activity").setType("Search Item Click"));
                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Search Item");
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, item.getId().getVideoId());
                        FirebaseAnalytics.getInstance(itemViewHolder.itemView.getContext()).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                        VideoActivity.start(itemViewHolder.itemView.getContext(), item.getId().getVideoId());
                    }
                });

            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // A new AdView is created and loaded for each ad holder. onBindViewHolder does nothing
            // for ad holders, so a recycled ad row keeps the ad it already loaded.
            if (viewType == 0) {
                AdView adView = new AdView(SearchResultsActivity.this);
                adView.setAdSize(AdSize.LARGE_BANNER);
                adView.setAdUnitId(getString(R.string.admob_banner_search_results));
                adView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                adView.loadAd(new AdRequest.Builder().build());
                return new AdViewHolder(adView);
            } else {
                return new ItemViewHolder(inflater.inflate(R.layout.item, viewGroup, false));
            }
        }

    }

    /**
     * Looks up the four child views once so that binding does not search the layout again.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        TextView descriptionView;
        TextView dateView;
        ImageView thumbnailView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            this.titleView = itemView.findViewById(R.id.item_title);
            this.descriptionView = itemView.findViewById(R.id.item_description);
            this.dateView = itemView.findViewById(R.id.item_date);
            this.thumbnailView = itemView.findViewById(R.id.item_thumbnail);
        }

    }

    /**
     * Only wraps the AdView; there is nothing to bind because the ad loads itself when created.
     */
    class AdViewHolder extends RecyclerView.ViewHolder {

        public AdViewHolder(View itemView) {
            super(itemView);
        }

    }

}
