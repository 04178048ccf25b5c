package com.pili.pldroid.player;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.qiniu.qplayer.mediaEngine.MediaPlayer;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Reaches the engine as the native side does, and records what a PLMediaPlayer reports to the
 * app's listeners.
 */
public final class PlayerTestSupport {

    public static final String SAMPLE = new File("src/test/resources/sample.mp4").getAbsolutePath();

    private PlayerTestSupport() {
    }

    /** Runs the main looper, where the player posts its listeners, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    /** Opens the sample and waits until the app is told that it is prepared. */
    public static void prepareSample(PLMediaPlayer player, Events events) throws Exception {
        player.setDataSource(SAMPLE);
        player.prepareAsync();
        waitFor(() -> events.has("prepared"));
    }

    public static MediaPlayer engine(PLMediaPlayer player) throws Exception {
        return (MediaPlayer) field(PLMediaPlayer.class, "mediaPlayer").get(player);
    }

    /** The int that the engine keeps for the parameter. */
    public static int param(PLMediaPlayer player, int id) throws Exception {
        return (Integer) nativeMethod("nativeGetParam", int.class, int.class, Object.class)
                .invoke(engine(player), context(player), id, 0, null);
    }

    /** The object that the engine keeps for the parameter; 0 is the view. */
    public static Object paramObject(PLMediaPlayer player, int id) throws Exception {
        Object[] argv = new Object[1];
        nativeMethod("nativeGetParam", int.class, int.class, Object.class)
                .invoke(engine(player), context(player), id, 0, argv);
        return argv[0];
    }

    /** Sets a parameter, so that a test can tell whether the player sends it again. */
    public static void setParam(PLMediaPlayer player, int id, int value) throws Exception {
        nativeMethod("nativeSetParam", int.class, int.class, Object.class)
                .invoke(engine(player), context(player), id, value, null);
    }

    /** Calls one of MediaPlayer's static callbacks, as the engine does. */
    public static void fromNative(String callback, PLMediaPlayer player, Object... args) throws Exception {
        for (Method method : MediaPlayer.class.getDeclaredMethods()) {
            if (method.getName().equals(callback)) {
                Object[] all = new Object[args.length + 1];
                all[0] = new WeakReference<MediaPlayer>(engine(player));
                System.arraycopy(args, 0, all, 1, args.length);
                method.setAccessible(true);
                method.invoke(null, all);
            }
        }
    }

    private static long context(PLMediaPlayer player) throws Exception {
        return (Long) field(MediaPlayer.class, "mNativeContext").get(engine(player));
    }

    private static Method nativeMethod(String name, Class<?>... types) throws Exception {
        Class<?>[] all = new Class<?>[types.length + 1];
        all[0] = long.class;
        System.arraycopy(types, 0, all, 1, types.length);
        Method method = MediaPlayer.class.getDeclaredMethod(name, all);
        method.setAccessible(true);
        return method;
    }

    public static Field field(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** What the app's listeners got, one line each, such as "info 3" or "error -2". */
    public static class Events {
        public final List<String> lines = Collections.synchronizedList(new ArrayList<String>());

        public Events(PLMediaPlayer player) {
            player.setOnPreparedListener((mp, cost) -> lines.add("prepared"));
            player.setOnVideoSizeChangedListener((mp, width, height) -> lines.add("size " + width + "x" + height));
            player.setOnInfoListener((mp, what, extra) -> lines.add("info " + what) || true);
            player.setOnErrorListener((mp, code) -> lines.add("error " + code));
            player.setOnSeekCompleteListener(mp -> lines.add("seek"));
            player.setOnCompletionListener(mp -> lines.add("completion"));
            player.setOnBufferingUpdateListener((mp, percent) -> lines.add("buffering " + percent));
        }

        public boolean has(String line) {
            return lines.contains(line);
        }

        public int count(String line) {
            return Collections.frequency(new ArrayList<String>(lines), line);
        }
    }
}
