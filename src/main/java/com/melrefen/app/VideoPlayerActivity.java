/*
 * Plays one video URL full screen with Media3 ExoPlayer, attaches SubRip subtitle tracks from a
 * JSON list, styles them from intent extras, and reports playback progress to the Capacitor side
 * through VideoPlayer.getInstance(). onCreate reads the extras and calls setupPlayer,
 * setupSubtitles and applySubtitleStyle in that order, because setupSubtitles rebuilds the media
 * item that setupPlayer set. A Handler runnable then polls the player, sending time_update events
 * and one finish event once 85% is reached. onDestroy releases the player, stops the polling and
 * sends destroy. Focus listeners highlight controller views for key-driven navigation.
 */
package com.melrefen.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Dimension;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.PlayerView;

import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoPlayerActivity extends Activity {
    private ExoPlayer player;
    private PlayerView playerView;
    
    // متغیرهای مربوط به ارسال دوره‌ای زمان پخش
    private Handler handler = new Handler();
    /**
     * Polling task, created in onCreate; onDestroy removes it from handler so it stops
     * rescheduling.
     */
    private Runnable updatePositionRunnable;
    /**
     * Milliseconds between progress polls.
     */
    private static final long UPDATE_INTERVAL = 15000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        playerView = new PlayerView(this);
        playerView.setBackgroundColor(getResources().getColor(android.R.color.black));
        playerView.setKeepScreenOn(true);
        setContentView(playerView);

        // Get Data
        Intent intent = getIntent();
        String videoUrl = intent.getStringExtra("VIDEO_URL");
        // Seconds, not milliseconds: it is multiplied by 1000 before seeking.
        int seekTime = intent.getIntExtra("SEEK_TIME", 0);
        String subtitles = intent.getStringExtra("SUBTITLES");
        // Only 16, 20, 28, 36 and 44 have their own sp sizes in applySubtitleStyle; any other
        // value, including this default of 24, gives 16 sp.
        int fontSize = intent.getIntExtra("SUBTITLE_FONT_SIZE", 24);
        String fontColor = intent.getStringExtra("SUBTITLE_TEXT_COLOR");
        // 0 means transparent, 1 half-transparent black, 2 opaque black.
        int bgType = intent.getIntExtra("SUBTITLE_BACKGROUND_COLOR", 0);
        int margin = intent.getIntExtra("SUBTITLE_MARGIN_BOTTOM", 0);

        setupPlayer(videoUrl);
        setupSubtitles(subtitles);
        applySubtitleStyle(fontSize, fontColor, bgType, margin);

        // Runs 500 ms later on the UI thread; an id that findViewById does not find gives null,
        // which applyFocusChange ignores.
        playerView.postDelayed(() -> {
            applyFocusChange(playerView.findViewById(androidx.media3.ui.R.id.exo_play_pause));
            applyFocusChange(playerView.findViewById(androidx.media3.ui.R.id.exo_next));
            applyFocusChange(playerView.findViewById(androidx.media3.ui.R.id.exo_prev));
            applyFocusChange(playerView.findViewById(androidx.media3.ui.R.id.exo_ffwd_with_amount));
            applyFocusChange(playerView.findViewById(androidx.media3.ui.R.id.exo_rew_with_amount));
            applyFocusChange(playerView.findViewById(androidx.media3.ui.R.id.exo_position)); // زمان فعلی
            applyFocusChange(playerView.findViewById(androidx.media3.ui.R.id.exo_settings));
            applyFocusChange(playerView.findViewById(androidx.media3.ui.R.id.exo_subtitle));
            // The progress bar gets a translucent red fill on focus instead of the button
            // drawable.
            applyFocusChange(playerView.findViewById(androidx.media3.ui.R.id.exo_progress), false); // نوار زمان
        }, 500);

        player.prepare();
        // Resume positions of 10 seconds or less start from 0; for example 8 plays from the start,
        // while 90 seeks to 90000 ms.
        if (seekTime > 10) {
            player.seekTo(seekTime * 1000L);
        }
        player.play();
        try {
            // --- Start Monitor Runnable ---
            // هر 15 ثانیه یک بار اجرا میشه

            updatePositionRunnable = new Runnable() {
                @Override
                public void run() {
                    // When the player is paused or released, nothing is sent but the task is still
                    // rescheduled.
                    if (player != null && player.isPlaying()) {
                        long positionMs = player.getCurrentPosition();
                        long duration = player.getDuration();

                        // فقط اگر مدت ویدیو معتبر باشد
                        if (duration > 10000) {
                            // بررسی 85 درصد
                            if (positionMs >= (long) (duration * 0.85)) {
                                // duration must exceed 10000 ms, which skips unknown (negative)
                                // durations. For a 600000 ms video the threshold is 510000 ms.
                                // After finish the early return skips the repost, so polling ends
                                // and no later time_update follows.
                                sendEventToCapacitor("finish", new JSObject());
                                handler.removeCallbacks(updatePositionRunnable);
                                return;
                            }

                            // ارسال زمان فعلی
                            JSObject data = new JSObject();
                            // Whole seconds, truncated: 95500 ms is sent as 95.
                            data.put("time", (int) (positionMs / 1000));
                            sendEventToCapacitor("time_update", data);
                        }
                    }
                    // زمان‌بندی مجدد Runnable
                    handler.postDelayed(this, UPDATE_INTERVAL);
                }
            };
            // First poll runs right away; later ones follow every UPDATE_INTERVAL.
            handler.post(updatePositionRunnable);

        } catch (Exception e){

        }
    }

    /**
     * Views passed here get the drawable highlight used for buttons.
     */
    private void applyFocusChange(View view) {
        applyFocusChange(view, true);
    }

    private void applyFocusChange(View view, boolean isButton) {
        if (view != null) {
            view.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    if (isButton) {
                        // برای دکمه‌ها
                        v.setBackgroundResource(R.drawable.focus_background);
                    } else {
                        // برای نوار زمان (seekbar) رنگ پس زمینه پیش‌فرض برای فوکوس
                        v.setBackgroundColor(Color.parseColor("#80FF0000"));
                    }
                } else {
                    // Losing focus sets the background to transparent for both kinds of view.
                    v.setBackgroundColor(Color.TRANSPARENT);
                }
            });
        }
    }

    /**
     * Events are dropped without notice when no VideoPlayer instance exists or notifyFrontend
     * throws.
     */
    private void sendEventToCapacitor(String eventName, JSObject data) {
        try {
            VideoPlayer videoPlayer = VideoPlayer.getInstance();
            if (videoPlayer != null) {
                videoPlayer.notifyFrontend(eventName, data);
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        // Setting player to null makes any poll that still runs skip the player.
        super.onDestroy();
        if (player != null) {
            player.release();
            player = null;
        }
        handler.removeCallbacks(updatePositionRunnable);
        // ارسال رویداد 'destroy'
        sendEventToCapacitor("destroy", new JSObject());
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // PlayerView sees keys first so remote or D-pad keys drive the controller; keys it does
        // not consume go to the activity.
        if (playerView.dispatchKeyEvent(event)) return true;
        return super.dispatchKeyEvent(event);
    }

    private void setupPlayer(String url) {
        // Extension renderers are preferred over the built-in ones where available, and audio
        // track playback parameters are turned on.
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
                .setEnableAudioTrackPlaybackParams(true);

        DefaultTrackSelector trackSelector = new DefaultTrackSelector(this);
        // The text renderer stays enabled and text tracks with no language tag can be chosen, so
        // unlabelled subtitle files still show.
        trackSelector.setParameters(trackSelector.buildUponParameters()
                .setRendererDisabled(C.TRACK_TYPE_TEXT, false)
                .setSelectUndeterminedTextLanguage(true));

        player = new ExoPlayer.Builder(this, renderersFactory)
                .setTrackSelector(trackSelector)
                .build();

        playerView.setPlayer(player);
        playerView.setUseController(true);
        playerView.setShowSubtitleButton(true);
        playerView.setControllerAutoShow(true);
        // The controller starts hidden; auto-show makes it appear when playback needs it.
        playerView.hideController();


        if (playerView.getSubtitleView() != null) {
            playerView.getSubtitleView().setVisibility(View.VISIBLE);
        }

        MediaItem mediaItem = new MediaItem.Builder().setUri(Uri.parse(url)).build();
        player.setMediaItem(mediaItem);
    }

    private void setupSubtitles(String subtitlesJson) {
        try {
            // A null or empty extra leaves the media item without subtitles.
            if (subtitlesJson == null || subtitlesJson.isEmpty()) return;
            List<MediaItem.SubtitleConfiguration> subtitleConfigurations = new ArrayList<>();
            JSONArray subtitlesArray = new JSONArray(subtitlesJson);
            for (int i = 0; i < subtitlesArray.length(); i++) {
                JSONObject subtitle = subtitlesArray.getJSONObject(i);
                // A missing label or url makes getString throw; the catch then logs and no tracks
                // are attached, including entries that parsed fine.
                String label = subtitle.getString("label");
                String url = subtitle.getString("url");
                // Every entry is treated as SubRip whatever its URL, with its label shown in the
                // subtitle menu.
                subtitleConfigurations.add(
                        new MediaItem.SubtitleConfiguration.Builder(Uri.parse(url))
                                .setMimeType("application/x-subrip")
                                .setLabel(label)
                                .build()
                );
            }
            if (!subtitleConfigurations.isEmpty()) {
                // Builds on the item set in setupPlayer, keeping its URI and adding the subtitles;
                // called before that, the current item would be null.
                MediaItem mediaItem = Objects.requireNonNull(player.getCurrentMediaItem()).buildUpon()
                        .setSubtitleConfigurations(subtitleConfigurations)
                        .build();
                player.setMediaItem(mediaItem);
            }
        } catch (Exception e) {
            Log.e("VideoPlayer", "Error parsing subtitles: " + e.getMessage());
        }
    }

    private void applySubtitleStyle(int fontSize, String textColor, int backgroundType, int marginBottom) {
        if (playerView.getSubtitleView() == null) return;
        Typeface customTypeface = Typeface.createFromAsset(getAssets(), "fonts/IRANYekanWebRegular.ttf");
        // textColor is a hex value with no leading '#', for example FFFF00 for yellow.
        int colorInt = Color.parseColor("#" + textColor);
        int backgroundColorInt = Color.TRANSPARENT;

        if (backgroundType == 1) backgroundColorInt = Color.argb(128, 0, 0, 0);
        else if (backgroundType == 2) backgroundColorInt = Color.argb(255, 0, 0, 0);

        // Edge, window and highlight colours are transparent; the bundled font is used in bold.
        CaptionStyleCompat style = new CaptionStyleCompat(
                colorInt, backgroundColorInt, Color.TRANSPARENT, CaptionStyleCompat.EDGE_TYPE_NONE, Color.TRANSPARENT,
                Typeface.create(customTypeface, Typeface.BOLD)
        );
        playerView.getSubtitleView().setStyle(style);

        // Maps the frontend size to sp; for example 28 gives 19 sp and 44 gives 28 sp.
        int textSizeSP = 16;
        switch (fontSize) {
            case 16: textSizeSP = 12; break;
            case 20: textSizeSP = 14; break;
            case 28: textSizeSP = 19; break;
            case 36: textSizeSP = 25; break;
            case 44: textSizeSP = 28; break;
            default: textSizeSP = 16; break;
        }
        // A fixed size overrides any size the caption style would set.
        playerView.getSubtitleView().setFixedTextSize(Dimension.SP, textSizeSP);

        // A fraction of the view height; for example a margin of 20 lifts subtitles by 12% of the
        // height, and unlisted values leave them at the bottom edge.
        float bottomPadding = 0.0f;
        switch (marginBottom) {
            case 10: bottomPadding = 0.04f; break;
            case 15: bottomPadding = 0.08f; break;
            case 20: bottomPadding = 0.12f; break;
            case 25: bottomPadding = 0.14f; break;
            case 30: bottomPadding = 0.18f; break;
            default: bottomPadding = 0.0f; break;
        }
        playerView.getSubtitleView().setBottomPaddingFraction(bottomPadding);
    }
}
