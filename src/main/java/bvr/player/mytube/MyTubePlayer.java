/*
 * Embeds a player for one fixed sample URL and hands playback to FullscreenPlayerActivity, either
 * from the fullscreen button or when the device turns to landscape. The player is rebuilt in
 * onStart and released in onStop. currentTime carries the position across that cycle, across saved
 * state and across the full-screen round trip: the position goes out as an intent extra and comes
 * back in onActivityResult. Touches go to a swipe listener that handles only horizontal scrubbing,
 * which pauses playback, previews the target time on the time bar and seeks when the finger lifts.
 */
package bvr.player.mytube;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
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

public class MyTubePlayer extends AppCompatActivity
{
	/**
	 * The only media this screen plays; it is also passed to the full-screen activity as its URI
	 * extra.
	 */
	public static String sampleVideoUrl = "https://storage.googleapis.com/exoplayer-test-media-1/gen-3/screens/dash-vod-single-segment/video-avc-baseline-480.mp4";
	private SimpleExoPlayer player;
	private PlayerView playerView;
	private ImageView fullscreenButton;
	private DefaultTimeBar timeBar;
	private TextView progressText;

	/**
	 * Starts as SwipeGesture, so scrubbing works from the first touch; nothing in this class
	 * changes it.
	 */
	private GestureType gestureType = GestureType.SwipeGesture;

	enum GestureType
	{
		NoGesture,
		SwipeGesture,
		DoubleTapGesture
	}

	/**
	 * videoWidth is recorded at the first READY state and scales horizontal swipe distances into
	 * seek times.
	 */
	private int videoWidth = 0;
	private int videoHeight = 0;

	/**
	 * Position in ms that is kept across player rebuilds, saved state and the full-screen round
	 * trip.
	 */
	private long currentTime = 0;
	private View middleControls;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_player);

		playerView = findViewById(R.id.exo_player_view);
		timeBar = playerView.findViewById(R.id.exo_progress);
		progressText = playerView.findViewById(R.id.progress_text);
		middleControls = playerView.findViewById(R.id.middle_controls);

		fullscreenButton = playerView.findViewById(R.id.exo_fullscreen);
		fullscreenButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				launchFullscreen();
			}
		});

		ProgressBar progressIndicator = playerView.findViewById(R.id.exo_buffering);
		if (progressIndicator != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			progressIndicator.setProgressDrawable(ContextCompat.getDrawable(this, R.drawable.circular_progress_bar));
			progressIndicator.setIndeterminateDrawable(ContextCompat.getDrawable(this, R.drawable.circular_progress_bar));
			progressIndicator.setBackground(ContextCompat.getDrawable(this, R.drawable.circle_shape));
		}
		playerView.setControllerAutoShow(true);
		// Every touch on the player view goes to the swipe listener.
		playerView.setOnTouchListener(gestureListener);

		if(savedInstanceState != null)
			currentTime = savedInstanceState.getLong("video_current_time", 0L);
	}

	private void launchFullscreen()
	{
		// Returns early when no player has been built yet, for example before onStart.
		if(player == null)
			return;
		// pause player while video is playing in fullscreen.
		player.setPlayWhenReady(false);
		Log.d("MyTubePlayer", String.format(Locale.getDefault(), "starting fullscreen with initialTime %d", player.getCurrentPosition()));
		// The request code comes from MyTubePlayerFragment and must match the check in
		// onActivityResult. The extras use the keys that FullscreenPlayerActivity reads in
		// onCreate.
		startActivityForResult(new Intent(this, FullscreenPlayerActivity.class).putExtra("video_current_time", player.getCurrentPosition()).putExtra("extra_video_uri", sampleVideoUrl), MyTubePlayerFragment.VIDEO_FULL_SCREEN);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == MyTubePlayerFragment.VIDEO_FULL_SCREEN && resultCode == RESULT_OK)
		{
			if(data != null)
			{
				// The result arrives after onStart has built the player again, so that player
				// seeks too; currentTime keeps it for the next onStart.
				currentTime = data.getLongExtra("video_current_time", 0L);
				if(player != null)
					player.seekTo(currentTime);
				Log.d("MyTubePlayer", String.format(Locale.getDefault(),"received initialTime from fullscreen %d", currentTime));
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Turning to landscape opens full screen with the current position.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			launchFullscreen();
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState)
	{
		// Reads the key that onSaveInstanceState writes and also applies it to the live player
		// when one exists.
		if(savedInstanceState !=null)
		{
			currentTime = savedInstanceState.getLong("video_current_time", 0L);
			if(player != null)
				player.seekTo(currentTime);
			Log.d("MyTubePlayer", String.format("retrieving current time at %d", currentTime));
		}
		super.onRestoreInstanceState(savedInstanceState, persistentState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// currentTime is refreshed from the player in onStop, and here too, since before API 28
		// this runs before onStop.
		if(player != null)
			currentTime = player.getCurrentPosition();
		outState.putLong("video_current_time", currentTime);
		Log.d("MyTubePlayer", String.format("saving current time at %d", currentTime));
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Same cached progressive source as the full-screen activity, but for the fixed sample
		// URL. The seek resumes from currentTime, which is 0 on a first start.
		player = new SimpleExoPlayer.Builder(this).build();
		SimpleCache cache = CacheProvider.getCache(this);
		DefaultDataSourceFactory userAgentFactory = new DefaultDataSourceFactory(this, getString(R.string.app_name));
		CacheDataSource.Factory cacheDataFactory = new CacheDataSource.Factory().setCache(cache).setUpstreamDataSourceFactory(userAgentFactory);
		MediaSource mediaSource = new ProgressiveMediaSource.Factory(cacheDataFactory).createMediaSource(MediaItem.fromUri(Uri.parse(sampleVideoUrl)));
		playerView.setPlayer(player);
		player.prepare(mediaSource);
		player.setPlayWhenReady(true);
		player.addListener(playerListener);
		player.seekTo(currentTime);
	}

	@Override
	public void onStop()
	{
		// player must be non-null here; onStart builds it before any onStop. The position is
		// stored before release so the next onStart can resume from it.
		playerView.setPlayer(null);
		currentTime = player.getCurrentPosition();
		player.release();
		player = null;
		super.onStop();
	}

	/**
	 * Records the view width once and hides the middle controls while buffering. Unlike the
	 * full-screen activity, it does not touch the keep-screen-on flag.
	 */
	Player.Listener playerListener = new Player.Listener()
	{
		@Override
		public void onPlayerStateChanged(boolean playWhenReady, int playbackState)
		{
			if(videoWidth == 0 && playbackState == Player.STATE_READY)
				videoWidth = playerView.getWidth();

			switch(playbackState)
			{
				case Player.STATE_BUFFERING:
					middleControls.setVisibility(View.GONE);
					break;
				case Player.STATE_READY:
					middleControls.setVisibility(View.VISIBLE);
					break;
			}
		}
	};

	/**
	 * Only horizontal swipes act here; vertical starts and moves fall through with no effect.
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
			if(gestureType != GestureType.SwipeGesture)
				return;

			if(swipeDirection == Direction.LEFT || swipeDirection == Direction.RIGHT)
			{
				// Playback pauses while scrubbing, and onSwipeEnd resumes it after the seek.
				player.setPlayWhenReady(false);
				middleControls.setVisibility(View.GONE);
				progressText.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onSwipeMove(Direction swipeDirection, Float delta)
		{
			Log.d("MyTubePlayer", String.format("%s, %f, %d", swipeDirection, delta, videoWidth));
			if(gestureType != GestureType.SwipeGesture)
				return;

			if(swipeDirection == Direction.LEFT || swipeDirection == Direction.RIGHT)
			{
				// A full-width swipe covers a clip of up to a minute and moves 60 s in longer ones.
				// Example: videoWidth 1080 and delta 270 give 15000 ms.
				seekDelta = player.getDuration() <= 60000 ?
						(long)(player.getDuration() * delta / videoWidth) :
						(long)( delta * 60000.0f / videoWidth);
				if(swipeDirection == Direction.LEFT)
					seekDelta *= -1.0f;

				// finalTime is clamped to 0..duration, then seekDelta is recomputed for the label.
				// Example: at 50000 in a 60000 ms clip with seekDelta +20000, finalTime clamps to
				// 60000 and seekDelta becomes 10000.
				finalTime = player.getCurrentPosition() + seekDelta;
				if(finalTime < 0)
					finalTime = 0;
				else if(finalTime > player.getDuration())
					finalTime = player.getDuration();

				seekDelta = finalTime - player.getCurrentPosition();

				// The time bar previews the target while the player stays at its old position
				// until the swipe ends.
				timeBar.setPosition(finalTime);
				playerView.showController();
				String text = DurationFormatter.formatDuration(finalTime, false) + " [" +
						(swipeDirection == Direction.LEFT ? "-" : "+") +
						DurationFormatter.formatDuration(Math.abs(seekDelta), false) + "]";
				Log.d("MyTubePlayer", text);
				progressText.setText(text);
			}
		}

		@Override
		public void onSwipeEnd(MotionEvent event)
		{
			Log.d("MyTubePlayer", "onSwipeEnd");
			Log.d("MyTubePlayer", String.format("finalTime - %d, GestureType - %s", finalTime, gestureType));
			// The overlay is restored only after a seek, and finalTime is cleared so that a later
			// swipe that never seeks does not seek again.
			if(finalTime >= 0 && gestureType == GestureType.SwipeGesture)
			{
				player.seekTo(finalTime);
				player.setPlayWhenReady(true);
				progressText.setVisibility(View.GONE);
				middleControls.setVisibility(View.VISIBLE);
				Log.d("MyTubePlayer", String.format("finalTime - %d", finalTime));
				finalTime = -1;
			}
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
