/*
 * Drives PLVideoTextureView and MeasureHelper under Robolectric on a view built in a live test
 * activity. The measure helper lays the view out at an exact 320x480 and returns its TextureView's
 * size, scales reads the texture's transform, and player reaches the view's private media player
 * by reflection. The tests cover three areas: playing a sample through a hand-fed SurfaceTexture,
 * aspect ratio, split, rotation and mirroring on a fixed 200x100 video size, and MeasureHelper
 * called directly against chosen specs.
 */
package com.pili.pldroid.player.widget;

import static com.pili.pldroid.player.PlayerTestSupport.SAMPLE;
import static com.pili.pldroid.player.PlayerTestSupport.field;
import static com.pili.pldroid.player.PlayerTestSupport.paramObject;
import static com.pili.pldroid.player.PlayerTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import com.pili.pldroid.player.PLMediaPlayer;
import com.pili.pldroid.player.PlayerState;
import com.pili.pldroid.player.common.MeasureHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PLVideoTextureViewTest {

    private static final int EXACT = MeasureSpec.EXACTLY;
    private static final int AT_MOST = MeasureSpec.AT_MOST;
    private static final int UNSPECIFIED = MeasureSpec.UNSPECIFIED;

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final PLVideoTextureView view = new PLVideoTextureView(activity);
    private final TextureView texture = view.getTextureView();

    @After
    public void stopPlayback() {
        view.stopPlayback();
    }

    private PLMediaPlayer player() throws Exception {
        return (PLMediaPlayer) field(BaseVideoView.class, "mediaPlayer").get(view);
    }

    /** The render view's measured size within an exact 320x480. */
    private int[] measure() {
        view.measure(MeasureSpec.makeMeasureSpec(320, EXACT), MeasureSpec.makeMeasureSpec(480, EXACT));
        return new int[]{texture.getMeasuredWidth(), texture.getMeasuredHeight()};
    }

    /**
     * Returns the x and y scale of the texture's transform, which split mode uses to crop.
     */
    private float[] scales() {
        float[] values = new float[9];
        texture.getTransform(new Matrix()).getValues(values);
        return new float[]{values[Matrix.MSCALE_X], values[Matrix.MSCALE_Y]};
    }

    /**
     * Calls MeasureHelper with split mode off and no split size, so only aspect, specs and video
     * size decide the result.
     */
    private static int[] measure(int aspect, int width, int widthMode, int height, int heightMode, int videoWidth, int videoHeight) {
        MeasureHelper.MeasuredSize size = MeasureHelper.measure(aspect, MeasureSpec.makeMeasureSpec(width, widthMode),
                MeasureSpec.makeMeasureSpec(height, heightMode), videoWidth, videoHeight, PLVideoTextureView.SPLIT_MODE_NONE, -1, -1);
        return new int[]{size.width, size.height};
    }

    @Test
    public void playsAVideoPathOnItsSurface() throws Exception {
        activity.setContentView(view);
        // The listener is fed a SurfaceTexture by hand and the instance is kept for the identity
        // check below.
        SurfaceTexture kept = new SurfaceTexture(0);
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(kept, 320, 480);
        view.setVideoPath(SAMPLE);
        PLMediaPlayer player = player();
        waitFor(() -> player.getPlayerState() == PlayerState.PREPARED);
        assertNotNull(paramObject(player, 0));
        // The video size is only known after preparing, so layout is polled until the texture
        // takes the sample's 160x120.
        waitFor(() -> measure()[0] == 160);
        assertArrayEquals(new int[]{160, 120}, measure());
        view.start();
        assertTrue(player.isPlaying());

        // Returning false keeps the SurfaceTexture alive, and on the next availability the view
        // puts the kept one back instead of the new one.
        assertFalse(texture.getSurfaceTextureListener().onSurfaceTextureDestroyed(kept));
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 480);
        assertSame(kept, texture.getSurfaceTexture());
        ((FrameLayout) view.getParent()).removeView(view);
        assertNull(field(PLVideoTextureView.class, "surfaceTexture").get(view));
        assertNull(view.surface);
    }

    @Test
    public void aspectRatioSplitOrientationAndMirrorShapeTheVideo() {
        ((BaseVideoView.RenderView) texture).setVideoSize(200, 100);
        // For a 200x100 video in 320x480: index 0 keeps the video's own size, 1 fits the width
        // (320/2=160), 2 fills the height (480*2=960, overflowing the width), 3 forces 16:9
        // (320*9/16=180) and 4 forces 4:3 (320*3/4=240).
        int[][] sizes = {{200, 100}, {320, 160}, {960, 480}, {320, 180}, {320, 240}};
        for (int aspect = 0; aspect < sizes.length; aspect++) {
            view.setDisplayAspectRatio(aspect);
            assertArrayEquals(sizes[aspect], measure());
        }

        // The 2:1 video fills each split view, cropped along the axis that overflows.
        view.setSplitMode(PLVideoTextureView.SPLIT_MODE_VERTICAL, 300, 200);
        // In 300x200, filling the 200 height with a 2:1 video needs 400 width, so x scales by
        // 400/300=4/3; in 500x200, filling the 500 width needs 250 height, so y scales by
        // 250/200=1.25.
        assertArrayEquals(new int[]{300, 200}, measure());
        assertArrayEquals(new float[]{4f / 3, 1f}, scales(), 0.001f);
        view.setSplitMode(PLVideoTextureView.SPLIT_MODE_HORIZONTAL, 500, 200);
        assertArrayEquals(new int[]{500, 200}, measure());
        assertArrayEquals(new float[]{1f, 1.25f}, scales(), 0.001f);
        view.disableSplitMode();

        view.setDisplayAspectRatio(1);
        view.onFinishInflate();
        // 90 is accepted and 45 is rejected, leaving the 90 rotation in place.
        assertTrue(view.setDisplayOrientation(90));
        assertFalse(view.setDisplayOrientation(45));
        measure();
        // At 90 degrees the bounds swap to 480x320 and the 2:1 video fits at 480x240. The texture
        // is rotated by -90 and shifted down 480, so it shows as 240x480, the size the view itself
        // takes.
        assertArrayEquals(new int[]{240, 480}, new int[]{view.getMeasuredWidth(), view.getMeasuredHeight()});
        assertArrayEquals(new int[]{480, 240}, new int[]{texture.getMeasuredWidth(), texture.getMeasuredHeight()});
        assertEquals(-90f, texture.getRotation(), 0f);
        assertEquals(480f, texture.getTranslationY(), 0f);

        // Mirroring flips the whole view horizontally through a -1 x scale.
        view.setMirror(true);
        assertEquals(-1f, view.getScaleX(), 0f);
    }

    @Test
    public void measureHelperKeepsWithinItsSpecs() {
        // With aspect 1, exact sides are kept and AT_MOST sides cap the fitted size. A 400 width
        // gives a 200 height, capped to 100; a 100 height gives a 200 width, capped to 150; a
        // 400x200 video fits a 100x100 limit at 100x50.
        assertArrayEquals(new int[]{400, 100}, measure(1, 400, EXACT, 100, AT_MOST, 200, 100));
        assertArrayEquals(new int[]{150, 100}, measure(1, 150, AT_MOST, 100, EXACT, 200, 100));
        assertArrayEquals(new int[]{100, 50}, measure(1, 100, AT_MOST, 100, AT_MOST, 400, 200));
        // Unspecified specs take the video's own size, and a 0x0 video takes the exact spec size.
        assertArrayEquals(new int[]{200, 100}, measure(1, 0, UNSPECIFIED, 0, UNSPECIFIED, 200, 100));
        assertArrayEquals(new int[]{300, 200}, measure(1, 300, EXACT, 200, EXACT, 0, 0));
        // With aspect 0 and a zero video width, the width falls back to the exact 300, but the
        // height takes the video's 100 rather than the exact 200.
        assertArrayEquals(new int[]{300, 100}, measure(0, 300, EXACT, 200, EXACT, 0, 100));
    }
}
