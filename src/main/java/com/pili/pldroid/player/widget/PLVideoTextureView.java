/*
 * Renders video through a TextureView, with rotation, mirroring and split-mode scaling. The first
 * inflated child is measured and laid out with width and height swapped at 90 and 270 degrees,
 * then translated and rotated about its top-left corner so it lands back inside the view's bounds.
 * The inner TextureRenderView sizes itself with MeasureHelper and, in split mode, applies a scale
 * matrix about its centre. The first SurfaceTexture it receives is kept, so attachSurface can hand
 * it back to the TextureView later; releaseSurfaceTexture, called on detach, drops it.
 */
package com.pili.pldroid.player.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.pili.pldroid.player.PLMediaPlayer;
import com.pili.pldroid.player.common.MeasureHelper;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class PLVideoTextureView extends BaseVideoView {
    /**
     * Only VERTICAL and HORIZONTAL change measuring and scaling; NONE resets the scale to
     * identity.
     */
    public static final int SPLIT_MODE_VERTICAL = 4567;
    public static final int SPLIT_MODE_HORIZONTAL = 5678;
    public static final int SPLIT_MODE_NONE = 6789;

    /**
     * One of 0, 90, 180 or 270 degrees, as enforced by setDisplayOrientation.
     */
    private int displayOrientation = 0;
    /**
     * Stays null until onFinishInflate; while null, onMeasure and onLayout defer to the base
     * class.
     */
    private View contentView;
    /**
     * Holds the first texture delivered by the listener; it is freed only by
     * releaseSurfaceTexture.
     */
    private SurfaceTexture surfaceTexture;
    private TextureRenderView textureView;
    private int splitMode = SPLIT_MODE_NONE;
    /**
     * A value of -1 means unset; measuring uses offset and size only when both are positive.
     */
    private int splitOffset = -1;
    private int splitSize = -1;
    private Matrix transformMatrix = new Matrix();
    /**
     * Both set to -1 means no split scaling; otherwise these are the factors last put into
     * transformMatrix.
     */
    private float scaleX = -1;
    private float scaleY = -1;

    public PLVideoTextureView(Context context) {
        super(context);
    }

    public PLVideoTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PLVideoTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PLVideoTextureView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * @return the TextureView used for rendering.
     */
    public TextureView getTextureView() {
        return textureView;
    }

    /**
     * Mirror the view horizontally.
     *
     * @param mirror Need to set to mirror or not.
     */
    public void setMirror(boolean mirror) {
        // A horizontal scale of -1 flips the whole view around its pivot.
        setScaleX(mirror ? -1f : 1f);
    }

    /**
     * Set display orientation of the preview, support 0, 90, 180, 270.
     *
     * @param orientation display orientation, only 0, 90, 180, 270 are supported
     * @return true if display orientation is supported, false otherwise
     */
    public boolean setDisplayOrientation(int orientation) {
        if (orientation != 0 && orientation != 90 && orientation != 180 && orientation != 270) {
            return false;
        }

        orientation = orientation % 360;
        if (displayOrientation != orientation) {
            displayOrientation = orientation;
            // Relayout makes onMeasure and onLayout swap dimensions and reapply the rotation for
            // the new angle.
            requestLayout();
        }
        return true;
    }

    /**
     * Return the display orientation of the preview.
     *
     * @return the display orientation of the preview, in degrees
     */
    public int getDisplayOrientation() {
        return displayOrientation;
    }

    /**
     * Set the split mode of the player.
     *
     * @param splitMode the mode to split
     * @param splitOffset used as the measured width of the render view when split mode is on
     *                    and both values are positive
     * @param splitSize used as the measured height of the render view when split mode is on
     *                  and both values are positive
     */
    public void setSplitMode(int splitMode, int splitOffset, int splitSize) {
        // No layout is requested here, so the new values take effect on the next measure pass.
        this.splitMode = splitMode;
        this.splitOffset = splitOffset;
        this.splitSize = splitSize;
    }

    public void disableSplitMode() {
        this.splitMode = SPLIT_MODE_NONE;
        this.splitOffset = -1;
        this.splitSize =-1;
    }

    @Override
    protected void onFinishInflate() {
        // A top-left pivot makes the rotation set in onMeasure turn the child about its corner,
        // which is what the translations there correct for.
        contentView = getChildAt(0);
        contentView.setPivotX(0.f);
        contentView.setPivotY(0.f);
        super.onFinishInflate();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (contentView == null) {
            super.onLayout(changed, l, t, r, b);
            return;
        }
        int width = r - l;
        int height = b - t;

        // At 90 and 270 degrees the child gets swapped width and height so that, once rotated, it
        // covers the view exactly.
        switch (displayOrientation) {
            case 0:
            case 180:
                contentView.layout(0, 0, width, height);
                break;
            case 90:
            case 270:
                contentView.layout(0, 0, height, width);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (contentView == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int width = 0;
        int height = 0;

        // At 90 and 270 degrees the child is measured with swapped specs and its size is swapped
        // back. A child measured 1920x1080 at 90 degrees makes this view 1080x1920.
        switch (displayOrientation) {
            case 0:
            case 180:
                measureChild(contentView, widthMeasureSpec, heightMeasureSpec);
                width = contentView.getMeasuredWidth();
                height = contentView.getMeasuredHeight();
                break;
            case 90:
            case 270:
                measureChild(contentView, heightMeasureSpec, widthMeasureSpec);
                width = contentView.getMeasuredHeight();
                height = contentView.getMeasuredWidth();
                break;
            default:
                break;
        }
        setMeasuredDimension(width, height);

        // Rotating by -displayOrientation about the top-left corner moves the child out of bounds.
        // At 90 degrees it occupies y from -height to 0, so shifting by height brings it back. At
        // 180 degrees it needs both shifts, and at 270 degrees only the x shift.
        switch (displayOrientation) {
            case 0:
                contentView.setTranslationX(0.f);
                contentView.setTranslationY(0.f);
                break;
            case 90:
                contentView.setTranslationX(0.f);
                contentView.setTranslationY(height);
                break;
            case 180:
                contentView.setTranslationX(width);
                contentView.setTranslationY(height);
                break;
            case 270:
                contentView.setTranslationX(width);
                contentView.setTranslationY(0.f);
                break;
            default:
                break;
        }
        contentView.setRotation(-displayOrientation);
    }

    @Override
    protected void init(Context context) {
        // Created before super.init so that getRenderView already returns a view while the base
        // class initialises.
        textureView = new TextureRenderView(context);
        super.init(context);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The kept texture is released after the base class has handled its detach.
        releaseSurfaceTexture();
    }

    /**
     * Reuse the kept surface texture if there is one, otherwise attach the surface
     * through the base class.
     *
     * @param mp      The PLMediaPlayer to attach surface with.
     * @param surface Surface holds the decoded data from {@link PLMediaPlayer}s
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    protected void attachSurface(PLMediaPlayer mp, Surface surface) {
        // Falls back to the base attach when there is no player, a layout is pending, no texture
        // has been kept, or the API level is below 16, where TextureView.setSurfaceTexture does
        // not exist. Otherwise the kept texture is put back on the TextureView.
        if (mp == null || layoutPending || surfaceTexture == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            super.attachSurface(mp, surface);
            layoutPending = false;
            return;
        }
        textureView.setSurfaceTexture(surfaceTexture);
    }

    public void releaseSurfaceTexture() {
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
            // Also clears the base class's surface, so no Surface over the released texture stays
            // referenced.
            surface = null;
        }
    }

    @Override
    protected void clearDisplay() {
        // Base clearing runs only below API 16 and only when no texture has been kept.
        if (surfaceTexture != null || Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return;
        }
        super.clearDisplay();
    }

    @Override
    protected RenderView getRenderView() {
        return textureView;
    }

    /**
     * Forwards texture lifecycle events to renderCallback, each wrapped in a new Surface. It sizes
     * itself from the outer view's aspect and split settings and writes the shared scale fields.
     */
    protected class TextureRenderView extends TextureView implements RenderView {
        private int videoWidth = 0;
        private int videoHeight = 0;
        private RenderCallback renderCallback;

        /**
         * Constructor of TextureRenderView.
         *
         * @param context A context
         */
        public TextureRenderView(Context context) {
            super(context);
            setSurfaceTextureListener(surfaceListener);
        }

        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            MeasureHelper.MeasuredSize size = MeasureHelper.measure(getDisplayAspectRatio(), widthMeasureSpec, heightMeasureSpec, videoWidth, videoHeight
                    , splitMode, splitOffset, splitSize);
            // With any zero size, the view is sized but no new transform is set, so any previous
            // matrix stays in place.
            if(size.width == 0 || size.height == 0 || size.videoWidth == 0 || size.videoHeight == 0) {
                setMeasuredDimension(size.width, size.height);
                return;
            }

            switch (splitMode) {
                case SPLIT_MODE_VERTICAL: {
                    // The view stretches the video to width x height; this factor restores the
                    // video's ratio at full view height. For a 1080x960 view and a 1920x1080
                    // video, scaleX = 1.778 * 0.889 = 1.580, so the content widens to 1706 and the
                    // sides overflow.
                    scaleX = (size.videoWidth / (float) size.width) * ((float) size.height / size.videoHeight);
                    scaleY = 1.f;

                    // If widening would not overflow the width, the height is scaled instead, so
                    // one axis always fills the view.
                    if ((int)(size.width * scaleX) <= size.width) {
                        scaleX = 1.f;
                        scaleY = (size.videoHeight / (float) size.height) * ((float) size.width / size.videoWidth);
                    }
                    break;
                }
                case SPLIT_MODE_HORIZONTAL: {
                    scaleX = 1.f;
                    // The mirror of vertical mode: the height is scaled first, falling back to the
                    // width when the height would not overflow.
                    scaleY = (size.videoHeight / (float) size.height) * ((float) size.width / size.videoWidth);

                    if ((int)(size.height * scaleY) <= size.height) {
                        scaleX = (size.videoWidth / (float) size.width) * ((float) size.height / size.videoHeight);
                        scaleY = 1.f;
                    }
                    break;
                }
                case SPLIT_MODE_NONE: {
                    scaleX = -1f;
                    scaleY = -1f;
                    break;
                }
                // Other mode values keep the factors from the previous measure.
                default:
                    break;
            }

            if (scaleX == -1f && scaleY == -1f) {
                transformMatrix.setScale(1.f, 1.f);
            } else {
                // Scaling about the centre trims the overflow equally on both sides.
                transformMatrix.setScale(scaleX, scaleY, size.width / 2f ,size.height / 2f);
            }

            setTransform(transformMatrix);

            setMeasuredDimension(size.width, size.height);
        }

        /**
         * Return the view to use, currently this is the TextureView itself.
         *
         * @return A view used to implement RenderView.
         */
        @Override
        public View getView() {
            return this;
        }

        /**
         * Set the video size and request a new layout.
         *
         * @param w video width
         * @param h video height
         */
        @Override
        public void setVideoSize(int w, int h) {
            // Relayout makes onMeasure recompute the size and scale for the new video dimensions.
            videoWidth = w;
            videoHeight = h;
            requestLayout();
        }

        /**
         * Set RenderCallback to listen to the surface status.
         *
         * @param callback Callback with callback-functions.
         */
        @Override
        public void setRenderCallback(RenderCallback callback) {
            renderCallback = callback;
        }

        private SurfaceTextureListener surfaceListener = new SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                // Only the first texture is kept; later ones are still reported to the callback
                // but not stored.
                if (surfaceTexture == null) {
                    surfaceTexture = texture;
                }
                if (renderCallback != null) {
                    renderCallback.onSurfaceCreated(new Surface(texture), width, height);
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
                if (renderCallback != null) {
                    renderCallback.onSurfaceChanged(new Surface(texture), width, height);
                }
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                if (renderCallback != null) {
                    renderCallback.onSurfaceDestroyed(new Surface(texture));
                }
                // Returning false tells the TextureView not to release the texture, leaving it to
                // releaseSurfaceTexture so it can be reused.
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture texture) {
                // do nothing
            }
        };
    }
}
