/*
 * Drives a PLMediaPlayer over the sample file and checks the states it reports and the events its
 * listeners get. Each test starts from the player field and the Events recorder built on it, which
 * sets every listener before the test runs. Listeners are posted to the main looper, so waitFor
 * idles the looper until an expected line appears. Some tests inject engine callbacks with
 * fromNative, and callWhilePreparing holds the engine thread so that calls land during
 * preparation.
 */
package com.pili.pldroid.player;

import static com.pili.pldroid.player.PlayerTestSupport.SAMPLE;
import static com.pili.pldroid.player.PlayerTestSupport.fromNative;
import static com.pili.pldroid.player.PlayerTestSupport.prepareSample;
import static com.pili.pldroid.player.PlayerTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.PowerManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class PLMediaPlayerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private PLMediaPlayer player = new PLMediaPlayer(context);
    private final PlayerTestSupport.Events events = new PlayerTestSupport.Events(player);

    @After
    public void releasePlayer() {
        // Some tests release the player themselves, so it is released here only when it is not
        // already destroyed.
        if (player.getPlayerState() != PlayerState.DESTROYED) {
            player.release();
        }
    }

    @Test
    public void playsTheSampleThroughItsStates() throws Exception {
        prepareSample(player, events);
        assertTrue(events.has("size 160x120"));
        assertEquals(PlayerState.PREPARED, player.getPlayerState());
        assertEquals(1000, player.getDuration());

        player.start();
        assertEquals(PlayerState.PLAYING, player.getPlayerState());
        // Waiting for the position to move gives the pause a running clock to hold; 30 ms later
        // the position must be unchanged.
        waitFor(() -> player.getCurrentPosition() > 0);
        player.pause();
        assertEquals(PlayerState.PAUSED, player.getPlayerState());
        long held = player.getCurrentPosition();
        Thread.sleep(30);
        assertEquals(held, player.getCurrentPosition());

        // Each seek must give exactly one seek event. After the first, the position reads 500, and
        // the second, near the 1000 ms end, must not produce error -4.
        player.seekTo(500);
        waitFor(() -> events.count("seek") == 1);
        assertEquals(500, player.getCurrentPosition());
        player.seekTo(900);
        waitFor(() -> events.count("seek") == 2);
        assertFalse(events.has("error -4"));

        player.start();
        waitFor(() -> events.has("completion"));
        assertEquals(PlayerState.COMPLETED, player.getPlayerState());
        assertEquals(1000, player.getCurrentPosition());
        player.release();
        assertEquals(PlayerState.DESTROYED, player.getPlayerState());
    }

    @Test
    public void loopingPlaysAgainFromTheStart() throws Exception {
        player.setLooping(true);
        prepareSample(player, events);
        player.start();
        // With looping on, reaching the end gives info 8088 and a seek back. The position is then
        // under 500, playback continues, and no completion is reported.
        waitFor(() -> events.has("info 8088") && events.has("seek"));
        assertTrue(player.getCurrentPosition() < 500);
        assertTrue(player.isPlaying());
        assertFalse(events.has("completion"));
    }

    @Test
    public void errorsReachTheApp() throws Exception {
        // An empty source fails with error -1 and state ERROR. The prepareSample after it shows
        // the same player can be opened again after an error.
        player.setDataSource("");
        player.prepareAsync();
        waitFor(() -> events.has("error -1"));
        assertEquals(PlayerState.ERROR, player.getPlayerState());
        prepareSample(player, events);

        player.setDataSource(SAMPLE + ".missing");
        player.prepareAsync();
        waitFor(() -> events.has("error -2"));
        assertEquals(PlayerState.ERROR, player.getPlayerState());

        // After release, setPlaySpeed returns false, and start is answered with error -2008
        // through the error listener.
        player.release();
        assertFalse(player.setPlaySpeed(200));
        player.start();
        waitFor(() -> events.has("error -2008"));
    }

    private interface Calls {
        void run() throws Exception;
    }

    /**
     * Opens the sample and makes the calls while it prepares. The engine thread is held at its
     * prepared event's log line until they are made, as a network source would take longer to
     * open than the sample.
     */
    private void callWhilePreparing(Calls calls) throws Exception {
        // The latch keeps the engine thread waiting until the calls are made. The finally block
        // releases it and restores ShadowLog.stream, so a failing call cannot leave the thread
        // blocked or the hook in place for later tests.
        CountDownLatch called = new CountDownLatch(1);
        ShadowLog.stream = new PrintStream(OutputStream.nullOutputStream()) {
            @Override
            public void println(String line) {
                // The engine thread is held at the prepared event's log line; every other line is
                // dropped.
                if (line.contains("postEventFromNative: 16000001")) {
                    try {
                        called.await();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        };
        try {
            player.setDataSource(SAMPLE);
            player.prepareAsync();
            calls.run();
            // The state is still PREPARING here, which proves the calls were made before the
            // prepared event was handled.
            assertEquals(PlayerState.PREPARING, player.getPlayerState());
        } finally {
            called.countDown();
            ShadowLog.stream = null;
        }
    }

    @Test
    public void callsWhilePreparingRunInOrderAfterPrepared() throws Exception {
        callWhilePreparing(() -> {
            player.start();
            player.pause();
        });
        waitFor(() -> events.has("prepared"));
        // PAUSED, not PLAYING or PREPARED, shows that the queued start and pause both ran after
        // prepared, in the order they were called.
        assertEquals(PlayerState.PAUSED, player.getPlayerState());
    }

    @Test
    public void aQueuedOpenThatFailsLetsTheCallsAfterItRun() throws Exception {
        callWhilePreparing(() -> {
            player.setDataSource("");
            player.prepareAsync();
            player.setDataSource(SAMPLE);
            player.prepareAsync();
        });
        // The failed open reports error -1, yet the open queued after it still runs. So prepared
        // is seen twice: once for the first open and once for the last.
        waitFor(() -> events.count("prepared") == 2);
        assertTrue(events.has("error -1"));
    }

    @Test
    public void wakeLockIsHeldWhilePlaying() throws Exception {
        player.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
        prepareSample(player, events);
        player.start();
        // A partial wake lock is held while playing and let go on pause. Changing the wake mode
        // while playing leaves the newest lock held.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        player.pause();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        player.start();
        player.setWakeMode(context, PowerManager.SCREEN_DIM_WAKE_LOCK);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void engineEventsReachTheApp() throws Exception {
        prepareSample(player, events);
        fromNative("postEventFromNative", player, 354418689, 0, 0, null);
        fromNative("postEventFromNative", player, 354418689, 0, 0, null);
        fromNative("postEventFromNative", player, 402653206, 0, 0, null);
        assertEquals(PlayerState.BUFFERING, player.getPlayerState());
        fromNative("postEventFromNative", player, 402653207, 0, 0, null);
        assertEquals(PlayerState.PLAYING, player.getPlayerState());
        fromNative("postEventFromNative", player, 402653190, 800, 0, null);
        fromNative("postEventFromNative", player, 402653188, 25, 0, null);
        fromNative("postEventFromNative", player, 402653191, 64, 0, null);
        fromNative("postEventFromNative", player, 402653189, 40, 0, null);
        fromNative("postEventFromNative", player, 402653185, 250, 0, null);
        fromNative("postEventFromNative", player, 402653185, 5000, 0, null);
        fromNative("postEventFromNative", player, 285278214, 0, 0, "{\"title\":\"sample\"}");
        shadowOf(Looper.getMainLooper()).idle();

        // The lines after prepared must match in count and order, so any change in how an injected
        // event is translated or dropped shows up here. The looper is idled first because these
        // listeners are posted.
        assertEquals(Arrays.asList("info 3", "info 702", "info 702", "info 701", "info 702",
                "info 20001", "info 20002", "info 20003", "info 20004", "buffering 25", "buffering 100",
                "info 340"), events.lines.subList(events.lines.indexOf("prepared") + 1, events.lines.size()));
        // Bitrate, frame rate and metadata come from the injected events' arguments and JSON
        // payload, read back through the player's getters.
        assertEquals(800, player.getVideoBitrate());
        assertEquals(25, player.getVideoFps());
        assertEquals("sample", player.getMetadata().get("title"));

        fromNative("postEventFromNative", player, 285278216, 0, 0, null);
        assertEquals(PlayerState.RECONNECTING, player.getPlayerState());
        fromNative("postEventFromNative", player, 354418692, 0, 0, null);
        // PLAYING_CACHE counts as playing. The error -3 that follows arrives later through the
        // looper, so the test uses waitFor.
        assertEquals(PlayerState.PLAYING_CACHE, player.getPlayerState());
        assertTrue(player.isPlaying());
        waitFor(() -> events.has("error -3"));

        List<Object> frames = new ArrayList<Object>();
        player.setOnVideoFrameListener((data, a, b, c, d, e) -> frames.addAll(Arrays.asList(data, a, b, c, d, e)));
        player.setOnAudioFrameListener((data, a, b, c, d, e) -> frames.addAll(Arrays.asList(data, a, b, c, d, e)));
        byte[] data = new byte[8];
        // Video frames are reported with the 160x120 video size, and the format argument 16
        // reaches the listener as 1 and 7 as -1. Audio frames carry 0, 0 and 16 in those places.
        fromNative("videoDataFromNative", player, data, 8, 40L, 16);
        fromNative("videoDataFromNative", player, data, 8, 80L, 7);
        fromNative("audioDataFromNative", player, data, 8, 120L);
        assertEquals(Arrays.asList(data, 8, 160, 120, 1, 40L, data, 8, 160, 120, -1, 80L,
                data, 8, 0, 0, 16, 120L), frames);
    }
}
