/*
 * Plays VideoPlayerActivity against a local HTTP server that serves byte arrays from media by path
 * and keeps each request's headers in requests. serve builds the server and the files before each
 * test, and start builds the activity from the intent startActivity sends. runUntil steps the main
 * looper while the player's threads load data. ready, meaning the spinner and the text are both
 * hidden, marks that playback has begun. close tears the activity down and stops the server.
 */
package com.galteren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.galteren.app.activities.VideoPlayerActivity;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {
    /**
     * Maps a path to its response body; it is filled before the activity starts and read on the
     * server's thread.
     */
    private final Map<String, byte[]> media = new ConcurrentHashMap<>();
    /**
     * Holds the headers of the latest request for each path; the server's thread writes them and
     * the tests read them.
     */
    private final Map<String, Headers> requests = new ConcurrentHashMap<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private ActivityController<VideoPlayerActivity> controller;
    private VideoPlayerActivity activity;

    @Before
    public void serve() throws Exception {
        // Port 0 takes any free port, which intent reads back; a backlog of 0 leaves the system
        // default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.put(exchange.getRequestURI().getPath(), exchange.getRequestHeaders());
            byte[] body = media.get(exchange.getRequestURI().getPath());
            // Unknown paths, such as /missing.mp4, get a 404 with length -1, which means no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        // Two seconds of silent 8 kHz 16-bit mono PCM.
        ByteBuffer wav = ByteBuffer.allocate(44 + 32000).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length minus 8 bytes; the byte rate of 16000 is 8000 samples
        // times a 2-byte block.
        wav.put(ascii("RIFF")).putInt(36 + 32000).put(ascii("WAVEfmt ")).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put(ascii("data")).putInt(32000);
        media.put("/clip.wav", wav.array());
        // The same bytes under a second path, so a request for it shows which stream was fetched.
        media.put("/other.wav", wav.array());
        // 64 ADTS frames of 16 bytes each: AAC LC, 44.1 kHz, stereo.
        byte[] aac = new byte[64 * 16];
        // Copies the same 7-byte header to the start of each 16-byte frame; the other 9 bytes stay
        // zero.
        for (int i = 0; i < aac.length; i += 16) {
            System.arraycopy(new byte[] {-1, -15, 0x50, -128, 0x02, 0x1F, -4}, 0, aac, i, 7);
        }
        media.put("/seg.aac", aac);
        // One 1.5 s segment, named relative to the playlist so it resolves to /seg.aac on this
        // server; ENDLIST marks the list as complete.
        media.put("/live.m3u8", ascii("#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:1.5,\nseg.aac\n"
                + "#EXT-X-ENDLIST\n"));
    }

    @After
    public void close() {
        // controller is null if the test never called start, and an activity that is already
        // destroyed is not torn down again.
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        server.stop(0);
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    private Intent intent(String path, String referrer) {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        // A throwaway caller; Robolectric records the intent it starts instead of launching it.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        VideoPlayerActivity.startActivity(caller, url, "TestAgent", referrer);
        return shadowOf(caller).getNextStartedActivity();
    }

    private void start(String path, String referrer) {
        controller = Robolectric.buildActivity(VideoPlayerActivity.class, intent(path, referrer));
        // setup takes the activity through create, start and resume before it returns.
        activity = controller.setup().get();
    }

    /** Moves the clock while ExoPlayer's threads work, until done or 20 s of player time. */
    private static boolean runUntil(BooleanSupplier done) throws InterruptedException {
        // At most 1000 steps of 20 ms make 20 s; the real 5 ms sleep gives background threads time
        // between steps.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
        // Checks once more, so a condition met on the last step still counts.
        return done.getAsBoolean();
    }

    private boolean shows(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private boolean ready() {
        // If either the spinner or the text view is shown, this counts as still loading.
        return !shows(R.id.loading) && !shows(R.id.textView);
    }

    private Player player() {
        return ((PlayerView) activity.findViewById(R.id.ep_video_view)).getPlayer();
    }

    @Test
    public void progressiveUrlPlaysWithUserAgentAndReferrer() throws Exception {
        start("/clip.wav", "http://referrer.test/");
        assertTrue(runUntil(this::ready));
        Headers headers = requests.get("/clip.wav");
        assertTrue(headers.getFirst("User-Agent").contains("TestAgent"));
        assertEquals("http://referrer.test/", headers.getFirst("Referer"));
    }

    @Test
    public void m3u8UrlPlaysThroughHlsWithoutBlankReferrer() throws Exception {
        // The referrer is a single space, which is blank, and the test expects no Referer header
        // for it.
        start("/live.m3u8", " ");
        assertTrue(runUntil(this::ready));
        assertTrue(requests.containsKey("/seg.aac"));
        // getFirst gives null when the header is absent.
        assertNull(requests.get("/live.m3u8").getFirst("Referer"));
    }

    @Test
    public void unplayableUrlShowsToastAndCloses() throws Exception {
        // This path is not in media, so the server answers with a 404.
        start("/missing.mp4", "");
        assertTrue(runUntil(activity::isFinishing));
        assertEquals("can't play this video", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newStreamIsPlayedByANewPlayer() throws Exception {
        start("/clip.wav", "");
        assertTrue(runUntil(this::ready));
        Player first = player();
        // Delivers a second intent to the same running activity.
        controller.newIntent(intent("/other.wav", ""));
        // The new player's buffering shows the spinner and text again.
        assertTrue(shows(R.id.loading) && shows(R.id.textView));
        assertTrue(runUntil(this::ready));
        assertTrue(requests.containsKey("/other.wav"));
        // The instance differs, so the new stream did not reuse the first player.
        assertNotSame(first, player());
    }

    @Test
    public void leavingAndReturningResumesWhereItWas() throws Exception {
        start("/clip.wav", "");
        assertTrue(runUntil(this::ready));
        // 1000 ms is halfway into the two-second clip.
        player().seekTo(1000);
        // A full leave and return: the same activity stops and restarts instead of being created
        // again.
        controller.pause().stop().restart().resume();
        assertTrue(runUntil(() -> player().getPlaybackState() == Player.STATE_READY));
        // The check is at least 1000 rather than equal, because playback may move on after
        // resuming.
        assertTrue(player().getCurrentPosition() >= 1000);
    }

    private void assertScreen(int orientation, int resizeMode, int icon) {
        PlayerView video = activity.findViewById(R.id.ep_video_view);
        ImageView fullscreen = activity.findViewById(R.id.exo_fullscreen_icon);
        assertEquals(orientation, activity.getRequestedOrientation());
        assertEquals(resizeMode, video.getResizeMode());
        // getCreatedFromResId tells which drawable resource the icon was set from.
        assertEquals(icon, shadowOf(fullscreen.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void fullscreenIconTogglesOrientationResizeModeAndIcon() {
        // Set before start, so the activity is created in landscape.
        RuntimeEnvironment.setQualifiers("land");
        start("/clip.wav", "");
        View fullscreen = activity.findViewById(R.id.exo_fullscreen_icon);
        // From landscape, the first click asks for portrait with FIT and the expand icon; the
        // second goes back to landscape with FILL and the shrink icon.
        fullscreen.performClick();
        assertScreen(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
                AspectRatioFrameLayout.RESIZE_MODE_FIT, R.drawable.ic_fullscreen_expand);
        fullscreen.performClick();
        assertScreen(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                AspectRatioFrameLayout.RESIZE_MODE_FILL, R.drawable.ic_fullscreen_skrink);
    }

    @Test
    public void rotationSetsIconAndResizeMode() {
        start("/clip.wav", "");
        RuntimeEnvironment.setQualifiers("port");
        // Only the configuration changes here: the resize mode and the icon follow it, while the
        // requested orientation stays landscape in both checks.
        controller.configurationChange();
        assertScreen(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                AspectRatioFrameLayout.RESIZE_MODE_FIT, R.drawable.ic_fullscreen_expand);
        RuntimeEnvironment.setQualifiers("land");
        controller.configurationChange();
        assertScreen(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                AspectRatioFrameLayout.RESIZE_MODE_FILL, R.drawable.ic_fullscreen_skrink);
    }

    private void back(boolean pipEnabled) {
        // commit writes synchronously, so the value is stored before onBackPressed runs.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("pip_enabled", pipEnabled).commit();
        activity.onBackPressed();
    }

    @Test
    public void backEntersPictureInPicture() {
        start("/clip.wav", "");
        back(true);
        assertTrue(activity.isInPictureInPictureMode());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backOnTelevisionReleasesThePlayerAndCloses() {
        start("/clip.wav", "");
        // Switches to television mode after start and before the back press; pip_enabled is still
        // on, yet the activity is expected to close.
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        Player player = player();
        back(true);
        // The player taken before the back press is now idle.
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        assertTrue(activity.isFinishing());
        assertFalse(activity.isInPictureInPictureMode());
    }

    @Test
    public void backWithPictureInPictureOffCloses() {
        start("/clip.wav", "");
        back(false);
        assertTrue(activity.isFinishing());
        assertFalse(activity.isInPictureInPictureMode());
    }

    /**
     * Sends down, move and up at x 100, all with the same timestamp, and returns the window's
     * brightness after the up.
     */
    private float drag(float fromY, float toY) {
        long time = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 100, toY, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 100, toY, 0));
        return activity.getWindow().getAttributes().screenBrightness;
    }

    @Test
    public void verticalDragSetsBrightness() {
        start("/clip.wav", "");
        // Dragging up 200 px must end above 128/255, the system brightness default that the
        // Swipper stub falls back to.
        float raised = drag(300, 100);
        assertTrue(raised > 128 / 255f);
        // Dragging down 150 px from the raised level must lower it.
        assertTrue(drag(100, 250) < raised);
    }
}
