/*
 * Wraps the engine MediaPlayer behind a player API of its own. The constructor builds the engine
 * and registers the wrapper's own callback objects. Those objects forward each engine event to
 * whichever user listener is set at that moment, passing the wrapper as the source. The wrapper
 * keeps the source URL, headers, display target and options. When hardware decoding fails while
 * decodeMode is 2, the error callback uses them to switch to software decoding and rebuild the
 * engine on the main thread. The stopped flag tracks the prepareAsync and stop calls so that
 * release stops playback first when needed.
 */
package com.pili.pldroid.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.pili.pldroid.player.common.PlayerLog;
import com.qiniu.qplayer.mediaEngine.MediaPlayer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class PLMediaPlayer {

    private static final String TAG = "PLMediaPlayer";

    /**
     * The current engine instance; restartPlayback releases it and replaces it, so every
     * delegating method acts on whichever instance was built last.
     */
    private MediaPlayer mediaPlayer;
    private Context appContext;

    /**
     * Read from the "mediacodec" option and defaulting to 0. Only the value 2 enables the
     * automatic fallback in errorListener, which sets it back to 0.
     */
    private int decodeMode = 0;
    /**
     * Starts true, is cleared only once prepareAsync returns without throwing, and is set again by
     * stop; release reads it to decide whether to call stop. restartPlayback does not change it.
     */
    private boolean stopped = true;
    /**
     * Holds the URL after any proxy rewrite, so a rebuilt engine opens the same rewritten address.
     */
    private String dataSourceUrl = null;
    private Map<String, String> dataSourceHeaders = null;
    /**
     * displayHolder and surfaceTarget are kept only for restartPlayback; when both are set, the
     * holder wins.
     */
    private SurfaceHolder displayHolder = null;
    private Surface surfaceTarget = null;
    /**
     * Never null after construction, and the "mediacodec" entry is overwritten during fallback so
     * the rebuilt engine starts in software mode.
     */
    private AVOptions avOptions = null;

    public PLMediaPlayer(Context context) {
        this(context, null);
    }

    /**
     * The engine receives the caller's options exactly as passed, which may be null, while
     * avOptions always holds an object for later lookups such as "cache-dir" and for
     * restartPlayback.
     */
    public PLMediaPlayer(Context context, AVOptions options) {
        appContext = context.getApplicationContext();
        avOptions = (options != null) ? options: new AVOptions();
        decodeMode = avOptions.getInteger("mediacodec", 0);
        initPlayer(options);
    }

    /**
     * Called by the constructor and again by restartPlayback. The listener fields are instance
     * initializers, so Java assigns them before any constructor body runs and they are already
     * non-null here. Registering the wrapper's own objects means later calls to setOn...Listener
     * take effect without touching the engine.
     */
    private void initPlayer(AVOptions options) {
        mediaPlayer = new MediaPlayer(appContext, options);
        mediaPlayer.setOnPreparedListener(preparedListener);
        mediaPlayer.setOnInfoListener(infoListener);
        mediaPlayer.setOnErrorListener(errorListener);
        mediaPlayer.setOnCompletionListener(completionListener);
        mediaPlayer.setOnBufferingUpdateListener(bufferingListener);
        mediaPlayer.setOnSeekCompleteListener(seekCompleteListener);
        mediaPlayer.setOnVideoSizeChangedListener(videoSizeListener);
        mediaPlayer.setOnVideoFrameListener(videoFrameListener);
        mediaPlayer.setOnAudioFrameListener(audioFrameListener);
        setAVOptions(options);

    }
    /**
     * Stops first only if prepareAsync succeeded and stop has not been called since; the engine is
     * released either way.
     */
    public void release() {
        if (!stopped) {
            stop();
        }
        mediaPlayer.release();
    }
    public void setDebugLoggingEnabled(boolean enable) {
        mediaPlayer.setDebugLoggingEnabled(enable);
    }

    public PlayerState getPlayerState() {
        return mediaPlayer.getPlayerState();
    }

    public HashMap<String, String> getMetadata() {
        return mediaPlayer.getMetadata();
    }

    private void setAVOptions(AVOptions options) {
        if (options == null) return;
        mediaPlayer.setAVOptions(options);
    }

    public long getRtmpAudioTimestamp() {
        return mediaPlayer.getRtmpAudioTimestamp();
    }
    public long getRtmpVideoTimestamp() {
        return mediaPlayer.getRtmpVideoTimestamp();
    }
    /**
     * The holder is also stored so that a rebuilt engine can be attached to the same display.
     */
    public void setDisplay(SurfaceHolder sh) {
        mediaPlayer.setDisplay(sh);
        displayHolder = sh;
    }
    public void setSurface(Surface surface) {
        mediaPlayer.setSurface(surface);
        surfaceTarget = surface;
    }
    public void setWakeMode(Context context, int mode) {
        mediaPlayer.setWakeMode(context, mode);
    }
    /**
     * Has no effect apart from logging a warning.
     */
    public void setScreenOnWhilePlaying(boolean screenOn) {
        PlayerLog.warn(TAG, "not implemented !");
    }
    public void setDataSource(String path) throws IOException
    {
        setDataSourceWithProxy(path, null);
    }
    /**
     * The path is rewritten to a proxy URL only when the network manager has the proxy enabled and
     * no "cache-dir" option is set. The URL and the headers, which may be null, are stored only
     * after the engine accepts them.
     */
    public void setDataSourceWithProxy(String path, Map<String, String> headers) throws IOException
    {
        String playUrl = path;
        if (PLNetworkManager.getInstance().isProxyEnabled() && avOptions.getString("cache-dir") == null) {
            playUrl = PLNetworkManager.getInstance().toProxyUrl(path);
        }
        mediaPlayer.setDataSource(playUrl, headers);
        dataSourceUrl = playUrl;
        dataSourceHeaders = headers;
    }

    public String getDataSource() {
        return mediaPlayer.getDataSource();
    }

    /**
     * stopped is cleared after the engine call, so an IllegalStateException leaves it true.
     */
    public void prepareAsync() throws IllegalStateException {
        mediaPlayer.prepareAsync();
        stopped = false;
    }

    public boolean setPlaySpeed(int speedX100) {
        return mediaPlayer.setPlaySpeed(speedX100);
    }

    /**
     * Only leftVolume reaches the engine, which takes a single volume value; rightVolume is not
     * forwarded.
     */
    public void setVolume(float leftVolume, float rightVolume) {
        mediaPlayer.setVolume(leftVolume);
    }
    public void start() throws IllegalStateException {
        mediaPlayer.start();

    }
    public void pause() throws IllegalStateException {
        mediaPlayer.pause();
    }
    public void stop() throws IllegalStateException {
        mediaPlayer.stop();
        stopped = true;
    }
    // Rebuilds the underlying player with the current options and source, on the main thread.
    private void restartPlayback() {
        // Posting to the main looper makes the rebuild run later on the main thread, even when the
        // error callback fires on another thread. The old engine is stopped and released before
        // initPlayer overwrites the field. The steps then go source, display, prepareAsync. Any
        // exception along the way is printed and reported once to the user error listener as
        // MEDIA_ERROR_UNKNOWN.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    initPlayer(avOptions);
                    // With no stored headers, the single-argument setDataSource overload is used.
                    if (dataSourceHeaders == null) {
                        mediaPlayer.setDataSource(dataSourceUrl);
                    } else {
                        mediaPlayer.setDataSource(dataSourceUrl, dataSourceHeaders);
                    }
                    // At most one output is reattached, and the SurfaceHolder takes precedence
                    // over a bare Surface.
                    if (displayHolder != null) {
                        mediaPlayer.setDisplay(displayHolder);
                    } else if (surfaceTarget != null) {
                        mediaPlayer.setSurface(surfaceTarget);
                    }
                    mediaPlayer.prepareAsync();
                } catch (Exception e) {
                    e.printStackTrace();
                    notifyError();
                }
            }
        });
    }

    /**
     * Used only by restartPlayback; it does nothing when no user error listener is set.
     */
    private void notifyError() {
        if (userErrorListener != null) {
            userErrorListener.onError(this, MEDIA_ERROR_UNKNOWN);
        }
    }

    /**
     * The position is narrowed to int, so values above Integer.MAX_VALUE, about 24.8 days in
     * milliseconds, wrap around.
     */
    public void seekTo(long msec) throws IllegalStateException {
        mediaPlayer.seekTo((int)msec);
    }
    /**
     * Delegates to release, so the engine is released and not rebuilt.
     */
    public void reset() {
        release();
    }
    public int getVideoWidth() {
        return mediaPlayer.getVideoWidth();
    }
    public int getVideoHeight() {
        return mediaPlayer.getVideoHeight();
    }

    public long getVideoBitrate() { return mediaPlayer.getVideoBitrate(); }

    public int getVideoFps() { return mediaPlayer.getVideoFps(); }

    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }
    public long getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }
    public long getDuration() {
        return mediaPlayer.getDuration();
    }
    public void setLooping(boolean looping) { mediaPlayer.setLooping(looping); }
    public boolean isLooping() { return mediaPlayer.isLooping(); }

    //******************** Listener *************************//
    private MediaPlayer.VideoSizeChangedListener videoSizeListener = new MediaPlayer.VideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged2(MediaPlayer player, int width, int height) {
            if (userVideoSizeListener != null) {
                userVideoSizeListener.onVideoSizeChanged(PLMediaPlayer.this, width, height);
            }
        }
    };

    /**
     * preparedTime is passed to the user listener unchanged as its int argument.
     */
    private MediaPlayer.PreparedListener preparedListener = new MediaPlayer.PreparedListener() {
        @Override
        public void onPrepared2(MediaPlayer player, int preparedTime) {
            if (userPreparedListener != null) {
                userPreparedListener.onPrepared(PLMediaPlayer.this, preparedTime);
            }
        }
    };

    private MediaPlayer.SeekCompleteListener seekCompleteListener = new MediaPlayer.SeekCompleteListener() {
        @Override
        public void onSeekComplete2(MediaPlayer player) {
            if (userSeekCompleteListener != null) {
                userSeekCompleteListener.onSeekComplete(PLMediaPlayer.this);
            }
        }
    };

    /**
     * Always reports the event as handled to the engine; the user listener's boolean result is
     * ignored.
     */
    private MediaPlayer.InfoListener infoListener = new MediaPlayer.InfoListener() {
        @Override
        public boolean onInfo2(MediaPlayer player, int what, int extra) {
            if (userInfoListener != null) {
                userInfoListener.onInfo(PLMediaPlayer.this, what, extra);
            }
            return true;
        }
    };

    private MediaPlayer.BufferingUpdateListener bufferingListener = new MediaPlayer.BufferingUpdateListener() {
        @Override
        public void onBufferingUpdate2(MediaPlayer player, int percent) {
            if (userBufferingListener != null) {
                userBufferingListener.onBufferingUpdate(PLMediaPlayer.this, percent);
            }
        }
    };

    private MediaPlayer.CompletionListener completionListener = new MediaPlayer.CompletionListener() {
        @Override
        public void onCompletion2(MediaPlayer player) {
            if (userCompletionListener != null) {
                userCompletionListener.onCompletion(PLMediaPlayer.this);
            }
        }
    };

    // idx 0: YUV420P     1: JPEG    2: SEI
    public static final int VIDEO_FORMAT_YUV420P = 0;
    public static final int VIDEO_FORMAT_JPEG = 1;
    public static final int VIDEO_FORMAT_SEI = 2;

    /**
     * Frame buffers and their parameters are forwarded as received, with no copying or conversion
     * in this class; the format argument matches the VIDEO_FORMAT constants.
     */
    private MediaPlayer.VideoFrameListener videoFrameListener = new MediaPlayer.VideoFrameListener() {
        @Override
        public void onVideoFrame(byte[] data, int videoFormat, int videoSarNum, int videoSarDen, int width, long size) {
            if (userVideoFrameListener != null) {
                userVideoFrameListener.onVideoFrameAvailable(data, videoFormat, videoSarNum, videoSarDen, width, size);
            }
        }
    };

    /**
     * The engine's timestamp argument arrives at the user callback in the parameter named
     * timeDelta.
     */
    private MediaPlayer.AudioFrameListener audioFrameListener = new MediaPlayer.AudioFrameListener() {
        @Override
        public void onAudioFrame(byte[] dataArg, int sampleRateArg, int channelsArg, int sampleFormatArg, int bitsPerSampleArg, long timestamp) {
            if (userAudioFrameListener != null) {
                userAudioFrameListener.onAudioFrameAvailable(dataArg, sampleRateArg, channelsArg, sampleFormatArg, bitsPerSampleArg, timestamp);
            }
        }
    };


    /**
     * Error code 0 becomes MEDIA_ERROR_UNKNOWN. With decodeMode 2, a -2003 error is handled here:
     * the mode is set to 0, written back to avOptions, MEDIA_INFO_SWITCHING_SW_DECODE is sent, the
     * engine is rebuilt, and the result is true, so the user error listener never sees it. A
     * second -2003 after the rebuild finds decodeMode 0 and goes to the user listener. Every other
     * code returns the user listener's result, or false when none is set.
     */
    private MediaPlayer.ErrorListener errorListener = new MediaPlayer.ErrorListener() {
        @Override
        public boolean onError2(MediaPlayer player, int errorCode) {
            if (errorCode == 0) {
                errorCode = MEDIA_ERROR_UNKNOWN;
            }
            if (errorCode == ERROR_CODE_HW_DECODE_FAILURE && decodeMode == 2) {
                decodeMode = 0;
                avOptions.setInteger("mediacodec", decodeMode);
                if (userInfoListener != null) {
                    userInfoListener.onInfo(PLMediaPlayer.this, MEDIA_INFO_SWITCHING_SW_DECODE, 0);
                }
                restartPlayback();
                return true;
            }

            if (userErrorListener != null) {
                return userErrorListener.onError(PLMediaPlayer.this, errorCode);
            }
            return false;
        }
    };

    //******************* UserListener *********************//
    //******************* InfoType *********************//
    public static final int MEDIA_INFO_UNKNOWN                      = 1;
    public static final int MEDIA_INFO_VIDEO_RENDERING_START        = 3;
    public static final int MEDIA_INFO_CONNECTED                    = 200;
    public static final int MEDIA_INFO_METADATA                     = 340;
    public static final int MEDIA_INFO_BUFFERING_START              = 701;
    public static final int MEDIA_INFO_BUFFERING_END                = 702;
    /**
     * 802 is the only info code the wrapper sends itself, from errorListener just before the
     * software-decode rebuild.
     */
    public static final int MEDIA_INFO_SWITCHING_SW_DECODE          = 802;
    public static final int MEDIA_INFO_VIDEO_ROTATION_CHANGED       = 10001;
    public static final int MEDIA_INFO_AUDIO_RENDERING_START        = 10002;
    public static final int MEDIA_INFO_VIDEO_GOP_TIME               = 10003;
    public static final int MEDIA_INFO_VIDEO_FRAME_RENDERING        = 10004;
    public static final int MEDIA_INFO_AUDIO_FRAME_RENDERING        = 10005;

    public static final int MEDIA_INFO_VIDEO_BITRATE               = 20001;
    public static final int MEDIA_INFO_VIDEO_FPS                   = 20002;
    public static final int MEDIA_INFO_AUDIO_BITRATE               = 20003;
    public static final int MEDIA_INFO_AUDIO_FPS                   = 20004;
    public static final int MEDIA_INFO_LOOP_DONE                   = 8088;

    /**
     * The boolean returned from onInfo is discarded by infoListener.
     */
    public interface OnInfoListener {
        boolean onInfo(PLMediaPlayer mediaPlayer, int what, int extra);
    }
    public void setOnInfoListener(OnInfoListener listener) {
        userInfoListener = listener;
    }
    /**
     * Each user listener field stays null until its setter is called, and events of that kind are
     * dropped while it is null; setting null again disables forwarding.
     */
    private OnInfoListener userInfoListener;

    //******************* PrepareListener *********************//
    public interface OnPreparedListener {
        void onPrepared(PLMediaPlayer mediaPlayer, int info);
    }
    public void setOnPreparedListener(OnPreparedListener listener) {
        userPreparedListener = listener;
    }
    private OnPreparedListener userPreparedListener;

    //******************* CompletionListener *********************//
    public interface OnCompletionListener {
        void onCompletion(PLMediaPlayer mediaPlayer);
    }
    public void setOnCompletionListener(OnCompletionListener listener) {
        userCompletionListener = listener;
    }
    private OnCompletionListener userCompletionListener;

    //******************* BufferingUpdateListener *********************//
    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(PLMediaPlayer mediaPlayer, int percent);
    }
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        userBufferingListener = listener;
    }
    private OnBufferingUpdateListener userBufferingListener;
    //******************* SeekCompleteListener *********************//
    public interface OnSeekCompleteListener {
        void onSeekComplete(PLMediaPlayer mediaPlayer);
    }
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        userSeekCompleteListener = listener;
    }
    private OnSeekCompleteListener userSeekCompleteListener;


    //******************* VideoSizeChangedListener *********************//
    public interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(PLMediaPlayer mediaPlayer, int width, int height);
    }
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        userVideoSizeListener = listener;
    }
    private OnVideoSizeChangedListener userVideoSizeListener;

    //******************* ErrorInfoType *********************//
    public static final int MEDIA_ERROR_UNKNOWN             = -1;
    public static final int ERROR_CODE_OPEN_FAILED          = -2;
    public static final int ERROR_CODE_IO_ERROR             = -3;
    public static final int ERROR_CODE_SEEK_FAILED          = -4;
    /** when hw decoding failed, we try to switch to sw decoding automatically **/
    public static final int ERROR_CODE_HW_DECODE_FAILURE    = -2003;
    public static final int ERROR_CODE_PLAYER_DESTROYED     = -2008;
    public static final int ERROR_CODE_PLAYER_VERSION_NOT_MATCH = -9527;

    //******************* ErrorListener *********************//
    public interface OnErrorListener {
        /**
         * The boolean returned here goes back to the engine as the result of onError2, except for
         * the automatic fallback case, which is answered with true without calling this listener.
         */
        boolean onError(PLMediaPlayer mediaPlayer, int errorCode);
    }
    public void setOnErrorListener(OnErrorListener listener) {
        userErrorListener = listener;
    }
    private OnErrorListener userErrorListener;

    //******************* VideoFrameListener *********************//
    public interface OnVideoFrameListener {
        /**
         * Called on whatever thread the engine delivers frames, with the engine's buffer passed
         * through directly.
         */
        void onVideoFrameAvailable(byte[] data, int videoFormat, int videoSarNum, int videoSarDen, int width, long size);
    }
    public void setOnVideoFrameListener(OnVideoFrameListener listener) {
        userVideoFrameListener = listener;
    }
    private OnVideoFrameListener userVideoFrameListener;

    //******************* AudioFrameListener *********************//
    public interface OnAudioFrameListener {
        /**
         * sampleRate, channels, sampleFormat and bitsPerSample are forwarded from the engine
         * unchanged.
         */
        void onAudioFrameAvailable(byte[] data, int sampleRate, int channels, int sampleFormat, int bitsPerSample, long timeDelta);
    }
    public void setOnAudioFrameListener(OnAudioFrameListener listener) {
        userAudioFrameListener = listener;
    }
    private OnAudioFrameListener userAudioFrameListener;
}
