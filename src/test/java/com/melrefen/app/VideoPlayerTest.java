/*
 * Tests the video player in two halves. First, launchExoPlayer calls go through Page, and their
 * answers and started intents show how the plugin maps options onto extras. Second,
 * VideoPlayerActivity screens are built from that very intent and checked for media, subtitle
 * style, focus handling and events sent to the page. openScreen joins the halves and records each
 * screen in screens, so closeScreens tears it down after the test. The last test plays a generated
 * silent WAV file and steps both loopers to watch events reach the page until the end.
 */
package com.melrefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.SubtitleView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {
    private static final String LINK = "http://localhost/film.m3u8";
    private static final String SUBTITLES = "[{label: 'فارسی', url: 'http://localhost/fa.srt'}]";
    /**
     * Options shared by most launches: the first test expects each value back as an intent extra,
     * and the style test expects them mapped to subtitle settings.
     */
    private static final String OPTIONS = "{subtitle_font_size: 28, subtitle_text_color: 'FFFF00',"
            + " subtitle_background_color: 1, subtitle_margin_bottom: 15}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<ActivityController<VideoPlayerActivity>> screens = new ArrayList<>();
    private Page page;

    @Before
    public void startApp() {
        page = new Page();
    }

    @After
    public void closeScreens() {
        // Takes every screen still listed through pause, stop and destroy; a test that closes a
        // screen itself removes it from the list first.
        screens.forEach(screen -> screen.pause().stop().destroy());
    }

    @Test
    public void launchExoPlayerOpensThePlayerScreenWithTheCallsData() throws Exception {
        assertTrue(launch(LINK, "120", OPTIONS).getBoolean("success"));

        Intent started = shadowOf(page.controller.get()).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(LINK, started.getStringExtra("VIDEO_URL"));
        // launch sends seek_time as the string '120', yet it is expected here as an int extra.
        assertEquals(120, started.getIntExtra("SEEK_TIME", 0));
        assertEquals("فارسی", new JSONArray(started.getStringExtra("SUBTITLES")).getJSONObject(0).get("label"));
        assertEquals(28, started.getIntExtra("SUBTITLE_FONT_SIZE", 0));
        assertEquals("FFFF00", started.getStringExtra("SUBTITLE_TEXT_COLOR"));
        assertEquals(1, started.getIntExtra("SUBTITLE_BACKGROUND_COLOR", 0));
        assertEquals(15, started.getIntExtra("SUBTITLE_MARGIN_BOTTOM", 0));
    }

    @Test
    public void launchExoPlayerRejectsAMissingLinkAndMissingOrUnreadableOptions() throws Exception {
        JSONObject noLink = page.call("VideoPlayer", "launchExoPlayer", "{options: " + OPTIONS + "}");
        assertEquals("آدرس فایل ویدئو وارد نشده است!", noLink.getJSONObject("error").getString("message"));

        JSONObject noOptions = page.call("VideoPlayer", "launchExoPlayer", "{url: '" + LINK + "'}");
        // Without an options object the call is rejected with a parse error rather than started
        // with defaults.
        assertEquals("Error parsing data", noOptions.getJSONObject("error").getString("message"));

        JSONObject badOptions = launch(LINK, "0", "{subtitle_font_size: 'large'}");
        assertFalse(badOptions.getBoolean("success"));
        assertEquals("Error parsing data", badOptions.getJSONObject("error").getString("message"));
        assertEquals(null, shadowOf(page.controller.get()).getNextStartedActivity());
    }

    @Test
    public void playerScreenPlaysTheLinkWithSubtitlesFromTheSeekTime() throws Exception {
        Player player = playerView(openScreen(LINK, "120")).getPlayer();

        MediaItem.LocalConfiguration media = player.getCurrentMediaItem().localConfiguration;
        assertEquals(Uri.parse(LINK), media.uri);
        MediaItem.SubtitleConfiguration subtitle = media.subtitleConfigurations.get(0);
        assertEquals(Uri.parse("http://localhost/fa.srt"), subtitle.uri);
        assertEquals("فارسی", subtitle.label);
        assertEquals("application/x-subrip", subtitle.mimeType);
        // Seek time is given in seconds and the position in milliseconds, so 120 becomes 120000.
        assertEquals(120_000, player.getCurrentPosition());
        assertTrue(player.getPlayWhenReady());

        // A seek time of 10 is expected to leave playback at the start rather than at 10000 ms.
        assertEquals(0, playerView(openScreen(LINK, "10")).getPlayer().getCurrentPosition());
    }

    @Test
    public void playerScreenStylesTheSubtitlesByTheTables() throws Exception {
        SubtitleView subtitles = playerView(openScreen(LINK, "0")).getSubtitleView();

        // SubtitleView keeps its style and sizes in private fields, which are read here by
        // reflection.
        CaptionStyleCompat style = (CaptionStyleCompat) field(subtitles, "style");
        assertEquals(Color.YELLOW, style.foregroundColor);
        // Background code 1 from OPTIONS is expected as black at alpha 128 of 255.
        assertEquals(Color.argb(128, 0, 0, 0), style.backgroundColor);
        // Font size 28 in OPTIONS is expected to yield 19 sp, converted to pixels with the
        // screen's display metrics for the comparison.
        float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 19, subtitles.getResources().getDisplayMetrics());
        assertEquals(size, (float) field(subtitles, "defaultTextSize"), 0.01f);
        // Margin 15 is expected as a bottom padding of 0.08 of the view's height.
        assertEquals(0.08f, (float) field(subtitles, "bottomPaddingFraction"), 0.0001f);
    }

    @Test
    public void playerScreenMarksTheFocusedControlAndHandsRemoteKeysToThePlayer() throws Exception {
        ActivityController<VideoPlayerActivity> screen = openScreen(LINK, "0");
        PlayerView playerView = playerView(screen);
        // Advances the paused main looper by half a second, so work the screen posted during setup
        // runs before its controls are read.
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);

        View playPause = playerView.findViewById(androidx.media3.ui.R.id.exo_play_pause);
        playPause.getOnFocusChangeListener().onFocusChange(playPause, true);
        assertEquals(R.drawable.focus_background, shadowOf(playPause.getBackground()).getCreatedFromResId());
        playPause.getOnFocusChangeListener().onFocusChange(playPause, false);
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) playPause.getBackground()).getColor());
        View timeBar = playerView.findViewById(androidx.media3.ui.R.id.exo_progress);
        timeBar.getOnFocusChangeListener().onFocusChange(timeBar, true);
        // The focused time bar is expected to show a plain color, with alpha 0x80 over red.
        assertEquals(0x80FF0000, ((ColorDrawable) timeBar.getBackground()).getColor());

        // The key goes to the activity and not to the view, so this shows that the activity passes
        // media keys on to the player.
        screen.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
        assertFalse(playerView.getPlayer().getPlayWhenReady());
    }

    @Test
    public void playerEventsReachThePageUntilFinishThenDestroyOnClose() throws Exception {
        // Subscribes before the screen opens, so events from the very start can reach the page.
        page.send("VideoPlayer", "addListener", "{eventName: 'playerEvent'}");
        File film = folder.newFile("film.wav");
        // Sixty seconds of audio, long enough for three time updates 15 s apart before the finish
        // event.
        writeSilence(film, 60);
        ActivityController<VideoPlayerActivity> screen = openScreen(Uri.fromFile(film).toString(), "0");
        ExoPlayer player = (ExoPlayer) playerView(screen).getPlayer();
        Looper playback = player.getPlaybackLooper();
        // Waits up to 500 rounds, about 5 s of real time, for the player to become ready; each
        // round steps the main looper's clock and drains the playback looper.
        for (int wait = 0; wait < 500 && player.getPlaybackState() != Player.STATE_READY; wait++) {
            Thread.sleep(10); // the file is read on a thread of its own, in real time
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            shadowOf(playback).idle();
        }

        List<String> events = new ArrayList<>();
        String last = shadowOf(page.bridge.getWebView()).getLastEvaluatedJavascript();
        for (int step = 0; step < 800; step++) { // 80 s in steps of 100 ms; checks come every 15 s
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            shadowOf(playback).idle();
            String now = shadowOf(page.bridge.getWebView()).getLastEvaluatedJavascript();
            // A new answer is detected only as a change in the last evaluated script between
            // steps, so at most one answer per 100 ms step is recorded.
            if (!now.equals(last)) {
                JSONObject event = page.lastAnswer().getJSONObject("data");
                // optInt gives 0 when the event's data has no time, which is why finish is
                // expected as "finish 0".
                events.add(event.getString("eventType") + " " + event.getJSONObject("data").optInt("time"));
                last = now;
            }
        }
        int first = Integer.parseInt(events.get(0).split(" ")[1]);
        // The first update's time depends on when playback started, so only its range is fixed;
        // for example, 10 gives 10, 25, 40 and then finish.
        assertTrue(first > 5 && first < 15);
        String[] expected = {"time_update " + first, "time_update " + (first + 15), "time_update " + (first + 30), "finish 0"};
        assertEquals(List.of(expected), events);

        // Removed from screens before being closed here, so closeScreens does not run its teardown
        // a second time.
        screens.remove(screen);
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // Closing the screen is expected to send a destroy event as the last answer.
        assertEquals("destroy", page.lastAnswer().getJSONObject("data").getString("eventType"));
    }

    private JSONObject launch(String url, String seekTime, String options) throws Exception {
        return page.call("VideoPlayer", "launchExoPlayer", "{url: '" + url + "', seek_time: '" + seekTime
                + "', subtitles: " + SUBTITLES + ", options: " + options + "}");
    }

    /** Launches the player as the page does and opens the screen that the call starts. */
    private ActivityController<VideoPlayerActivity> openScreen(String url, String seekTime) throws Exception {
        launch(url, seekTime, OPTIONS);
        Intent started = shadowOf(page.controller.get()).getNextStartedActivity();
        // Built from the started intent, so the screen reads the extras exactly as the plugin
        // wrote them.
        ActivityController<VideoPlayerActivity> screen = Robolectric.buildActivity(VideoPlayerActivity.class, started);
        screens.add(screen);
        return screen.setup();
    }

    private static PlayerView playerView(ActivityController<VideoPlayerActivity> screen) {
        // Expects the activity's content root to hold the PlayerView as its first child; any other
        // layout fails the cast.
        return (PlayerView) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    private static Object field(Object target, String name) throws Exception {
        // getDeclaredField looks only at the object's own class and not at its superclasses, so
        // that class must declare the name itself.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /**
     * A WAV file of μ-law silence, 8000 mono samples a second. No codec here decodes μ-law, so the player
     * plays it on its own clock, which is Robolectric's; PCM would go to Robolectric's AudioTrack, which
     * takes it as fast as it is read, and the position would run ahead of the clock.
     */
    private static void writeSilence(File file, int seconds) throws IOException {
        // One byte per sample at 8000 samples a second, so 60 s gives 480000 bytes.
        int dataSize = 8000 * seconds;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after the first 8 bytes, that is the remaining 36 header
        // bytes plus the data.
        header.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 7).putShort((short) 1).putInt(8000).putInt(8000)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(dataSize);
        byte[] data = new byte[dataSize];
        Arrays.fill(data, (byte) 0xFF);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(header.array());
            out.write(data);
        }
    }
}
