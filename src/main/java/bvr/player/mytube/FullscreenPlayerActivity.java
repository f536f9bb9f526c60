/*
 * Plays one video URI full screen with ExoPlayer, taking its start position and URI from the
 * launching intent and returning the final position as the activity result. The player is built in
 * onStart and released in onStop, and currentTime carries the position across that cycle and
 * across saved instance state. Touches on the player view go to a swipe listener: horizontal
 * swipes scrub, and vertical swipes change media volume on the right half or window brightness on
 * the left half. A first-run tutorial overlay stays up until it is dismissed. Analytics events are
 * sent as broadcasts to a receiver class looked up by name, and are skipped when that class cannot
 * be loaded.
 */
package bvr.player.mytube;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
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

public class FullscreenPlayerActivity extends AppCompatActivity
{
	/**
	 * Chooses how touches are handled; the swipe callbacks act only while this is SwipeGesture.
	 */
	enum GestureType
	{
		NoGesture,
		SwipeGesture,
		DoubleTapGesture
	}

	private SimpleExoPlayer player;
	private PlayerView playerView;
	private String videoUri;
	private DefaultTimeBar timeBar;
	private TextView progressText;
	private View middleControls;

	/**
	 * Starts as NoGesture, so swipes are ignored until onStart has built the player and called
	 * enableSwipeGesture.
	 */
	private GestureType gestureType = GestureType.NoGesture;

	/**
	 * Size of the player view, recorded the first time playback reaches STATE_READY; swipe
	 * distances are divided by these values to scale seeks, volume and brightness.
	 */
	private int videoWidth = 0;
	private int videoHeight = 0;

	/**
	 * Playback position in ms. It is seeded from the intent, replaced by saved state, refreshed
	 * from the player in onStop and onSaveInstanceState, and used as the seek target in onStart.
	 */
	private long currentTime;

	private AudioManager audioManager;
	/**
	 * Window whose brightness and keep-screen-on flag the gestures and the player listener change.
	 */
	private Window window;


	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fullscreen_player);

		playerView = findViewById(R.id.player_view);
		View tutorial = findViewById(R.id.tutorial);
		// The overlay keeps showing on every launch until the button below stores this preference
		// as true.
		boolean tutorialCompleted = PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean("player_controls_tutorial_shown", false);
		if(!tutorialCompleted)
		{
			tutorial.setVisibility(View.VISIBLE);
			try
			{
				// The receiver class is resolved by name at run time; if it cannot be loaded, the
				// ClassNotFoundException is printed and no event is sent.
				Intent intent = new Intent(this, Class.forName("bvr.cinemapichollu.videos.EventsReceiver"));
				intent.setAction("bvr.cinemapichollu.LOG_EVENT");
				intent.putExtra("event_name", "tutorial_shown");
				sendBroadcast(intent);
			}
			catch (ClassNotFoundException e)
			{
				e.printStackTrace();
			}
			findViewById(R.id.btn_got_it)
					.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							PreferenceManager.getDefaultSharedPreferences(FullscreenPlayerActivity.this)
									.edit()
									.putBoolean("player_controls_tutorial_shown", true)
									.apply();

							tutorial.setVisibility(View.GONE);
							try
							{
								Intent intent = new Intent(FullscreenPlayerActivity.this, Class.forName("bvr.cinemapichollu.videos.EventsReceiver"));
								intent.setAction("bvr.cinemapichollu.LOG_EVENT");
								intent.putExtra("event_name", "tutorial_completed");
								sendBroadcast(intent);
							}
							catch (ClassNotFoundException e)
							{
								e.printStackTrace();
							}

						}
					});
		}

		// Resume position from the caller in ms, 0 when the extra is missing.
		currentTime = getIntent().getLongExtra("video_current_time", 0);
		Log.d("FullScreenPlayer", String.format(Locale.getDefault(), "received initialTime %d", currentTime));

		// onStart parses this into the media source, so the caller has to supply it.
		videoUri = getIntent().getStringExtra("extra_video_uri");

		timeBar = playerView.findViewById(R.id.exo_progress);
		progressText = playerView.findViewById(R.id.progress_text);
		middleControls = playerView.findViewById(R.id.middle_controls);

		// On this screen the fullscreen button leaves full screen and hands the current position
		// back to the caller.
		ImageView fullscreenButton = playerView.findViewById(R.id.exo_fullscreen);
		fullscreenButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Log.d("FullScreenPlayer", "exit fullscreen btn clicked");
				finishWithResult();
			}
		});

		ProgressBar progressIndicator = playerView.findViewById(R.id.exo_buffering);
		// setBackground needs API 16, so the custom circular buffering drawables are applied only
		// from that level on.
		if (progressIndicator != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			progressIndicator.setProgressDrawable(ContextCompat.getDrawable(this, R.drawable.circular_progress_bar));
			progressIndicator.setIndeterminateDrawable(ContextCompat.getDrawable(this, R.drawable.circular_progress_bar));
			progressIndicator.setBackground(ContextCompat.getDrawable(this, R.drawable.circle_shape));
		}

		playerView.setControllerAutoShow(true);
		playerView.setOnTouchListener(gestureListener);

		// A saved position overrides the intent's, so an activity that is recreated resumes where
		// it was, not at the caller's original time.
		if(savedInstanceState != null)
			currentTime = savedInstanceState.getLong("video_current_time", 0L);
	}

	/**
	 * Turns swipe handling on and caches the window that the brightness gesture and keep-screen-on
	 * flag use.
	 */
	private void enableSwipeGesture()
	{
		gestureType = GestureType.SwipeGesture;
		window = getWindow();
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// This runs after onStart, which has already sought to the value read in onCreate; the
		// value set here only feeds a later onStart.
		super.onRestoreInstanceState(savedInstanceState);
		if(savedInstanceState !=null)
		{
			currentTime = savedInstanceState.getLong("video_current_time", 0L);
			Log.d("FullScreenPlayer", String.format("retrieving current time at %d", currentTime));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Before API 28 this runs before onStop, so the live player is read here too.
		if(player != null)
			currentTime = player.getCurrentPosition();
		outState.putLong("video_current_time", currentTime);
		Log.d("FullScreenPlayer", String.format("saving current time at %d", currentTime));
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// A fresh player for each start. Media is read through the cache from CacheProvider, and
		// on a miss it falls back to a default data source that sends the app name as its user
		// agent.
		player = new SimpleExoPlayer.Builder(this).build();
		SimpleCache cache = CacheProvider.getCache(this);
		DefaultDataSourceFactory userAgentFactory = new DefaultDataSourceFactory(this, getString(R.string.app_name));
		CacheDataSource.Factory cacheDataFactory = new CacheDataSource.Factory().setCache(cache).setUpstreamDataSourceFactory(userAgentFactory);
		MediaSource mediaSource = new ProgressiveMediaSource.Factory(cacheDataFactory).createMediaSource(MediaItem.fromUri(Uri.parse(videoUri)));
		playerView.setPlayer(player);
		player.prepare(mediaSource);
		player.setPlayWhenReady(true);
		player.addListener(playerListener);
		// The seek comes after prepare so playback resumes at currentTime; with 0 it starts from
		// the beginning.
		player.seekTo(currentTime);

		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

		// Swipes are enabled only now that the player and audioManager exist.
		enableSwipeGesture();
	}

	@Override
	public void onStop()
	{
		// The view is detached first, then the position is stored before release, because the next
		// onStart builds a new player from currentTime.
		playerView.setPlayer(null);
		if(player != null)
		{
			currentTime = player.getCurrentPosition();
			player.release();
			player = null;
		}
		Log.d("FullScreenPlayer", "releasing player");
		super.onStop();
	}

	@Override
	public void onBackPressed()
	{
		Log.d("FullScreenPlayer", "back pressed");
		finishWithResult();
	}

	/**
	 * Returns the live position as RESULT_OK under video_current_time, which is the key
	 * MyTubePlayer reads in onActivityResult.
	 */
	void finishWithResult()
	{
		Log.d("FullScreenPlayer", String.format(Locale.getDefault(),"finishing activity with initialTime %d", player.getCurrentPosition()));
		setResult(RESULT_OK, new Intent().putExtra("video_current_time", player.getCurrentPosition()));
		finish();
	}

	/**
	 * Records the view size, hides the middle controls while buffering and keeps the screen on
	 * only while playback is running.
	 */
	Player.Listener playerListener = new Player.Listener()
	{
		@Override
		public void onPlayerStateChanged(boolean playWhenReady, int playbackState)
		{
			// Only the first READY with a zero width records the size; after that videoWidth is
			// nonzero and the branch is skipped.
			if(videoWidth == 0 && playbackState == Player.STATE_READY)
			{
				videoWidth = playerView.getWidth();
				videoHeight = playerView.getHeight();
			}

			switch(playbackState)
			{
				case Player.STATE_BUFFERING:
					middleControls.setVisibility(View.GONE);
					break;
				case Player.STATE_READY:
					middleControls.setVisibility(View.VISIBLE);
					// Falls back to getWindow when enableSwipeGesture has not cached a window yet.
					window = window != null ? window : getWindow();
					if(window != null)
					{
						if(!playWhenReady)
							window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						else
							window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}
					break;
				case Player.STATE_ENDED: // playWhenReady stays true, so the flag is cleared here
					if(window != null)
						window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					break;
			}
		}
	};



	/**
	 * seekDelta and finalTime belong to the current scrub. The start and max levels are captured
	 * in onSwipeStart, so each move is measured from where the swipe began rather than added up.
	 */
	SwipeGestureListener gestureListener = new SwipeGestureListener(true)
	{
		long seekDelta = -1;
		long finalTime = -1;
		int startVolume = 0, maxVolume = 0, startBrightness = 0, maxLevel = 0;
		@Override
		public void onDown()
		{

		}

		@Override
		public void onSwipeStart(Direction swipeDirection)
		{
			// Does nothing until enableSwipeGesture has run.
			if(gestureType != GestureType.SwipeGesture)
				return;

			// horizontal swipe, show progress bar ui and track progress
			if(swipeDirection == Direction.LEFT || swipeDirection == Direction.RIGHT)
			{
				// Playback pauses while scrubbing. onSwipeEnd resumes it once the seek is
				// applied.
				player.setPlayWhenReady(false);
				middleControls.setVisibility(View.GONE);
				progressText.setVisibility(View.VISIBLE);
			}
			else // vertical swipe
			{
				// Brightness is handled on a 0..100 scale. A window with no brightness override
				// reports -1 and shows the system brightness (0..255), so the swipe starts there.
				maxLevel = 100;

				// Example: with no override and a system brightness of 128, startBrightness is 128
				// * 100 / 255 = 50 in integer math.
				WindowManager.LayoutParams params = window.getAttributes();
				if(params != null)
					startBrightness = params.screenBrightness < 0 ?
							Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255) * 100 / 255 :
							(int)(params.screenBrightness * 100);
				// When no AudioManager is held, both values fall back to 100.
				maxVolume = audioManager != null ? audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) : 100;
				startVolume = audioManager != null ? audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) : 100;
				middleControls.setVisibility(View.GONE);
				progressText.setVisibility(View.VISIBLE);
				playerView.showController();
			}
		}

		@Override
		public void onSwipeMove(Direction swipeDirection, Float delta)
		{
			Log.d("FullScreenPlayer", String.format("%s, %f, %d", swipeDirection, delta, videoWidth));

			if(gestureType != GestureType.SwipeGesture)
				return;

			if(swipeDirection == Direction.LEFT || swipeDirection == Direction.RIGHT)
			{
				// A swipe across the full view width covers a clip of up to a minute, and moves
				// 60 s in longer media. Example: videoWidth 1080 and delta 540 give
				// 540 * 60000 / 1080 = 30000 ms.
				seekDelta = player.getDuration() <= 60000 ?
						(long)(player.getDuration() * delta / videoWidth) :
						(long)( delta * 60000.0f / videoWidth);
				// Leftward swipes negate the delta so that they rewind.
				if(swipeDirection == Direction.LEFT)
					seekDelta *= -1.0f;

				// finalTime is clamped to 0..duration, then seekDelta is recomputed so the label
				// shows the distance that can actually be reached. Example: at position 10000 with
				// seekDelta -30000, finalTime clamps to 0 and seekDelta becomes -10000.
				finalTime = player.getCurrentPosition() + seekDelta;
				if(finalTime < 0)
					finalTime = 0;
				else if(finalTime > player.getDuration())
					finalTime = player.getDuration();

				seekDelta = finalTime - player.getCurrentPosition();

				timeBar.setPosition(finalTime);
				playerView.showController();
				String text = DurationFormatter.formatDuration(finalTime, false) + " [" +
						(swipeDirection == Direction.LEFT ? "-" : "+") +
						DurationFormatter.formatDuration(Math.abs(seekDelta), false) + "]";
				Log.d("FullScreenPlayer", text);
				progressText.setText(text);
			}
			else // vertical swipe
			{
				playerView.showController();
				// -1 marks this gesture as not a seek, so onSwipeEnd sends the brightness/volume
				// event instead of seeking.
				finalTime = -1;
				// downX is the touch-down x from SwipeGestureListener. The right half controls
				// volume, and so does any vertical swipe when no window is held; the left half
				// controls brightness.
				if(downX >= (videoWidth / 2) || window == null)// volume control
				{
					// Half the view height spans the whole volume range. Example: maxVolume 15,
					// videoHeight 1000 and delta 250 give 15 * 250 / 500 = 7.5, so an upward swipe
					// from startVolume 5 sets level (int)12.5 = 12.
					float volumeDelta = (maxVolume * delta) / (videoHeight / 2);
					if(swipeDirection == Direction.DOWN)
						volumeDelta *= -1;
					int level = (int)(startVolume + volumeDelta);
					if(level < 0)
						level = 0;
					else if(level > maxVolume)
						level = maxVolume;
					progressText.setText(String.format(getString(R.string.volume), level));
					if(audioManager != null)
						audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, level, 0);
				}
				else if(downX < (videoWidth / 2) && window != null)// brightness control
				{
					// Same scale over 0..100: delta 250 with videoHeight 1000 adds 100 * 250 / 500
					// = 50 points.
					float lightnessDelta = (maxLevel * delta) / (videoHeight / 2);
					if(swipeDirection == Direction.DOWN)
						lightnessDelta *= -1;
					float brightness = startBrightness + lightnessDelta;
					if(brightness < 0)
						brightness = 0;
					else if(brightness > maxLevel)
						brightness = maxLevel;
					progressText.setText(String.format(getString(R.string.brightness), (int)brightness));
					if(window != null)
					{
						WindowManager.LayoutParams params = window.getAttributes();
						if(params != null)
						{
							// Window brightness is a 0..1 fraction, so 50 becomes 0.5; this
							// overrides the system level only for this window.
							params.screenBrightness = brightness / 100;
							window.setAttributes(params);
						}
					}
				}
			}
		}

		@Override
		public void onSwipeEnd(MotionEvent event)
		{
			Log.d("FullScreenPlayer", "onSwipeEnd");
			Log.d("FullScreenPlayer", String.format("finalTime - %d, GestureType - %s", finalTime, gestureType));
			// finalTime is 0 or more only when the last move was horizontal, because vertical
			// moves set it to -1. The seek then resumes the playback that onSwipeStart paused.
			if(finalTime >= 0 && gestureType == GestureType.SwipeGesture)
			{
				player.seekTo(finalTime);
				player.setPlayWhenReady(true);
				Log.d("FullScreenPlayer", String.format("finalTime - %d", finalTime));
				try
				{
					Intent intent = new Intent(FullscreenPlayerActivity.this, Class.forName("bvr.cinemapichollu.videos.EventsReceiver"));
					intent.setAction("bvr.cinemapichollu.LOG_EVENT");
					intent.putExtra("event_name", "seekTo");
					sendBroadcast(intent);
				}
				catch (ClassNotFoundException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				// Every other swipe end is reported as a brightness or volume change.
				try
				{
					Intent intent = new Intent(FullscreenPlayerActivity.this, Class.forName("bvr.cinemapichollu.videos.EventsReceiver"));
					intent.setAction("bvr.cinemapichollu.LOG_EVENT");
					intent.putExtra("event_name", "brightness_or_volume");
					sendBroadcast(intent);
				}
				catch (ClassNotFoundException e)
				{
					e.printStackTrace();
				}
			}
			// The overlay is reset after each swipe end, whichever branch ran.
			progressText.setVisibility(View.GONE);
			middleControls.setVisibility(View.VISIBLE);
		}

		@Override
		public void onSingleTap()
		{

		}

		@Override
		public void onDoubleTap(MotionEvent e)
		{

		}
	};
}
