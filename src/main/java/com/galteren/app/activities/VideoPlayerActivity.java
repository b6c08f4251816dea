/*
 * Plays one remote stream full screen with ExoPlayer, taking the address, user agent and referrer
 * from the launching intent. onCreate reads the extras and wires the views, onStart builds the
 * player through initializePlayer, and releasePlayer saves the window and position before tearing
 * it down so the next build resumes there. On API 23 and below the player is released in onPause;
 * on newer releases onStop only stops it and onStart prepares it again. Back press either enters
 * picture-in-picture or finishes, and a button toggles between landscape fill and portrait fit.
 */
package com.galteren.app.activities;

import android.annotation.SuppressLint;
import android.app.PictureInPictureParams;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Rational;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Log;
import com.google.android.exoplayer2.util.Util;
import com.swipper.library.Swipper;
import com.galteren.app.R;

public class VideoPlayerActivity extends Swipper {
    /**
     * Extra key that startActivity writes the stream address under and that onCreate and
     * onNewIntent read it back from.
     */
    private static String URL = "url";
    MediaSource mediaSource;
    private PlayerView videoView;
    private ProgressBar loading;
    private TextView textView;
    private ExoPlayer exoPlayer;
    private FrameLayout main_media_frame;
    private ImageView full_screen;
    private boolean fullscreen = true;
    /**
     * Resume point stored by releasePlayer and applied by seekTo in initializePlayer; both start
     * at zero, meaning the start of the first window.
     */
    private int currentWindow = 0;
    private long playbackPosition = 0;
    String url = "";
    String userAgent = "";
    String referrer = "";

    /**
     * Only the error and state callbacks act; the other overrides are empty.
     */
    Player.EventListener playerListener = new Player.EventListener() {
        @Override
        public void onLoadingChanged(boolean isLoading) {
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        }

        @Override
        public void onPlayerError(final ExoPlaybackException error) {
            // After the message, onBackPressed runs first, so the picture-in-picture setting picks
            // its path, and finish follows in either case.
            Toast.makeText(VideoPlayerActivity.this, "can't play this video", Toast.LENGTH_SHORT)
                    .show();
            onBackPressed();
            finish();
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // The spinner and its label show only while buffering and hide once ready; idle and
            // ended leave them as they were.
            switch (playbackState) {
                case Player.STATE_READY:
                    loading.setVisibility(View.GONE);
                    textView.setVisibility(View.GONE);
                    break;
                case Player.STATE_BUFFERING:
                    loading.setVisibility(View.VISIBLE);
                    textView.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
        }

        @Override
        public void onSeekProcessed() {
        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        }

        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        }
    };

    @SuppressLint("InlinedApi")
    private void hideSystemUi() {
        // Immersive sticky lets a swipe show the bars briefly and then hides them again; this runs
        // in every onResume, so the flags are set again each time the activity returns to the
        // foreground.
        videoView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void initializePlayer() {
        // Adaptive selection lets the track selector switch between stream variants by measured
        // bandwidth, which matters for HLS streams with several renditions.
        AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
                new AdaptiveTrackSelection.Factory();
        DefaultLoadControl defaultLoadControl = new DefaultLoadControl();

        exoPlayer = new SimpleExoPlayer.Builder(this, new DefaultRenderersFactory(this))
                .setTrackSelector(new DefaultTrackSelector(videoTrackSelectionFactory))
                .setLoadControl(defaultLoadControl)
                .build();
        videoView.setPlayer(exoPlayer);

        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        // The user agent extra is passed as the application name, and Util.getUserAgent builds the
        // full header value around it with app version and platform details.
        DefaultHttpDataSourceFactory dataSourceFactory =
                new DefaultHttpDataSourceFactory(Util.getUserAgent(this, userAgent));

        // startActivity always supplies this extra, so it is non-null when launched that way; a
        // blank or whitespace-only referrer adds no header.
        if (referrer.trim().length() > 0) {
            dataSourceFactory.getDefaultRequestProperties().set("Referer", referrer);
        }

        Uri videoUri = Uri.parse(url);

        // This is the MediaSource representing the media to be played.
        if (url.contains("m3u8")) {
            // Any address containing m3u8 anywhere, query string included, goes to HLS; a link
            // such as one ending in .mp4 goes to the progressive source, which picks a container
            // extractor from the factory.
            mediaSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(videoUri);
        } else {
            mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory)
                    .createMediaSource(videoUri);
        }

        // playWhenReady and seekTo come before prepare, so playback starts at the saved point as
        // soon as enough is buffered; on first launch that point is window 0 at position 0.
        exoPlayer.setPlayWhenReady(true);
        exoPlayer.addListener(playerListener);
        exoPlayer.seekTo(currentWindow, playbackPosition);
        exoPlayer.prepare(mediaSource);
        Brightness(Orientation.VERTICAL);
        set(VideoPlayerActivity.this);
    }

    private void pausePlayer() {
        exoPlayer.setPlayWhenReady(false);
        exoPlayer.getPlaybackState();
    }

    /**
     * Does nothing when already released. The window and position are kept first, since stop(true)
     * drops them, so that the fresh player that onStart builds after nulling the field resumes there.
     */
    private void releasePlayer() {
        if (exoPlayer != null) {
            currentWindow = exoPlayer.getCurrentWindowIndex();
            playbackPosition = exoPlayer.getCurrentPosition();
            exoPlayer.stop(true);
            exoPlayer.setPlayWhenReady(false);
            exoPlayer.removeListener(playerListener);
            exoPlayer.release();
            exoPlayer = null;
        }
    }

    private void setupActionBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("tv app");
    }

    /**
     * Launch helper that packs the three strings under the keys onCreate reads, so callers never
     * build the intent themselves.
     */
    public static void startActivity(
            Context context,
            String message,
            String userAgent,
            String referrer) {
        Intent intent = new Intent(context, VideoPlayerActivity.class);
        intent.putExtra(URL, message);
        intent.putExtra("userAgent", userAgent);
        intent.putExtra("referrer", referrer);
        context.startActivity(intent);
    }

    private void startPlayer() {
        exoPlayer.setPlayWhenReady(true);
        exoPlayer.getPlaybackState();
    }

    /**
     * On a television, or below API 26, the player is released, keeping its position, and the
     * activity closes. Otherwise the window shrinks to the video view's current shape, so a 1920
     * by 1080 view gives 16:9. An IllegalStateException from the platform is only logged, and the
     * activity stays as it is.
     */
    public void enterPiP() {
        if (((UiModeManager) getSystemService(UI_MODE_SERVICE)).getCurrentModeType() ==
                Configuration.UI_MODE_TYPE_TELEVISION) {
            releasePlayer();
            finish();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                Rational aspectRatio = new Rational(videoView.getWidth(), videoView.getHeight());

                enterPictureInPictureMode(new PictureInPictureParams.Builder()
                        .setAspectRatio(aspectRatio)
                        .build());
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        } else {
            releasePlayer();
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called; the activity closes only through finish here or
        // inside enterPiP, and on API 26 and above it may instead stay alive in the small window.
        if (com.galteren.app.Utils.Util.getPipEnabled(this)) {
            enterPiP();
        } else {
            finish();
        }
        Log.e("app state", "on back");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Icon and resize mode follow the actual rotation so they agree with the toggle below.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            fullscreen = true;
            Log.e("app state", "pip config change to landscape");
            full_screen.setImageResource(R.drawable.ic_fullscreen_skrink);
            videoView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
        } else {
            fullscreen = false;
            Log.e("app state", "pip config change to portrait");
            full_screen.setImageResource(R.drawable.ic_fullscreen_expand);
            videoView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getExtras must be non-null, which holds when launched through startActivity, since it
        // always sets all three extras.
        url = getIntent().getExtras().getString(URL);
        userAgent = getIntent().getExtras().getString("userAgent");
        referrer = getIntent().getExtras().getString("referrer");
        Log.d("url_1", url);
        Log.d("userAgent", "Got Uagent : " + userAgent + ", referrer : " + referrer);

        // Hides the status bar at window level before the layout is set; hideSystemUi adds the
        // immersive flags in onResume.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_attachment_video);
        Log.d("app state", "oncreate");

        videoView = findViewById(R.id.ep_video_view);
        videoView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        loading = findViewById(R.id.loading);
        textView = findViewById(R.id.textView);
        main_media_frame = findViewById(R.id.main_media_frame);
        // Matches the landscape and FILL set above. From here on true means landscape with FILL,
        // false means portrait with FIT.
        fullscreen = true;
        full_screen = findViewById(R.id.exo_fullscreen_icon);
        full_screen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the mode and requests the matching orientation; the icon shows
                // what the next tap does, expand while in portrait and shrink while in landscape.
                if (fullscreen) {
                    fullscreen = false;
                    full_screen.setImageResource(R.drawable.ic_fullscreen_expand);
                    videoView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    fullscreen = true;
                    full_screen.setImageResource(R.drawable.ic_fullscreen_skrink);
                    videoView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }

            }
        });
    }

    @Override
    protected void onDestroy() {
        // The position saved here lives only in this instance, so a newly created activity starts
        // again from zero.
        super.onDestroy();
        releasePlayer();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("app state", "new intent");

        // Only the address is replaced; user agent and referrer keep their earlier values. The
        // saved window and position are not updated here, so the new stream starts from the last
        // point releasePlayer stored, or from zero if it never ran. With no player, only the log
        // line runs.
        if (exoPlayer != null) {
            exoPlayer.release();
            exoPlayer = null;
            url = intent.getExtras().getString(URL);
            initializePlayer();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("app state", "onPause");
        // On API 23 and below the player is torn down at pause, and its position is saved for the
        // rebuild in onStart. Newer releases keep it through pause, so it can play while paused
        // but still visible, as in picture-in-picture or multi-window, and only stop it in onStop.
        if (Util.SDK_INT <= 23) {
            releasePlayer();
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode,
                                              Configuration newConfig) {
    }

    @Override
    public void onResume() {
        super.onResume();
        hideSystemUi();
        Log.d("app state", "onResume");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Builds a player only when none exists, so from API 24 a player kept through onStop is
        // reused rather than rebuilt, and prepared again where stop() left it.
        if (exoPlayer == null) {
            initializePlayer();
        } else {
            exoPlayer.prepare();
        }
        Log.d("app state", "onstart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d("app state", "on stop");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            isInPictureInPictureMode();
        }
        try {
            Log.d("onStop", "exoPlayer stopped");
            // On API 23 and below onPause has already released the player, so exoPlayer is null
            // here and the catch absorbs the NullPointerException. stop() keeps the instance and
            // its position, so onStart prepares it again rather than building a new one.
            exoPlayer.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
