/*
 * Checks that AVOptions given at construction, the volume, live-stream mode and debug logging
 * reach the engine, by reading and writing engine parameters through PlayerTestSupport. Each test
 * builds its own player in the player field, and releasePlayer frees it afterwards.
 */
package com.pili.pldroid.player;

import static com.pili.pldroid.player.PlayerTestSupport.param;
import static com.pili.pldroid.player.PlayerTestSupport.prepareSample;
import static com.pili.pldroid.player.PlayerTestSupport.paramObject;
import static com.pili.pldroid.player.PlayerTestSupport.setParam;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.pili.pldroid.player.common.PlayerLog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AVOptionsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final AVOptions options = new AVOptions();
    private PLMediaPlayer player;

    /**
     * PlayerLog.level is static, so it is set back to 1 here; otherwise the level one test left
     * would carry into the next.
     */
    @After
    public void releasePlayer() {
        player.release();
        PlayerLog.level = 1;
    }

    @Test
    public void optionsReachTheEngine() throws Exception {
        options.setInteger("log-level", 3);
        options.setInteger("timeout", 10000);
        options.setInteger("cache-buffer-duration", 300);
        options.setInteger("max-cache-buffer-duration", 4000);
        options.setInteger("prefer-format", 2);
        options.setInteger("fast-open", 1);
        options.setString("cache-dir", "/data/cache");
        options.setByteArray("drm-key", new byte[]{1, 2, 3});
        options.setInteger("video-data-callback", 1);
        options.setInteger("audio-render-external", 1);
        player = new PLMediaPlayer(context, options);

        // The log-level option goes to PlayerLog, not to the engine. Each other option is read
        // back under the parameter id the test expects for it, with the string and the byte array
        // read as objects.
        assertEquals(3, PlayerLog.level);
        assertEquals(10000, param(player, 285213184));
        assertEquals(300, param(player, 285213202));
        assertEquals(4000, param(player, 285213201));
        assertEquals(2, param(player, 285212752));
        assertEquals(1, param(player, 33554432));
        assertEquals(5, param(player, 285212768));
        assertEquals("/data/cache", paramObject(player, 285212769));
        assertArrayEquals(new byte[]{1, 2, 3}, (byte[]) paramObject(player, 285213441));

        // Writing 7 first shows that preparing writes these two parameters again: after
        // prepareSample, one must read 0 and the other 1.
        setParam(player, 285213488, 7);
        prepareSample(player, new PlayerTestSupport.Events(player));
        assertEquals(0, param(player, 285213488));
        assertEquals(1, param(player, 285213489));
    }

    @Test
    public void volumeIsCheckedAndSentAgainOnPrepared() throws Exception {
        player = new PLMediaPlayer(context);
        // Volume is kept as a percent, so 0.5 gives 50. The 1.5 call leaves 50 in place, so
        // out-of-range volume is not sent.
        player.setVolume(0.5f, 0.5f);
        assertEquals(50, param(player, 257));
        player.setVolume(1.5f, 1.5f);
        assertEquals(50, param(player, 257));

        // Overwriting the volume parameter with 7 shows that the stored 50 is sent again when the
        // player is prepared.
        setParam(player, 257, 7);
        prepareSample(player, new PlayerTestSupport.Events(player));
        assertEquals(50, param(player, 257));
    }

    @Test
    public void liveStreamRefusesSpeedAndChasesFramesAfterPause() throws Exception {
        options.setInteger("live-streaming", 1);
        player = new PLMediaPlayer(context, options);
        prepareSample(player, new PlayerTestSupport.Events(player));
        // With live-streaming set, a speed change is refused and its parameter stays 0.
        assertFalse(player.setPlaySpeed(200));
        assertEquals(0, param(player, 285212674));

        // A start from prepared leaves the 7 in place. Only a start that follows a pause writes 0,
        // and a later start without a pause leaves the next 7 alone.
        setParam(player, 285212709, 7);
        player.start();
        assertEquals(7, param(player, 285212709));
        player.pause();
        player.start();
        assertEquals(0, param(player, 285212709));
        setParam(player, 285212709, 7);
        player.start();
        assertEquals(7, param(player, 285212709));
    }

    @Test
    public void debugLoggingReachesBothLogs() throws Exception {
        player = new PLMediaPlayer(context);
        // Enabling debug logging sets PlayerLog.level to 0 and the engine parameter to 4;
        // disabling it sets 5 and 0.
        player.setDebugLoggingEnabled(true);
        assertEquals(0, PlayerLog.level);
        assertEquals(4, param(player, 285213472));
        player.setDebugLoggingEnabled(false);
        assertEquals(5, PlayerLog.level);
        assertEquals(0, param(player, 285213472));
    }
}
