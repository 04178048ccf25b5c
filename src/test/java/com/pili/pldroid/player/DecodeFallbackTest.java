/*
 * Checks what happens when the sample is opened with mediacodec set to 2 and to 1, by comparing
 * the engine object that PLMediaPlayer holds before and after preparation. open sets a surface and
 * a Cookie header first, so the tests can see whether these reach a replacement engine.
 */
package com.pili.pldroid.player;

import static com.pili.pldroid.player.PlayerTestSupport.SAMPLE;
import static com.pili.pldroid.player.PlayerTestSupport.engine;
import static com.pili.pldroid.player.PlayerTestSupport.paramObject;
import static com.pili.pldroid.player.PlayerTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.qiniu.qplayer.mediaEngine.MediaPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DecodeFallbackTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A Surface over a SurfaceTexture, released in releasePlayer along with the player.
     */
    private final Surface surface = new Surface(new SurfaceTexture(0));
    private PLMediaPlayer player;
    private PlayerTestSupport.Events events;

    @After
    public void releasePlayer() {
        player.release();
        surface.release();
    }

    private MediaPlayer open(int mediacodec) throws Exception {
        AVOptions options = new AVOptions();
        options.setInteger("mediacodec", mediacodec);
        player = new PLMediaPlayer(context, options);
        events = new PlayerTestSupport.Events(player);
        player.setSurface(surface);
        player.setDataSourceWithProxy(SAMPLE, Collections.singletonMap("Cookie", "a=1"));
        player.prepareAsync();
        // This is the engine as it is right after prepareAsync, kept for comparison with the one
        // held later.
        return engine(player);
    }

    @Test
    public void automaticModeRebuildsThePlayerInSoftware() throws Exception {
        MediaPlayer hardware = open(2);
        waitFor(() -> events.has("prepared"));
        // The test expects the size to be reported twice with info 802 between, a different engine
        // afterwards, and the source, the header string and the surface (parameter 0) all set on
        // that engine again.
        assertEquals(Arrays.asList("size 160x120", "info 802", "size 160x120", "prepared"), events.lines);
        assertNotSame(hardware, engine(player));
        assertEquals(SAMPLE, player.getDataSource());
        assertEquals("Cookie: a=1\r\n", paramObject(player, 285213189));
        assertSame(surface, paramObject(player, 0));
    }

    @Test
    public void hardwareModeReportsTheFailure() throws Exception {
        MediaPlayer hardware = open(1);
        // With mediacodec 1 the same engine stays, and the app gets error -2003 instead of info
        // 802 or prepared.
        waitFor(() -> events.has("error -2003"));
        assertSame(hardware, engine(player));
        assertFalse(events.has("info 802"));
        assertFalse(events.has("prepared"));
    }
}
