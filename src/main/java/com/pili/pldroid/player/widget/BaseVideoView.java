/*
 * Shows a PLMediaPlayer's video in a render view that a subclass supplies, added as the first
 * child and filling this layout. The render view reports its surface through renderCallback, which
 * stores the surface and passes it to the current player. setVideoPath makes a new player and
 * hands it any stored surface at once, so the surface may be created before or after a video is
 * opened. Video size changes go from the player to the render view, and stopPlayback releases the
 * player and blanks the last frame.
 */
package com.pili.pldroid.player.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.View;
import android.widget.FrameLayout;

import com.pili.pldroid.player.PLMediaPlayer;
import com.pili.pldroid.player.common.PlayerLog;

import java.io.IOException;

/**
 * A view that owns a PLMediaPlayer and shows its video through the render view that a subclass
 * gives in getRenderView().
 */
public abstract class BaseVideoView extends FrameLayout {

    private static final String TAG = "BaseVideoView";

    /**
     * The render view's current surface, from onSurfaceCreated.
     */
    protected Surface surface = null;
    /**
     * True from when a player is opened until it has got the surface through attachSurface.
     */
    protected boolean layoutPending = false;

    private PLMediaPlayer mediaPlayer = null;
    /**
     * 0 the video's own size, 1 fit inside the view, 2 cover the view, 3 16:9, 4 4:3.
     */
    private int displayAspectRatio = 0;

    public BaseVideoView(Context context) {
        super(context);
        init(context);
    }

    public BaseVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BaseVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BaseVideoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * getRenderView is called here while a subclass is still being constructed, so it must not
     * depend on the subclass's own field initializers. It is also called twice, so it must return
     * the same view each time. renderCallback is already set, since field initializers run before
     * this body.
     */
    protected void init(Context context) {
        getRenderView().setRenderCallback(renderCallback);
        addView(getRenderView().getView(), 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected abstract RenderView getRenderView();

    /**
     * A null player is skipped, so a surface that arrives before any video is opened is only kept
     * in the surface field.
     */
    protected void attachSurface(PLMediaPlayer mp, Surface surface) {
        if (mp != null) {
            mp.setSurface(surface);
        }
    }

    /**
     * Hiding and showing the render view drops its last frame.
     */
    protected void clearDisplay() {
        View view = getRenderView().getView();
        view.setVisibility(INVISIBLE);
        view.setVisibility(VISIBLE);
    }

    public int getDisplayAspectRatio() {
        return displayAspectRatio;
    }

    /**
     * The value is not checked against 0 to 4. requestLayout makes the render view measure itself
     * again under the new mode.
     */
    public void setDisplayAspectRatio(int ratio) {
        displayAspectRatio = ratio;
        getRenderView().getView().requestLayout();
    }

    public void setVideoPath(String path) {
        mediaPlayer = new PLMediaPlayer(getContext());
        mediaPlayer.setOnVideoSizeChangedListener(new PLMediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(PLMediaPlayer mp, int width, int height) {
                getRenderView().setVideoSize(width, height);
            }
        });
        // A failed setDataSource is only logged; the surface is still attached and preparation
        // still starts.
        try {
            mediaPlayer.setDataSource(path);
        } catch (IOException e) {
            PlayerLog.error(TAG, "setDataSource failed: " + e.getMessage());
        }
        layoutPending = true;
        // If the surface comes later, onSurfaceCreated attaches it instead.
        if (surface != null) {
            attachSurface(mediaPlayer, surface);
        }
        mediaPlayer.prepareAsync();
    }

    public void start() {
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    public void pause() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }

    public void stopPlayback() {
        if (mediaPlayer != null) {
            // The player is stopped and released before the field is cleared, so start and pause
            // do nothing until the next setVideoPath.
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        clearDisplay();
    }

    private RenderCallback renderCallback = new RenderCallback() {
        @Override
        public void onSurfaceCreated(Surface created, int width, int height) {
            surface = created;
            attachSurface(mediaPlayer, created);
        }

        @Override
        public void onSurfaceChanged(Surface changed, int width, int height) {
        }

        @Override
        public void onSurfaceDestroyed(Surface destroyed) {
            // Only the field is cleared; the player keeps the surface it was given.
            surface = null;
        }
    };

    public interface RenderView {
        View getView();

        void setVideoSize(int width, int height);

        void setRenderCallback(RenderCallback callback);
    }

    public interface RenderCallback {
        void onSurfaceCreated(Surface surface, int width, int height);

        void onSurfaceChanged(Surface surface, int width, int height);

        void onSurfaceDestroyed(Surface surface);
    }
}
