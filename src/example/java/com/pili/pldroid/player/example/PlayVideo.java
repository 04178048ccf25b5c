package com.pili.pldroid.player.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.PLMediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library's example: plays a video file with PLMediaPlayer as an app does, and prints each
 * event with the position and duration. Android here is Robolectric, so it runs as a JUnit class,
 * outside the tests: mvn -q -Pexample test -Dvideo=path/to/video.mp4
 */
@RunWith(RobolectricTestRunner.class)
public class PlayVideo {

    private PLMediaPlayer player;
    private volatile boolean done = false;

    @Test
    public void play() throws Exception {
        String path = System.getProperty("video", "src/test/resources/sample.mp4");
        AVOptions options = new AVOptions();
        options.setInteger("mediacodec", 0);
        options.setInteger("timeout", 10 * 1000 * 1000);
        player = new PLMediaPlayer(RuntimeEnvironment.getApplication(), options);
        player.setOnPreparedListener((mp, cost) -> {
            print("prepared in " + cost + " ms");
            mp.start();
        });
        player.setOnVideoSizeChangedListener((mp, width, height) -> print("video size " + width + "x" + height));
        player.setOnInfoListener((mp, what, extra) -> {
            print("info " + what + ", " + extra);
            return true;
        });
        player.setOnCompletionListener(mp -> {
            print("completion");
            done = true;
        });
        player.setOnErrorListener((mp, errorCode) -> {
            print("error " + errorCode);
            done = true;
            return true;
        });

        System.out.println("playing " + path);
        player.setDataSource(path);
        player.prepareAsync();
        // An app's main looper runs by itself; Robolectric's runs when it is told to.
        for (long end = System.currentTimeMillis() + 60 * 1000; !done && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        player.release();
    }

    private void print(String event) {
        System.out.println(event + " at " + player.getCurrentPosition() + " of " + player.getDuration() + " ms");
    }
}
