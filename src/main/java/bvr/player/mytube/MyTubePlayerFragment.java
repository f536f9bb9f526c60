/*
 * Plays one video URI inside a fragment with ExoPlayer, reading the media through a disk cache so
 * that bytes already fetched are reused. The playback position is kept in currentTime. That value
 * is read from the saved state and copied back from the player on stop and on state save. It goes
 * out to a fullscreen activity and comes back from it, and it is passed to seekTo whenever
 * startPlayback builds a player. onStart builds the player and onStop releases it, so a player
 * exists only while the fragment is started. Horizontal swipes scrub the position, vertical swipes
 * change the music volume or the window brightness, and a state listener toggles the middle
 * controls and the keep-screen-on flag.
 */
package bvr.player.mytube;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.DefaultTimeBar;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.util.Locale;

import unnamed.CacheProvider;
import unnamed.DurationFormatter;
import unnamed.R;
import unnamed.SwipeGestureListener;

public class MyTubePlayerFragment extends Fragment {


    private PlayerView playerView;
    private SimpleExoPlayer player;
    private DefaultTimeBar timeBar;
    private TextView progressText;
    private View controls;
    /**
     * Playback position in milliseconds that survives player rebuilds, saved state and the
     * fullscreen round trip; 0 starts the video from the beginning.
     */
    private long currentTime = 0;
    private AudioManager audioManager;
    private String videoUri;
    /**
     * Width and height of the player view, captured on the first READY state and used as divisors
     * when swipe distances are scaled; both stay 0 until then.
     */
    private int viewWidth = 0;
    private ImageView fullscreenButton;

    private int viewHeight = 0;
    /**
     * Activity window whose brightness and keep-screen-on flag are changed; set by initWindow or
     * lazily by the player listener.
     */
    private Window window;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // These ids live in the activity_player layout, which onCreateView inflates before this
        // method runs.
        this.playerView = view.findViewById(R.id.exo_player_view);
        this.timeBar = playerView.findViewById(R.id.exo_progress);
        this.progressText = playerView.findViewById(R.id.progress_text);
        this.controls = playerView.findViewById(R.id.middle_controls);
        this.fullscreenButton = playerView.findViewById(R.id.exo_fullscreen);
        fullscreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFullscreen();
            }
        });

        ProgressBar progressBar = playerView.findViewById(R.id.exo_buffering);

        // The drawables are swapped only from API 16 on, because View.setBackground(Drawable) does
        // not exist below that level.
        if(progressBar != null && getContext() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

            progressBar.setProgressDrawable(
                    ContextCompat.getDrawable(getContext(), R.drawable.circular_progress_bar));
            progressBar.setIndeterminateDrawable(
                    ContextCompat.getDrawable(getContext(), R.drawable.circular_progress_bar));
            progressBar.setBackground(
                    ContextCompat.getDrawable(getContext(), R.drawable.circle_shape));


        }

        playerView.setControllerAutoShow(true);
        // gestureListener is a field initializer, so it already exists when this runs; its swipes
        // stay inert until gestureType becomes SwipeGesture.
        playerView.setOnTouchListener(gestureListener);

        if(getArguments() != null) {
            // Same key that openFullscreen puts into the fullscreen intent.
            this.videoUri = getArguments().getString("extra_video_uri");
        }

        if(savedInstanceState != null) {
            // Same key that onSaveInstanceState writes and the fullscreen activity returns, so
            // every source of a saved position shares one name.
            this.currentTime = savedInstanceState.getLong("video_current_time", 0);
        }
    }

    @Override
    public void onStart() {
        // Without a URI no player is built here; setVideoUri can start playback later.
        if(getContext() != null && videoUri != null) {
            // Initialize the player
            startPlayback();
            super.onStart();
        } else {
            super.onStart();
        }
    }

    private void startPlayback() {
        if(videoUri == null || getContext() == null) {
            return;
        }

        // A player from an earlier start or URI is released before it is replaced.
        if(player != null) {
            player.release();
        }
        // Each call builds a fresh player, so listener, source and start position are set again
        // below.
        player = new SimpleExoPlayer.Builder(getContext()).build();

        SimpleCache cache = CacheProvider.getCache(getContext());

        // Chain of sources: the progressive source reads through CacheDataSource, which answers
        // from the shared SimpleCache and falls back to this upstream factory (app name as user
        // agent) on a miss.
        DefaultDataSourceFactory httpDataSourceFactory = new DefaultDataSourceFactory(getContext(), getString(R.string.app_name));
        CacheDataSource.Factory dataSourceFactory = new CacheDataSource.Factory().setCache(cache).setUpstreamDataSourceFactory(httpDataSourceFactory);
        MediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(Uri.parse(videoUri)));
        playerView.setPlayer(player);
        player.prepare(mediaSource);
        player.setPlayWhenReady(true);
        player.addListener(playerListener);
        // Seeking to currentTime is what resumes a restored or returned position; on a first start
        // it is 0.
        player.seekTo(currentTime);

        // Vertical swipes read and set STREAM_MUSIC through this; the swipe code falls back to 100
        // or skips the call when it is null.
        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);

        // Besides fetching the window, this switches gestureType on, which is what enables swipe
        // handling.
        initWindow();
    }

    @Override
    public void onStop() {
        // The view is detached first so it never holds a released player.
        playerView.setPlayer(null);

        if(player != null) {
            // Stored so that the next onStart resumes here; nulling the player makes
            // onSaveInstanceState, openFullscreen and onActivityResult skip it.
            currentTime = player.getCurrentPosition();
            player.release();
            player = null;
        }
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_player, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Before API 28 this runs before onStop, so the live player's position is read here too.
        if(player != null) {
            currentTime = player.getCurrentPosition();
        }
        outState.putLong("video_current_time", currentTime);
        Log.d("MyTubePlayerFragment", String.format("saving current time at %d", currentTime));

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if(savedInstanceState != null) {
            currentTime = savedInstanceState.getLong("video_current_time", 0);

            if(player != null) {
                player.seekTo(currentTime);
            }
            Log.d("MyTubePlayerFragment", String.format("retrieving current time at %d", currentTime));
        }
    }


    private void initWindow() {
        // Window may still be null if the fragment has no activity; the listener and the volume
        // branch both cope with that.
        gestureType = GestureType.SwipeGesture;
        FragmentActivity activity = getActivity();
        if (activity != null)
            window = activity.getWindow();
    }


    /**
     * Reacts to playback state: hides the middle controls while buffering and ties keep-screen-on
     * to playing versus paused.
     */
    Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // Captured once, when layout has surely been measured; later READY states keep the
            // first size even if the view is resized.
            if (viewWidth == 0 && playbackState == Player.STATE_READY) {
                viewWidth = playerView.getWidth();
                viewHeight = playerView.getHeight();
            }
            if(playbackState == Player.STATE_BUFFERING) {
                controls.setVisibility(View.GONE);
            } else if(playbackState == Player.STATE_READY) {
                controls.setVisibility(View.VISIBLE);
                window = window != null ? window : getActivity() != null ? getActivity().getWindow() : null;
                if(window!= null) {
                    // READY with playWhenReady false is a pause, so the screen is allowed to
                    // sleep; true means actively playing.
                    if (!playWhenReady) {
                        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    } else {
                        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                }
            } else if(playbackState == Player.STATE_ENDED && window != null) {
                // Ended: playWhenReady stays true, so the flag is cleared here.
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    };

    /**
     * Pauses and hands position and URI to the fullscreen activity; this fragment then stops, and
     * onStop saves the position and releases the player.
     */
    private void openFullscreen() {
        if(player == null) {
            return;
        }
        player.setPlayWhenReady(false);
        Log.d( "MyTubePlayerFragment", String.format(Locale.getDefault(), "starting fullscreen with initialTime %d", player.getCurrentPosition() ));
        this.startActivityForResult(new Intent(getContext(), FullscreenPlayerActivity.class)
                .putExtra("video_current_time", player.getCurrentPosition())
                .putExtra("extra_video_uri", videoUri),
                VIDEO_FULL_SCREEN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result carrying data replaces the position; a cancelled return keeps the
        // value saved in onStop.
        if(requestCode == VIDEO_FULL_SCREEN && resultCode == Activity.RESULT_OK && data != null) {
            currentTime = data.getLongExtra("video_current_time", 0);
            // The result arrives after onStart has built the player again, so that player seeks too.
            if(player != null) {
                player.seekTo(currentTime);
            }
            Log.d( "MyTubePlayerFragment", String.format(Locale.getDefault(), "received initialTime from fullscreen %d", currentTime ));
        }
    }


    /*********************************** PLAYER UTILITY METHODS *****************************/
    public void setVideoUri(String videoUri) {
        // The player is rebuilt at once; if the fragment has no context yet, startPlayback returns
        // early and onStart plays the URI later.
        this.videoUri = videoUri;
        startPlayback();
    }

    /**
     * Maps swipes on the player view to scrubbing, volume and brightness; state set in
     * onSwipeStart is read by onSwipeMove and onSwipeEnd.
     */
    SwipeGestureListener gestureListener =  new SwipeGestureListener(true) {
        long seekOffset = -1;
        // Target position of a horizontal swipe; -1 means no seek is pending, which is how
        // onSwipeEnd tells a scrub from a volume or brightness swipe.
        long finalTime = -1;

        // Values taken at swipe start; each move is applied relative to these rather than added up
        // step by step.
        int startVolume = 0;
        int maxVolume = 0;
        int startBrightness = 0;
        int maxBrightness = 0;

        @Override
        public void onSingleTap() {
        }

        @Override
        public void onDoubleTap(MotionEvent e) {
        }

        @Override
        public void onSwipeStart(Direction direction) {
            if (gestureType != GestureType.SwipeGesture) {
                return;
            }

            if (direction == Direction.LEFT || direction == Direction.RIGHT) {
                // Playback is paused while scrubbing and resumed in onSwipeEnd.
                player.setPlayWhenReady(false);
                controls.setVisibility(View.GONE);
                progressText.setVisibility(View.VISIBLE);
            } else {

                // Brightness works on a 0..100 scale, turned into the 0..1 screenBrightness only
                // when written.
                maxBrightness = 100;

                WindowManager.LayoutParams layoutParams = window.getAttributes();
                if (layoutParams != null) {
                    // Brightness is kept as a percentage (0..100) of screenBrightness. A window
                    // with no brightness override reports -1 and shows the system brightness
                    // (0..255), so the swipe starts there.
                    startBrightness = layoutParams.screenBrightness < 0
                            ? Settings.System.getInt(getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255) * 100 / 255
                            : (int) (layoutParams.screenBrightness * 100);
                }

                maxVolume = audioManager != null ? audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) : 100;
                startVolume = audioManager != null ? audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) : 100;

                controls.setVisibility(View.GONE);
                progressText.setVisibility(View.VISIBLE);
                playerView.showController();
            }
        }


        @Override
        public void onDown() {
        }

        @Override
        public void onSwipeMove(Direction direction, Float offset) {
            Log.d("MyTubePlayerFragment", String.format("%s, %f, %d", direction, offset, viewWidth));
            if (gestureType != GestureType.SwipeGesture) {
                return;
            }

            String label;
            if (direction == Direction.LEFT || direction == Direction.RIGHT) {
                // A full-width swipe covers a clip of up to a minute.
                if(player.getDuration() <= 60000) {
                    // Offset is used as a distance, and the direction gives the sign below.
                    // Example: a 30000 ms clip, width 1080 and offset 540 give 15000 ms; a longer
                    // video gives 540 * 60000 / 1080 = 30000 ms.
                    seekOffset = (long) ((player.getDuration() * offset) / viewWidth);
                } else {
                    seekOffset = (long) (offset * 60000 / viewWidth);
                }

                if (direction == Direction.LEFT) {
                    seekOffset = (long) (seekOffset * -1.0f);
                }

                finalTime = player.getCurrentPosition() + seekOffset;

                // Clamped to the clip. Example: position 5000 and offset -15000 give -10000,
                // clamped to 0, and seekOffset is recomputed to -5000 so the label shows the real
                // jump.
                if (finalTime < 0) {
                    finalTime = 0;
                } else if (finalTime > player.getDuration()) {
                    finalTime = player.getDuration();
                }

                seekOffset = finalTime - player.getCurrentPosition();
                // Only the time bar moves during the swipe; the real seek happens once, in
                // onSwipeEnd.
                timeBar.setPosition(finalTime);
                playerView.showController();


                // Label is the target time followed by the signed jump in brackets.
                label = DurationFormatter.formatDuration(finalTime , false)
                        + " [" + (direction == Direction.LEFT ? "-" : "+") + DurationFormatter.formatDuration(Math.abs(seekOffset) , false) + "]";
                Log.d("MyTubePlayerFragment", label);

                progressText.setText(label);
            } else {
                playerView.showController();
                // Clearing finalTime keeps onSwipeEnd from seeking after a vertical swipe.
                finalTime = -1;
                // right half (or no window) changes the volume, left half the brightness
                if (downX >= viewWidth / 2 || window == null) {
                    // Half the view height spans the full volume range. Example: max 15, height
                    // 800 and offset 200 give 15 * 200 / 400 = 7.5, so a start volume of 5 becomes
                    // (int) 12.5 = 12.
                    float volumeOffset = (maxVolume * offset) / (viewHeight / 2);

                    if (direction == Direction.DOWN) {
                        volumeOffset = -volumeOffset;
                    }

                    int newVolume = (int) (startVolume + volumeOffset);
                    if (newVolume < 0) {
                        newVolume = 0;
                    } else if (newVolume > maxVolume) {
                        newVolume = maxVolume;
                    }

                    label = String.format(getString(R.string.volume), newVolume);
                    progressText.setText(label);
                    if (audioManager != null) {
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0);
                    }
                } else {
                    // Same scaling on the 0..100 brightness scale: height 800 and offset 200 add
                    // 50 points, so a start of 30 becomes 80 and is written as 0.8.
                    float brightnessOffset = (maxBrightness * offset) / (viewHeight / 2);
                    if (direction == Direction.DOWN) brightnessOffset = -brightnessOffset;
                    float newBrightness = startBrightness + brightnessOffset;
                    if (newBrightness < 0) {
                        newBrightness = 0;
                    } else if (newBrightness > maxBrightness) {
                        newBrightness = maxBrightness;
                    }

                    String brightnessLabel = String.format(getString(R.string.brightness), (int) newBrightness );
                    progressText.setText(brightnessLabel);

                    if (window != null) {
                        WindowManager.LayoutParams layoutParams = window.getAttributes();
                        if (layoutParams != null) {
                            // screenBrightness is a 0..1 fraction and overrides brightness only
                            // for this window.
                            layoutParams.screenBrightness = newBrightness / 100;
                            window.setAttributes(layoutParams);
                        }
                    }
                }
            }
        }

        @Override
        public void onSwipeEnd(MotionEvent motionEvent) {
            Log.d("MyTubePlayerFragment", "onSwipeEnd");
            Log.d("MyTubePlayerFragment", String.format("finalTime - %d, GestureType - %s", finalTime, gestureType));
            // A non-negative finalTime exists only after a horizontal move, so this branch seeks,
            // resumes play and reports a seek event.
            if(finalTime >= 0 && gestureType == GestureType.SwipeGesture) {
                player.seekTo(finalTime);
                player.setPlayWhenReady(true);

                Log.d("MyTubePlayerFragment", String.format("finalTime - %d", finalTime));
                try {
                    // An explicit broadcast to a receiver class looked up by name; if that class
                    // cannot be loaded, the stack trace is printed and nothing is sent.
                    Intent intent = new Intent(getContext(), Class.forName("bvr.cinemapichollu.videos.EventsReceiver"));
                    intent.setAction("bvr.cinemapichollu.LOG_EVENT");
                    intent.putExtra("event_name", "seekTo");
                    getActivity().sendBroadcast(intent);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    Intent intent = new Intent(getContext(), Class.forName("bvr.cinemapichollu.videos.EventsReceiver"));
                    intent.setAction("bvr.cinemapichollu.LOG_EVENT");
                    intent.putExtra("event_name", "brightness_or_volume");
                    getActivity().sendBroadcast(intent);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }

            // Restores the overlay state from before the swipe for every gesture kind.
            progressText.setVisibility(View.GONE);
            controls.setVisibility(View.VISIBLE);
        }
    };



    // Swipes are ignored until startPlayback has a player and a window for them.
    private GestureType gestureType = GestureType.NoGesture;

    enum GestureType {
        NoGesture,
        SwipeGesture,
        DoubleTapGesture
    }

    /**
     * Request code that ties the fullscreen launch to its result in onActivityResult.
     */
    static final int VIDEO_FULL_SCREEN = 508;
}
