/*
 * Checks how PLMediaPlayer builds its source and headers. Headers are joined into one string for
 * the engine, and a URL is sent through PLNetworkManager's proxy unless a cache directory is set.
 */
package com.pili.pldroid.player;

import static com.pili.pldroid.player.PlayerTestSupport.paramObject;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PLNetworkManagerTest {

    /**
     * The space in the path shows the URL encoding: it becomes %20 in the proxy URL.
     */
    private static final String URL = "http://media.example/v 1.mp4";

    private final Context context = RuntimeEnvironment.getApplication();
    private PLMediaPlayer player = new PLMediaPlayer(context);

    @After
    public void clearProxy() {
        // The proxy lives in a process-wide singleton, so it is cleared here; otherwise it would
        // rewrite sources in later tests.
        PLNetworkManager.getInstance().setProxy(null, 0);
        player.release();
    }

    @Test
    public void headersReachTheEngine() throws Exception {
        // A LinkedHashMap keeps insertion order, which fixes the order of lines in the expected
        // header string, each ending in CRLF.
        Map<String, String> headers = new LinkedHashMap<String, String>();
        headers.put("User-Agent", "demo");
        headers.put("Referer", "http://media.example/");
        player.setDataSourceWithProxy(URL, headers);
        assertEquals("User-Agent: demo\r\nReferer: http://media.example/\r\n", paramObject(player, 285213189));
    }

    @Test
    public void sourceGoesThroughTheProxyUnlessCached() throws Exception {
        player.setDataSource(URL);
        assertEquals(URL, player.getDataSource());

        PLNetworkManager.getInstance().setProxy("localhost", 8090);
        player.setDataSource(URL);
        assertEquals("http://localhost:8090/http%3A%2F%2Fmedia.example%2Fv%201.mp4", player.getDataSource());

        AVOptions options = new AVOptions();
        options.setString("cache-dir", "/data/cache");
        player.release();
        // The proxy is still set, but a player built with cache-dir gets the URL unchanged.
        player = new PLMediaPlayer(context, options);
        player.setDataSource(URL);
        assertEquals(URL, player.getDataSource());
    }
}
