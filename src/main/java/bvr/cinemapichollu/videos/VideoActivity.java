/*
 * Shows one video: onCreate reads a video id from the launching intent, plays it, downloads its
 * details as JSON and lists related videos with banner ads between them. On API 16 and above,
 * resolveBestStream asks StreamExtractor for the available streams and hands the chosen URL to
 * MyTubePlayerFragment through streamListener. Below that, a PlayerFragment is initialized and
 * this activity's InitListener callbacks load the id. VideoInfoTask fetches the details off the
 * main thread, and its callback stores them in videoInfo before bindVideoInfo fills the header and
 * loadRelatedVideos builds RelatedVideosAdapter. An interstitial ad loaded in onCreate is shown
 * from onStop if it has finished loading.
 */
package bvr.cinemapichollu.videos;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import bvr.cinemapichollu.R;
import bvr.player.mytube.MyTubePlayerFragment;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ocpsoft.prettytime.PrettyTime;

import unnamed.InitResult;
import unnamed.VideoPlayer;
import unnamed.PlayerFragment;
import unnamed.Decoder;
import unnamed.VideoMeta;
import unnamed.StreamExtractor;
import unnamed.YtFile;
import unnamed.ImageTransforms;
import unnamed.Analytics;
import unnamed.EventBuilder;

/**
 * InitListener is used only on the embedded-player path taken below API 16, since the API 16+ path
 * does not pass this activity to any player.
 */
public class VideoActivity extends AppCompatActivity implements VideoPlayer.InitListener {

    /**
     * Receives the URL chosen by resolveBestStream, or null when no stream qualified.
     */
    interface StreamUrlCallback {
        void onStreamUrl(String streamUrl);
    }

    private InterstitialAd interstitialAd;

    private String videoId;
    /**
     * Raw details from VideoInfoTask, null until its callback runs, so bindVideoInfo and
     * loadRelatedVideos must only run after that callback.
     */
    private JSONObject videoInfo;

    /**
     * Set only on the API 16+ path in onCreate and stays null on older devices.
     */
    private MyTubePlayerFragment playerFragment;

    private ProgressBar progressBar;

    StreamUrlCallback streamListener = new StreamUrlCallback() {
        @Override
        public void onStreamUrl(String streamUrl) {
            // The early return covers a missing fragment or the older-device path. A null URL,
            // from when no stream qualified, is passed on as is.
            if (playerFragment == null) {
                return;
            }

            playerFragment.setVideoUri(streamUrl);
        }
    };

    /**
     * Launches a new VideoActivity. The "videoId" extra is the key onCreate reads back, and
     * related-video clicks also use this method to open another video.
     */
    public static void start(Context context, String videoId) {
        Intent intent = new Intent(context, VideoActivity.class);
        intent.putExtra("videoId", videoId);
        context.startActivity(intent);
    }

    private static void resolveBestStream(Context context, String videoId, StreamUrlCallback callback) {
        new StreamExtractor(context) {

            @Override
            public void onExtractionComplete(SparseArray<YtFile> streams, VideoMeta videoMeta) {

                String streamUrl = null;
                // Heights start at 360, so streams below 360 are never picked, and >= lets a later
                // stream of equal height replace an earlier one. For example, heights 240, 480
                // with audio and 720 without audio give the 480 stream.
                int score = 360;
                YtFile pickedFile = null;

                if (streams != null) {
                    // SparseArray is walked in ascending key order, so among equal heights the
                    // highest itag wins.
                    for (int idx = 0; idx < streams.size(); idx++) {
                        int itag = streams.keyAt(idx);
                        YtFile ytFile = streams.get(itag);
                        int height = ytFile.getFormat().getHeight();
                        if (height >= score) {
                            if (ytFile.getFormat().getAudioBitrate() == -1) {
                                // No audio... prefer another source...
                                continue;
                            }
                            pickedFile = ytFile;
                            score = height;
                        }
                    }

                    if (pickedFile != null) {
                        streamUrl = pickedFile.getUrl();
                    }

                    // With no qualifying stream, streamUrl stays null and the callback still runs.
                    // When streams itself is null, the callback is never called.
                    callback.onStreamUrl(streamUrl);
                }
            }

        }.extract(String.format("http://youtube.com/watch?v=%s", videoId), true, false);

    }

    /**
     * Turns share and view intents into the same "videoId" extra that start() sets, so onCreate
     * reads a single place. For example, shared text whose path ends in /abc123 gives abc123.
     */
    private void extractVideoId(Intent intent) {
        String action = intent.getAction();
        String type = intent.getType();
        Uri data = intent.getData();

        String videoId = null;

        if (Intent.ACTION_SEND.equals(action) && "text/plain".equals(type)) {
            Uri shareUri = Uri.parse(intent.getStringExtra(Intent.EXTRA_TEXT));
            videoId = shareUri.getLastPathSegment();
        } else if (Intent.ACTION_VIEW.equals(action) && data != null) {
            videoId = data.getLastPathSegment();
        } else {
            // Other intents, such as the one from start(), keep their existing extra untouched.
            return;
        }

        intent.putExtra("videoId", videoId);
    }

    /**
     * Any missing key throws and skips every later step in the try, including the related list.
     * Fields set before the failure stay filled, and the rest keep their layout defaults.
     */
    private void bindVideoInfo() {
        TextView title = findViewById(R.id.title);
        TextView viewCount = findViewById(R.id.view_count);
        TextView date = findViewById(R.id.date);
        TextView channel = findViewById(R.id.channel);

        try {
            title.setText(videoInfo.getString("title"));

            channel.setText(videoInfo.getJSONObject("author").getString("name"));

            // published is read as epoch milliseconds, which is what Date(long) expects, and
            // PrettyTime turns it into relative text such as "3 days ago".
            String dateString = new PrettyTime().format(new Date(videoInfo.getLong("published")));
            date.setText(dateString);

            String viewCountString = videoInfo.getJSONObject("player_response").getJSONObject("videoDetails").getString("viewCount");
            viewCount.setText(viewCountString);
            // The view count is made visible only after a value was parsed.
            viewCount.setVisibility(View.VISIBLE);

            // Called here rather than from onCreate so it runs only after videoInfo is set and the
            // header fields parsed without error.
            loadRelatedVideos();

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds the adapter from a filtered copy of related_videos. A missing array throws, and the
     * RecyclerView is left without an adapter.
     */
    private void loadRelatedVideos() {
        RecyclerView videos = findViewById(R.id.videos);

        try {

            JSONArray relatedVideos = videoInfo.getJSONArray("related_videos");

            if (relatedVideos != null) {

                // Skip items that have a "list" key
                JSONArray items = new JSONArray();
                for (int i = 0; i < relatedVideos.length(); i++) {
                    JSONObject obj = (JSONObject) relatedVideos.get(i);
                    // For example, five entries of which two carry "list" leave three, which the
                    // adapter shows as 3 + 0 = 3 rows with no ad.
                    if (!obj.has("list")) {
                        items.put(obj);
                    }
                }

                RelatedVideosAdapter adapter = new RelatedVideosAdapter(
                        this,
                        items);
                videos.setAdapter(adapter);
            }

            videos.setLayoutManager(new LinearLayoutManager(this));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Navigates up to the parent activity, rebuilding the parent stack in a new task when needed,
     * and finishes this activity otherwise.
     */
    protected void navigateUp() {
        // upIntent is null when the manifest declares no parent, which falls through to finish().
        final Intent upIntent = NavUtils.getParentActivityIntent(this);
        if (upIntent != null && NavUtils.shouldUpRecreateTask(this, upIntent)) {
            // Create a new task when navigating up, with a synthesized back stack.
            TaskStackBuilder.create(this)
                    // Add this activity's parents to the back stack
                    .addNextIntentWithParentStack(upIntent)
                    // Navigate up to the closest parent
                    .startActivities();
        } else {
            finish();
        }
    }

    @Override
    public void onInitializationFailure(VideoPlayer.Provider provider, InitResult errorReason) {
        // This first event is sent for every failure. Unrecoverable ones send a second event that
        // also carries the message.
        Analytics.getInstance().send(
                new EventBuilder()
                        .setCategory("Video Activity")
                        .setAction("Player Init Error")
        );

        if (errorReason.isRecoverable()) {
            errorReason.getErrorDialog(this, 1).show();
        } else {
            // youtube_init_fail is used as a format pattern that receives the error's toString().
            String errorMessage = String.format(getString(R.string.youtube_init_fail), errorReason.toString());
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            Analytics.getInstance().send(
                    new EventBuilder()
                            .setCategory("Video Activity")
                            .setAction("Player Init Error")
                            .set("error-message", errorMessage)
            );
        }
    }

    @Override
    public void onInitializationSuccess(VideoPlayer.Provider provider, VideoPlayer youTubePlayer, boolean wasRestored) {
        // wasRestored means the player brought back its own state, so loading again would restart
        // the video. A null id is never loaded.
        if (!wasRestored && videoId != null) {
            youTubePlayer.loadVideo(videoId);
        }
    }

    @Override
    public void onBackPressed() {
        // super finishes the activity first, so the override below sets the exit animation.
        super.onBackPressed();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the default opening animation with a fade.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        getWindow().getDecorView().setBackgroundResource(R.color.primary_dark);

        setContentView(R.layout.activity_video);
        // A null title leaves the toolbar without title text, since bindVideoInfo puts the video
        // title in its own view.
        setTitle(null);

        Toolbar toolbar = findViewById(R.id.video_toolbar);
        progressBar = findViewById(R.id.progress);

        setSupportActionBar(toolbar);

        // Non-null here because setSupportActionBar was just called. This enables the home arrow
        // that onOptionsItemSelected handles.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Must run before the extra is read below, because it rewrites that extra for share and
        // view intents.
        extractVideoId(getIntent());

        videoId = getIntent().getStringExtra("videoId");

        // ICE_CREAM_SANDWICH_MR1 is API 15, so this branch covers API 16 and up.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            // Play the resolved stream in our own player fragment
            playerFragment = (MyTubePlayerFragment) getSupportFragmentManager().findFragmentById(R.id.youtube_fragment);
            // playerFragment is assigned first so streamListener can hand it the URL when
            // extraction completes.
            resolveBestStream(this, videoId, streamListener);
        } else {
            // Older devices use the embedded player fragment
            PlayerFragment youTubePlayerFragment = (PlayerFragment) getFragmentManager().findFragmentById(R.id.youtube_fragment);
            youTubePlayerFragment.initialize(
                    Arrays.toString(Decoder.getInstance().decode(getString(R.string.google_api_key))),
                    this);
        }

        // On failure the task returns null and skips this callback, so the progress bar stays
        // visible and the header stays unfilled.
        new VideoInfoTask(videoId, new VideoInfoCallback() {
            @Override
            public void onVideoInfo(JSONObject videoInfo) {
                VideoActivity.this.videoInfo = videoInfo;
                bindVideoInfo();
                progressBar.setVisibility(View.GONE);
            }
        }).execute();

        // Loaded now and shown later in onStop, if loading has finished by then.
        interstitialAd = new InterstitialAd(this, getString(R.string.fb_interstitial_id));

        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                Log.e("VideoActivity", "Interstitial ad displayed.");
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                Log.e("VideoActivity", "Interstitial ad dismissed.");
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                Log.e("VideoActivity", "Interstitial ad failed to load: " + adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                Log.d("VideoActivity", "Interstitial ad is loaded and ready to be displayed!");
            }

            @Override
            public void onAdClicked(Ad ad) {
                Log.d("VideoActivity", "Interstitial ad clicked!");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                Log.d("VideoActivity", "Interstitial ad impression logged!");
            }
        });

        interstitialAd.loadAd();

        // The adapter that creates AdView rows is built only after the task's result arrives on
        // the main thread, which is after onCreate returns.
        MobileAds.initialize(this, getString(R.string.admob_app_key));

        // Analytics screen view
        Analytics.getInstance().send(
                new EventBuilder().setCategory("Video Activity").setAction("ScreenView")
        );

        // FirebaseAnalytics
        Bundle bundle = new Bundle();
        bundle.putString("content", "Video Activity");
        bundle.putString("item_id", videoId);
        // Logs a view_item event whose item_id is the video id, which is null if no id was found.
        FirebaseAnalytics.getInstance(this).logEvent("view_item", bundle);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // home is the toolbar arrow enabled in onCreate.
        switch (item.getItemId()) {
            case android.R.id.home:
                navigateUp();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Receives parsed details on the main thread, and only for non-null results.
     */
    interface VideoInfoCallback {
        void onVideoInfo(JSONObject videoInfo);
    }

    static class VideoInfoTask extends AsyncTask<Void, Void, JSONObject> {

        private final String videoId;
        private final VideoInfoCallback callback;

        public VideoInfoTask(String videoId, VideoInfoCallback callback) {
            this.videoId = videoId;
            this.callback = callback;
        }

        @Override
        protected JSONObject doInBackground(Void... aVoid) {
            try {
                // String.valueOf turns a null id into the text "null". The id is URL-encoded so it
                // can sit in the query string.
                URL url = new URL("https://api.example/video_info?v=" + URLEncoder.encode(String.valueOf(videoId), "UTF-8"));
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("User-Agent", "Android-1.0");

                BufferedReader buffer = null;

                String result;
                try {
                    buffer = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    // Only the first line is read, so the response must hold the whole JSON object
                    // on one line. An empty body gives null.
                    result = buffer.readLine();
                } finally {
                    if (buffer != null) {
                        buffer.close();
                    }
                    connection.disconnect();
                }

                // Network, URL and parse errors are caught below and logged, and all of them end
                // in a null result.
                return result != null ? new JSONObject(result) : null;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(JSONObject videoInfo) {
            super.onPostExecute(videoInfo);

            if (videoInfo != null) {
                callback.onVideoInfo(videoInfo);
            }
        }
    }

    class RelatedVideosAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final LayoutInflater inflater;

        private final JSONArray items;

        private final Context context;

        public RelatedVideosAdapter(Context context, JSONArray items) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public int getItemCount() {
            // Ads sit at rows 3, 6, 9 and so on, after the first three videos and then after every
            // two, and the list ends on a video, so 8 videos give 8 + (8 - 2) / 2 = 11 rows. This
            // count, getItemViewType and the index mapping in onBindViewHolder must change together.
            return items.length() + Math.max(0, items.length() - 2) / 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 is an ad, at positions 3, 6, 9 and so on. Position 0 is excluded explicitly
            // because 0 % 3 is also 0.
            return (((position % 3) == 0) && (position != 0))? 0 : 1;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each created ad holder builds its own AdView and requests an ad once. Recycled ad
            // holders keep the ad they already loaded, since binding does nothing for them.
            if (viewType == 0) {
                AdView adView = new AdView(context);
                adView.setAdSize(AdSize.LARGE_BANNER);
                adView.setAdUnitId(getString(R.string.admob_related_videos_id));
                AbsListView.LayoutParams param =
                        new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
                adView.setLayoutParams(param);

                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);

                return new AdViewHolder(adView);
            } else {
                return new VideoViewHolder(inflater.inflate(R.layout.item_related_video, parent, false));
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof VideoViewHolder) {
                // Subtracts the ads above this row. Row 4 has one ad before it and maps to item 3,
                // and row 7 has two and maps to item 5.
                position = position - position / 3;
                final VideoViewHolder viewHolder = (VideoViewHolder) holder;
                try {
                    final JSONObject video = (JSONObject) items.get(position);

                    viewHolder.titleView.setText(video.getString("title"));
                    viewHolder.authorView.setText(video.getString("author"));
                    viewHolder.viewCountView.setText(video.getString("short_view_count_text"));

                    // Thumbnail errors are caught separately so title, author and view count stay
                    // bound.
                    try {
                        String thumbnailUrl = video.getString("iurlmq");
                        // Picasso loads the iurlmq image asynchronously into the thumbnail,
                        // passing the transform a 4 dp value converted to pixels for this screen.
                        Picasso.with(viewHolder.thumbnailView.getContext())
                                .load(thumbnailUrl)
                                .transform(new ImageTransforms.RoundedCornersTransform(ImageTransforms.dpToPx(viewHolder.thumbnailView.getContext(), 4), 0))
                                .into(viewHolder.thumbnailView);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Logs the click, then opens the related video as a new VideoActivity on top
                    // of this one.
                    viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                Analytics.getInstance().send(
                                        new EventBuilder()
                                                .setCategory("Video Activity")
                                                .setAction("Related Video Item Click")
                                );

                                start(viewHolder.itemView.getContext(), video.getString("id"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Looks up the row's views once per holder, so binding doesn't search the layout again.
     */
    class VideoViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;

        TextView authorView;

        TextView viewCountView;

        ImageView thumbnailView;

        public VideoViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.title);
            authorView = itemView.findViewById(R.id.text_author);
            viewCountView = itemView.findViewById(R.id.view_count);
            thumbnailView = itemView.findViewById(R.id.thumbnail);
        }

    }

    /**
     * Holds the AdView built in onCreateViewHolder and has nothing to bind.
     */
    class AdViewHolder extends RecyclerView.ViewHolder {

        public AdViewHolder(View itemView) {
            super(itemView);
        }

    }

    /**
     * onStop also runs when a related video opens on top of this activity, so that path can show
     * the ad too. A failed or unfinished load shows nothing.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Show the Facebook interstitial once it has loaded
        if (interstitialAd != null && interstitialAd.isAdLoaded()) {
            interstitialAd.show();
        }
    }
}
