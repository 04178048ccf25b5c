/*
 * Works out how large a video render view should measure, from the view's measure specs, the
 * video's pixel size, an aspect-ratio mode and split settings. Split mode with a positive offset
 * and size overrides everything. Mode 0 takes the video size as it is. Other modes fit the chosen
 * ratio according to whether each spec is EXACTLY or AT_MOST. The result comes back as an
 * immutable MeasuredSize that also carries the video size, so callers can derive scale factors
 * from both.
 */
package com.pili.pldroid.player.common;

import android.view.View;

import com.pili.pldroid.player.widget.PLVideoTextureView;

public class MeasureHelper {

    /**
     * The width and height fields hold the size chosen for the view; videoWidth and videoHeight
     * are passed through unchanged from the input.
     */
    public static class MeasuredSize {
        public final int width;
        public final int height;
        public final int videoWidth;
        public final int videoHeight;

        public MeasuredSize(int width, int height, int videoWidth, int videoHeight) {
            this.width = width;
            this.height = height;
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
        }
    }

    public static MeasuredSize measure(int aspectRatio, int widthMeasureSpec, int heightMeasureSpec, int videoWidth, int videoHeight, int splitMode, int splitOffset, int splitSize) {
        // getDefaultSize gives the spec size for EXACTLY and AT_MOST and the video size for
        // UNSPECIFIED; these values stand whenever the video size is still unknown.
        int width  = View.getDefaultSize(videoWidth,  widthMeasureSpec);
        int height = View.getDefaultSize(videoHeight, heightMeasureSpec);
        // In split mode, splitOffset becomes the width and splitSize the height, ignoring specs
        // and aspect mode; if either is not positive, normal measuring runs instead.
        if(((splitMode == PLVideoTextureView.SPLIT_MODE_VERTICAL) || (splitMode == PLVideoTextureView.SPLIT_MODE_HORIZONTAL))
                && ((splitOffset > 0) && (splitSize > 0))) {
            width = splitOffset;
            height = splitSize;
        } else {
            // Mode 0 uses the video's own pixel size and returns early; a zero dimension keeps its
            // default size instead.
            if (aspectRatio == 0) {
                if (videoWidth != 0) {
                    width = videoWidth;
                }

                if (videoHeight != 0) {
                    height = videoHeight;
                }

                return new MeasuredSize(width, height, videoWidth, videoHeight);
            }

            // Fitting needs both video dimensions; otherwise the default sizes from getDefaultSize
            // are returned.
            if ((videoWidth > 0) && (videoHeight > 0)) {
                int widthSpecMode = View.MeasureSpec.getMode(widthMeasureSpec);
                int widthSpecSize = View.MeasureSpec.getSize(widthMeasureSpec);
                int heightSpecMode = View.MeasureSpec.getMode(heightMeasureSpec);
                int heightSpecSize = View.MeasureSpec.getSize(heightMeasureSpec);
                if ((widthSpecMode == View.MeasureSpec.EXACTLY) && (heightSpecMode == View.MeasureSpec.EXACTLY)) {
                    // For example, a 1080x1920 exact spec gives 0.5625.
                    float specAspectRatio = (float) widthSpecSize / heightSpecSize;
                    float displayAspectRatio;

                    // Modes 3 and 4 force 16:9 and 4:3; every other mode uses the video's own
                    // ratio.
                    switch (aspectRatio) {
                        case 3:
                            displayAspectRatio = 16.0f / 9.0f;
                            break;
                        case 4:
                            displayAspectRatio = 4.0f / 3.0f;
                            break;
                        default:
                            displayAspectRatio = (float) videoWidth / videoHeight;
                            break;
                    }

                    // An aspect mode outside 1 to 4 matches no case here and keeps the spec sizes
                    // from getDefaultSize.
                    switch (aspectRatio) {
                        // These modes fit inside the box: a target wider than the box fills the
                        // width and shrinks the height. With a 1080x1920 spec and 16:9, 1.778 >
                        // 0.5625, so width is 1080 and height (int)(1080 / 1.778) = 607.
                        case 1:
                        case 3:
                        case 4:
                            boolean shouldBeWider = displayAspectRatio > specAspectRatio;

                            if (shouldBeWider) {
                                width = widthSpecSize;
                                height = (int) (width / displayAspectRatio);
                            } else {
                                height = heightSpecSize;
                                width = (int) (height * displayAspectRatio);
                            }
                            break;
                        // Mode 2 fills the box instead, so the longer side overflows. A 1920x1080
                        // video in a 1080x1920 spec gets height 1920 and width (int)(1920 * 1.778)
                        // = 3413.
                        case 2:
                            shouldBeWider = displayAspectRatio > specAspectRatio;

                            if (shouldBeWider) {
                                height = heightSpecSize;
                                width = (int) (height * displayAspectRatio);
                            } else {
                                width = widthSpecSize;
                                height = (int) (width / displayAspectRatio);
                            }
                            break;
                    }
                } else if (widthSpecMode == View.MeasureSpec.EXACTLY) {
                    // only the width is fixed, adjust the height to match aspect ratio if possible
                    width = widthSpecSize;
                    // Multiplying before dividing keeps integer precision; width 720 with a
                    // 1920x1080 video gives 720 * 1080 / 1920 = 405.
                    height = width * videoHeight / videoWidth;
                    if ((heightSpecMode == View.MeasureSpec.AT_MOST) && (height > heightSpecSize)) {
                        // couldn't match aspect ratio within the constraints
                        height = heightSpecSize;
                    }
                } else if (heightSpecMode == View.MeasureSpec.EXACTLY) {
                    // only the height is fixed, adjust the width to match aspect ratio if possible
                    height = heightSpecSize;
                    // Same integer formula along the other axis; height 405 with a 1920x1080 video
                    // gives width 720.
                    width = height * videoWidth / videoHeight;
                    if ((widthSpecMode == View.MeasureSpec.AT_MOST) && (width > widthSpecSize)) {
                        // couldn't match aspect ratio within the constraints
                        width = widthSpecSize;
                    }
                } else {
                    // neither the width nor the height are fixed, try to use actual video size
                    width = videoWidth;
                    // Starts from the video size and shrinks any side that breaks an AT_MOST
                    // bound, keeping the ratio. Height is checked first, then width. A 1920x1080
                    // video under AT_MOST 1080x1920 keeps height 1080 but then narrows to width
                    // 1080 and height 607.
                    height = videoHeight;
                    if ((heightSpecMode == View.MeasureSpec.AT_MOST) && (height > heightSpecSize)) {
                        // too tall, decrease both width and height
                        height = heightSpecSize;
                        width = height * videoWidth / videoHeight;
                    }
                    if ((widthSpecMode == View.MeasureSpec.AT_MOST) && (width > widthSpecSize)) {
                        // too wide, decrease both width and height
                        width = widthSpecSize;
                        height = width * videoHeight / videoWidth;
                    }
                }
            } else {
                // no size yet, just adopt the given spec sizes
            }
        }
        return new MeasuredSize(width, height, videoWidth, videoHeight);
    }
}
