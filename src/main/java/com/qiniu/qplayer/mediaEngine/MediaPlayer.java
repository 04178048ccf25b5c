/*
 * Wraps a native playback engine in a MediaPlayer-style Java API. Public calls forward to native
 * methods using the handle from nativeInit, and engine events come back through the static
 * postEventFromNative, videoDataFromNative and audioDataFromNative, which resolve a weak reference
 * to the player. Events update mPlayerState and the cached stream figures, then reach the
 * registered listeners: most are posted to the main looper, while the frame listeners are called
 * directly. While a prepare is running, calls such as start, pause, setSurface and seekTo are
 * wrapped in PendingTask objects and queued; onPrepared or an open failure replays them in order,
 * pausing at any queued prepareAsync until that prepare ends. Callers construct, call
 * setDataSource, prepareAsync and then start, and finish with release; after release the playback
 * calls report ERROR_CODE_PLAYER_DESTROYED instead of reaching the engine.
 */
package com.qiniu.qplayer.mediaEngine;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.PLMediaPlayer;
import com.pili.pldroid.player.PlayerState;
import com.pili.pldroid.player.common.Config;
import com.pili.pldroid.player.common.PlayerLog;
import com.pili.pldroid.player.common.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Player backed by the QPlayer native engine.
 */
public class MediaPlayer {

    /**
     * Serves as both the log tag and the name of the native library loaded below, so changing it
     * changes which library System.loadLibrary looks for.
     */
    private static final String TAG = "QPlayer";

    // load the QPlayer native library
    static {
        System.loadLibrary(TAG);
    }

    // Application context
    private Context mAppContext;
    // Native context
    private long mNativeContext = 0;
    /**
     * Set by setDataSource. prepareAsync throws IllegalStateException while it is null and opens
     * this path otherwise.
     */
    private String mVideoPath;
    /**
     * Read only by init when it creates the native context. setAVOptions can set it to true but
     * never back to false.
     */
    private boolean mIsHardwareDecode = false;
    // Whether to loop play
    private boolean mIsLooping = false;
    /**
     * Wall-clock milliseconds at the last prepareAsync or seekTo. The render-start latency and the
     * prepare cost are both measured from it; it stays -1 until one of them runs.
     */
    private long mStartTimestampMs = -1;
    /**
     * Starts as DESTROYED, but init always moves it to IDLE, so the DESTROYED checks fire only
     * after release.
     */
    private PlayerState mPlayerState = PlayerState.DESTROYED;
    /**
     * Set when the engine reports a buffering start. The matching buffering-end info reports the
     * milliseconds elapsed since this time.
     */
    private long mBufferingStartTime = -1;
    private boolean mIsLiveStreaming = false;
    /**
     * Set by pause on a live stream and cleared by the next start, which sends one extra engine
     * parameter before playing.
     */
    private boolean mIsNeedChaseFrame = false;
    /**
     * Volume scaled to 0..100. The value -1 means setVolume never applied one, and onPrepared then
     * skips re-sending it.
     */
    private int mVolume = -1;
    /**
     * Updated from the engine's size event and passed with every video frame to the frame
     * listener.
     */
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;
    private int mVideoBitrate = 0;
    private int mAudioBitrate = 0;
    private int mVideoFps = 0;
    private int mAudioFps = 0;
    /**
     * Updated only when the engine reports a positive rate and channel count together. Passed with
     * every audio frame.
     */
    private int mAudioSampleRate;
    private int mAudioChannels;
    /**
     * These four flags come from setAVOptions. After a successful open, prepareAsync tells the
     * engine about external rendering whenever either flag of a video or audio pair is set.
     */
    private boolean mIsVideoDataCallback = false;
    private boolean mIsAudioDataCallback = false;
    private boolean mIsVideoRenderExternal = false;
    private boolean mIsAudioRenderExternal = false;
    /**
     * Reset by prepareAsync, so only the first rendered frame after each prepare reports
     * render-start latency.
     */
    private boolean mIsFirstVideoRendered = false;
    private boolean mIsFirstAudioRendered = false;
    /**
     * False from a seekTo until the engine reports seek complete or seek failure. A seekTo made in
     * between is refused with ERROR_CODE_SEEK_FAILED.
     */
    private boolean mIsReadyToSeek = true;
    /**
     * The last metadata event, parsed as JSON. It stays null until an event arrives, or when
     * parsing fails.
     */
    private JSONObject mMetadata;
    private PowerManager.WakeLock mWakeLock = null;
    private PreparedListener mOnPreparedListener;
    private InfoListener mOnInfoListener;
    private CompletionListener mOnCompletionListener;
    private ErrorListener mOnErrorListener;
    private BufferingUpdateListener mOnBufferingUpdateListener;
    private SeekCompleteListener mOnSeekCompleteListener;
    private VideoSizeChangedListener mOnVideoSizeChangedListener;
    private VideoFrameListener mOnVideoFrameListener;
    private AudioFrameListener mOnAudioFrameListener;
    /**
     * Calls deferred during a prepare or a replay. runPendingTasks replays them in FIFO order.
     */
    private Queue<PendingTask> mPendingTasks;
    /**
     * The task now being replayed. isPending matches against it so the replayed call runs instead
     * of being queued again.
     */
    private PendingTask mCurrentTask;
    /**
     * True while a replay is in progress, so new calls also queue and stay behind the calls
     * already waiting.
     */
    private boolean mIsRunningPendingTasks = false;

    /**
     * 构建 MediaPlayer
     * @param context
     */
    public MediaPlayer(Context context) {
        // Delegates with no options, which means software decode and no engine settings are sent.
        this(context, null);
    }

    /**
     * 构建 MediaPlayer
     * @param context
     * @param avOptions 包含播放器的初始配置项
     */
    public MediaPlayer(Context context, AVOptions avOptions) {
        // init runs first so that setAVOptions has a native context to send parameters to. It passes
        // the hardware-decode flag to the engine, so "mediacodec" is read before it.
        mIsHardwareDecode = avOptions != null && avOptions.getInteger("mediacodec", 0) != 0;
        init(context);
        setAVOptions(avOptions);
         // register the network status listener
        if (mAppContext != null && mNetworkStatusReceiver != null) {
            // The receiver field is initialized before this constructor body runs, so it is
            // non-null here. From this point every connectivity broadcast refreshes the network
            // details sent to the engine.
            mAppContext.registerReceiver(mNetworkStatusReceiver, new IntentFilter(ACTION_NET));
        }
        // Created only after init and setAVOptions, neither of which touches the queue.
        mPendingTasks = new ArrayDeque<>();
    }

    /**
     * 释放播放器。
     *
     * @see #stop()
     */
    public void release() {
        // A second release does nothing except report ERROR_CODE_PLAYER_DESTROYED.
        if (mPlayerState == PlayerState.DESTROYED) {
            onError(this, PLMediaPlayer.ERROR_CODE_PLAYER_DESTROYED);
            return;
        }
        PlayerLog.info(TAG, "release + State: " + mPlayerState);
        synchronized (this) {
            // unregister the network status listener
            if (mAppContext != null && mNetworkStatusReceiver != null) {
                // The receiver is unregistered before the native context is freed, so onReceive
                // can no longer send to it. Nulling the field makes the guard above skip it from
                // then on.
                mAppContext.unregisterReceiver(mNetworkStatusReceiver);
                mNetworkStatusReceiver = null;
            }
            nativeUninit(mNativeContext);
            // Zeroed so that no later call reaches the released native context.
            mNativeContext = 0;
            stayAwake(false);
            // Queued calls are dropped without running, and the replay state is reset so isPending
            // cannot match a stale task.
            mPendingTasks.clear();
            mCurrentTask = null;
            mIsRunningPendingTasks = false;
            mPlayerState = PlayerState.DESTROYED;
        }
        PlayerLog.info(TAG, "release -");
    }

    /**
     * 设置播放地址
     * @param path 播放地址
     */
    public void setDataSource(String path) {
        setDataSource(path, null);
    }

    /**
     * 设置播放地址
     * @param path 播放地址
     * @param header 请求播放地址时使用的 header
     */
    public void setDataSource(final String path, final Map<String, String> header) {
        if (mPlayerState == PlayerState.DESTROYED) {
            onError(this, PLMediaPlayer.ERROR_CODE_PLAYER_DESTROYED);
            return;
        }
        // During a prepare or a replay, the call is queued with its arguments captured and returns
        // before mVideoPath changes. This keeps the path being opened unchanged until the prepare
        // ends.
        if (isPending("setDataSource")) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    setDataSource(path, header);
                }
            };
            mPendingTasks.add(new PendingTask(runnable, "setDataSource"));
            PlayerLog.info(TAG, "setDataSource *");
            return;
        }
        if (header != null) {
            // Each entry becomes one "Key: Value\r\n" line, in the map's iteration order; for
            // example, {Accept=x} gives "Accept: x\r\n". The joined string is sent to the engine
            // under the parameter id below, and an empty map sends an empty string.
            String headerStr = "";
            for (Map.Entry<String, String> entry : header.entrySet()) {
                headerStr += (entry.getKey() + ": ");
                headerStr += (entry.getValue() + "\r\n");
            }
            nativeSetParam(mNativeContext, 285213189, 0, headerStr);
        }
        // The path is only stored here; the engine receives it when prepareAsync calls nativeOpen.
        mVideoPath = path;
        PlayerLog.info(TAG, "setDataSource: " + mVideoPath + " State: " + mPlayerState);
    }

    /**
     * 用户指定 SurfaceHolder 进行显示。
     *
     * @param surfaceHolder
     */
    public void setDisplay(SurfaceHolder surfaceHolder) {
        // A null holder passes a null surface down to the engine.
        if (surfaceHolder == null) {
            setSurface(null);
        } else {
            setSurface(surfaceHolder.getSurface());
        }
    }

    /**
     * 用户指定 Surface 进行显示。
     *
     * @param surface
     */
    public void setSurface(final Surface surface) {
        if (mPlayerState == PlayerState.DESTROYED) {
            onError(this, PLMediaPlayer.ERROR_CODE_PLAYER_DESTROYED);
            return;
        }
        if (isPending("setSurface")) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    setSurface(surface);
                }
            };
            mPendingTasks.add(new PendingTask(runnable, "setSurface"));
            PlayerLog.info(TAG, "setSurface *");
            return;
        }
        PlayerLog.info(TAG, "setSurface + State: " + mPlayerState);
        // nativeSetView receives the Surface object itself. Like the other calls, it is queued
        // while a prepare is running.
        nativeSetView(mNativeContext, surface);
        PlayerLog.info(TAG, "setSurface -");
    }

    /**
     * 设置播放过程中使用的 WakeLock 类型
     *
     * @param context
     * @param mode    WakeLock 标志
     * @see android.os.PowerManager
     */
    public void setWakeMode(Context context, int mode) {
        // Records whether the old lock was held so the new lock can take over that state.
        boolean washeld = false;
        if (mWakeLock != null) {
            if (mWakeLock.isHeld()) {
                washeld = true;
                mWakeLock.release();
            }
            mWakeLock = null;
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // ON_AFTER_RELEASE is always OR-ed into the caller's flags, and the lock is tagged with
        // the PLMediaPlayer class name.
        mWakeLock = pm.newWakeLock(mode | PowerManager.ON_AFTER_RELEASE, PLMediaPlayer.class.getName());
        // Because the lock is not reference counted, one release undoes any number of acquires
        // from repeated start calls.
        mWakeLock.setReferenceCounted(false);
        if (washeld) {
            mWakeLock.acquire();
        }
    }

    /**
     * Holds the wake lock set with setWakeMode while playing.
     */
    private void stayAwake(boolean awake) {
        // Does nothing until setWakeMode has created a lock. start acquires the lock, and pause,
        // stop and release release it.
        if (mWakeLock != null) {
            if (awake) {
                mWakeLock.acquire();
            } else {
                mWakeLock.release();
            }
        }
    }

    /**
     * 设置是否为循环播放。
     *
     * @param isLooping true 表示循环播放；false 表示不循环播放。默认情况下，是非循环播放。
     */
    public void setLooping(boolean isLooping) {
        PlayerLog.info(TAG, "setLooping " + isLooping);
        // Read when the engine reports the end of playback. With looping on, the end is turned
        // into a LOOP_DONE info followed by seekTo(0).
        mIsLooping = isLooping;
    }

    /**
     * 进行播放前的准备工作，异步处理。
     *
     * @throws IllegalStateException if setDataSource has not been called
     */
    public void prepareAsync() {
        // This check runs before the DESTROYED test, so a released player that never had a path
        // throws instead of reporting an error.
        if (mVideoPath == null) {
            throw new IllegalStateException("must call setDataSource first !");
        }
        if (mPlayerState == PlayerState.DESTROYED) {
            onError(this, PLMediaPlayer.ERROR_CODE_PLAYER_DESTROYED);
            return;
        }

        if (isPending("prepareAsync")) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    prepareAsync();
                }
            };
            mPendingTasks.add(new PendingTask(runnable, "prepareAsync"));
            PlayerLog.info(TAG, "prepareAsync *");
            return;
        }

        PlayerLog.info(TAG, "prepareAsync State: " + mPlayerState);
        // Clearing these flags lets render-start info fire again for this prepare. The timestamp
        // is the base for both the render-start latency and the prepared cost.
        mIsFirstVideoRendered = false;
        mIsFirstAudioRendered = false;
        mStartTimestampMs = System.currentTimeMillis();
        // The state is set before nativeOpen, so calls made while the open is in progress are
        // queued.
        mPlayerState = PlayerState.PREPARING;
        int ret = nativeOpen(mNativeContext, mVideoPath, 0);

        // Any nonzero result is reported as error -1 and leaves the state ERROR, so that later
        // calls are not queued behind a prepare that never ends.
        if (ret != 0) {
            PlayerLog.error(TAG, "Invalid surfaceHolder");
            mPlayerState = PlayerState.ERROR;
            onError(this, PLMediaPlayer.MEDIA_ERROR_UNKNOWN);
            return;
        }
        PlayerLog.info(TAG, "nativeOpen: " + ret);

        // These parameters are sent only after a successful open. The value is 1 for external
        // rendering and 0 when only the data callback is requested.
        if (mIsVideoDataCallback || mIsVideoRenderExternal) {
            setParam(285213488, mIsVideoRenderExternal ? 1 : 0);
        }
        if (mIsAudioDataCallback || mIsAudioRenderExternal) {
            setParam(285213489, mIsAudioRenderExternal ? 1 : 0);
        }
    }

    /**
     * 开始播放。
     */
    public void start() {
        if (mPlayerState == PlayerState.DESTROYED) {
            onError(this, PLMediaPlayer.ERROR_CODE_PLAYER_DESTROYED);
            return;
        }
        if (isPending("start")) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    start();
                }
            };
            mPendingTasks.add(new PendingTask(runnable, "start"));
            PlayerLog.info(TAG, "start *");
            return;
        }
        PlayerLog.info(TAG, "start + State: " + mPlayerState);
        // The state changes before nativePlay, so isPlaying is already true while the engine
        // starts.
        mPlayerState = PlayerState.PLAYING;
        // Runs once per pause of a live stream: pause set the flag, and this start sends parameter
        // 285212709 with value 0 before resuming.
        if (mIsLiveStreaming && mIsNeedChaseFrame) {
            setParam(285212709, 0);
            mIsNeedChaseFrame = false;
        }
        nativePlay(mNativeContext);
        stayAwake(true);
        PlayerLog.info(TAG, "start -");
    }

    /**
     * 暂停播放。
     */
    public void pause() {
        if (mPlayerState == PlayerState.DESTROYED) {
            onError(this, PLMediaPlayer.ERROR_CODE_PLAYER_DESTROYED);
            return;
        }
        if (isPending("pause")) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    pause();
                }
            };
            mPendingTasks.add(new PendingTask(runnable, "pause"));
            PlayerLog.info(TAG, "pause *");
            return;
        }
        PlayerLog.info(TAG, "pause + State: " + mPlayerState);
        mPlayerState = PlayerState.PAUSED;
        nativePause(mNativeContext);
        stayAwake(false);
        // Only live streams arm the extra step in the next start.
        if (mIsLiveStreaming) {
            mIsNeedChaseFrame = true;
        }
        PlayerLog.info(TAG, "pause -");
    }

    /**
     * 停止播放。
     *
     * @see #release()
     */
    public void stop() {
        if (mPlayerState == PlayerState.DESTROYED) {
            onError(this, PLMediaPlayer.ERROR_CODE_PLAYER_DESTROYED);
            return;
        }
        if (isPending("stop")) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    stop();
                }
            };
            mPendingTasks.add(new PendingTask(runnable, "stop"));
            PlayerLog.info(TAG, "stop *");
            return;
        }
        PlayerLog.info(TAG, "stop + State: " + mPlayerState);
        // stop sets COMPLETED, the same state a natural end of playback leaves.
        mPlayerState = PlayerState.COMPLETED;
        nativeStop(mNativeContext);
        stayAwake(false);
        PlayerLog.info(TAG, "stop -");
    }

    /**
     * 播放器是否正在播放
     */
    public boolean isPlaying() {
        // PLAYING_CACHE also counts as playing; a rendered frame moves the state there from
        // RECONNECTING.
        return mPlayerState == PlayerState.PLAYING || mPlayerState == PlayerState.PLAYING_CACHE;
    }

    /**
     * 获取播放器的当前状态
     */
    public PlayerState getPlayerState() {
        return mPlayerState;
    }

    /**
     * seek 到指定的 position
     */
    public void seekTo(final int position) {
        if (mPlayerState == PlayerState.DESTROYED) {
            onError(this, PLMediaPlayer.ERROR_CODE_PLAYER_DESTROYED);
            return;
        }
        // Checked before the PREPARING test, so while an earlier seek is unanswered, a new seek is
        // rejected even during a prepare.
        if (!mIsReadyToSeek) {
            onError(this, PLMediaPlayer.ERROR_CODE_SEEK_FAILED);
            return;
        }
        // Only the PREPARING state defers a seek. seekTo does not call isPending, so during a
        // replay it runs at once.
        if (mPlayerState == PlayerState.PREPARING) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    seekTo(position);
                }
            };
            mPendingTasks.add(new PendingTask(runnable, "seekTo"));
            PlayerLog.info(TAG, "seekTo *");
            return;
        }
        PlayerLog.info(TAG, "seekTo " + position);
        // A seek made while paused skips the buffering-start info.
        if (mPlayerState != PlayerState.PAUSED) {
            onInfo(this, PLMediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        }
        mStartTimestampMs = System.currentTimeMillis();
        // Cleared before the native call, since the engine may complete the seek before it
        // returns. onSeekComplete or a -4 error sets it back to true.
        mIsReadyToSeek = false;
        nativeSetPos(mNativeContext, position);
        PlayerLog.info(TAG, "seekTo -");
    }

    /**
     * 获取当前播放位置
     *
     * @return
     */
    public long getCurrentPosition() {
        // Read from the engine on every call; nothing is cached.
        return nativeGetPos(mNativeContext);
    }

    /**
     * 获取视频的总时长
     *
     * @return
     */
    public long getDuration() {
        // Read from the engine on every call. The buffering-percent event divides by this value
        // after checking it is nonzero.
        return nativeGetDuration(mNativeContext);
    }


    /**
     * 获取视频宽度
     *
     * @return
     */
    public int getVideoWidth() {
        // The last width the engine reported; 0 before the first size event.
        return mVideoWidth;
    }

    /**
     * 获取视频高度
     *
     * @return
     */
    public int getVideoHeight() {
        return mVideoHeight;
    }


    /**
     * 0 until the engine reports a positive sample rate and channel count.
     */
    public int getAudioSampleRate() {
        return mAudioSampleRate;
    }


    public int getAudioChannels() {
        return mAudioChannels;
    }

    /**
     * 获取视频码率
     *
     * @return
     */
    public int getVideoBitrate() {
        // The last value from the engine's bitrate event; 0 until one arrives.
        return mVideoBitrate;
    }

    /**
     * 获取音频码率
     */
    public int getAudioBitrate() {
        return mAudioBitrate;
    }

    /**
     * 获取视频帧率
     *
     * @return
     */
    public int getVideoFps() {
        // The last value from the engine's fps event; 0 until one arrives.
        return mVideoFps;
    }

    /**
     * 获取音频帧率
     *
     * @return
     */
    public int getAudioFps() {
        return mAudioFps;
    }

    /**
     * 获取当前视频来源的地址
     *
     * @return
     */
    public String getDataSource() {
        return mVideoPath;
    }

    /**
     * 查询是否支持循环播放。当值为 true 时，循环播放已打开，否则为未打开。
     *
     * @return 类型为 boolean，true 表示是循环播放，false 表示非循环播放。
     */
    public boolean isLooping() {
        return mIsLooping;
    }

    /**
     * 获取 RTMP 音频包时间戳
     *
     * @return 类型为 long 型，整数，用来表示 RTMP 流音频包的时间戳
     */
    public long getRtmpAudioTimestamp() {
        if (mPlayerState == PlayerState.DESTROYED) {
            onError(this, PLMediaPlayer.ERROR_CODE_PLAYER_DESTROYED);
            return -1;
        }

        // When the call is queued, the caller gets -1, and the value read later on replay is
        // discarded.
        if (isPending("getRtmpAudioTimestamp")) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    getRtmpAudioTimestamp();
                }
            };
            mPendingTasks.add(new PendingTask(runnable, "getRtmpAudioTimestamp"));
            PlayerLog.info(TAG, "getRtmpAudioTimestamp *");
            return -1;
        }
        // A direct engine read under this parameter id, returned widened to long.
        return getParam(285212787, 0);
    }

    /**
     * 获取 RTMP 视频包时间戳
     *
     * @return 类型为 long 型，整数，用来表示 RTMP 流视频包的时间戳
     */
    public long getRtmpVideoTimestamp() {
        if (mPlayerState == PlayerState.DESTROYED) {
            onError(this, PLMediaPlayer.ERROR_CODE_PLAYER_DESTROYED);
            return -1;
        }

        if (isPending("getRtmpVideoTimestamp")) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    getRtmpVideoTimestamp();
                }
            };
            mPendingTasks.add(new PendingTask(runnable, "getRtmpVideoTimestamp"));
            PlayerLog.info(TAG, "getRtmpVideoTimestamp *");
            return -1;
        }
        return getParam(285212788, 0);
    }

    /**
     * 设置播放倍速，只对点播有效
     *
     * @param speed 播放倍速
     *
     * @return true 表示已设置；false 表示未设置或已排队等待
     */
    public boolean setPlaySpeed(final int speed){
        // Skipped for live streams and when there is no native handle, returning false. A queued
        // call also returns false, even though the speed is applied on replay.
        if(mNativeContext != 0 && !mIsLiveStreaming){
            if (isPending("setPlaySpeed")) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        setPlaySpeed(speed);
                    }
                };
                mPendingTasks.add(new PendingTask(runnable, "setPlaySpeed"));
                PlayerLog.info(TAG, "setPlaySpeed *");
                return false;
            }
            setParam(285212674, speed);
            return true;

        }
        return false;
    }

    /**
     * 音量调节
     * @param volume 0 <= volume <= 1
     */
    public void setVolume(final float volume) {
        if (mPlayerState == PlayerState.DESTROYED) {
            onError(this, PLMediaPlayer.ERROR_CODE_PLAYER_DESTROYED);
            return;
        }

        if (isPending("setVolume")) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    setVolume(volume);
                }
            };
            mPendingTasks.add(new PendingTask(runnable, "setVolume"));
            PlayerLog.info(TAG, "setVolume *");
            return;
        }

        // Maps 0..1 to an int from 0 to 100 by truncation; for example, 0.5 gives 50 and 0.333
        // gives 33. The value is kept in mVolume so onPrepared re-applies it. Values out of range,
        // including NaN, are only logged.
        if (0 <= volume && volume <= 1) {
            mVolume = (int) (volume * 100);
            setParam(257, mVolume);
        } else {
            PlayerLog.error(TAG, "Invalid volume value");
        }
    }

    /**
     * 打开/关闭视频
     *
     * @param enable true 为开启，false 为关闭
     */
    public void setVideoEnabled(final boolean enable) {
        if (isPending("setVideoEnabled")) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    setVideoEnabled(enable);
                }
            };
            mPendingTasks.add(new PendingTask(runnable, "setVideoEnabled"));
            PlayerLog.info(TAG, "setVideoEnabled *");
            return;
        }
        // The engine value is inverted: 0 when enabling video and 1 when disabling it.
        setParam(285212675, enable ? 0 : 1);
    }

    /**
     * 打开/关闭调试模式
     *
     * @param isOpen 打开：true，关闭：false。
     */
    public void setDebugLoggingEnabled(boolean isOpen) {
        // Sets the Java log level to 0 or 5 and the engine's level to 4 or 0 in one call. This
        // call is never queued.
        PlayerLog.level = isOpen ? 0 : 5;
        setParam(285213472, isOpen ? 4 : 0);
    }

    /**
     * 获取视频元数据信息
     * @return 返回元数据信息，没有元数据时返回 null
     */
    public HashMap<String, String> getMetadata() {
        if (mMetadata == null) {
            PlayerLog.error(TAG, "Null metadata");
            return null;
        }
        // Builds a fresh map on every call, so callers can change it without affecting mMetadata.
        // A key whose getString throws is logged and left out.
        HashMap<String, String> metadata = new HashMap<String, String>();
        Iterator<String> itMetadata = mMetadata.keys();
        while (itMetadata.hasNext()) {
            String key;
            try {
                key = itMetadata.next();
                metadata.put(key, mMetadata.getString(key));
            } catch (JSONException e) {
                PlayerLog.error(TAG, "Error when parsing metadata");
            }
        }
        return metadata;
    }

    /**
     * 设置播放器的配置项
     * <p>注意：如果不进行设置，可以传入null</p>
     */
    public void setAVOptions(AVOptions avOptions) {
        if (avOptions == null) {
            PlayerLog.info(TAG, "Null AVOptions param");
            return;
        }
        // Each keyed option below is applied only when its key is present, and is sent to the
        // engine immediately through the current handle.
        if (avOptions.containsKey("log-level")) {
            PlayerLog.level = avOptions.getInteger("log-level", 2);
        }
        if (avOptions.containsKey("live-streaming")) {
            mIsLiveStreaming = avOptions.getInteger("live-streaming", 0) == 1;
        }
        // This can only turn hardware decode on. When reached from the constructor, it runs after
        // init has already read the flag.
        if (avOptions.containsKey("mediacodec")) {
            if (avOptions.getInteger("mediacodec") != 0) {
                mIsHardwareDecode = true;
            }
            PlayerLog.info(TAG, "setAVOptions Hardware Decode: " + mIsHardwareDecode);
        }
        if (avOptions.containsKey("timeout")) {
            int timeoutUs = avOptions.getInteger("timeout");
            setParam(285213184, timeoutUs);
            PlayerLog.info(TAG, "setAVOptions KEY_PREPARE_TIMEOUT: " + timeoutUs);
        }
        if (avOptions.containsKey("cache-buffer-duration")) {
            int durationMS = avOptions.getInteger("cache-buffer-duration", 500);
            setParam(285213202, durationMS);
            PlayerLog.info(TAG, "setAVOptions KEY_CACHE_BUFFER_DURATION: " + durationMS);
        }
        if (avOptions.containsKey("max-cache-buffer-duration")) {
            int durationMS = avOptions.getInteger("max-cache-buffer-duration", 2000);
            setParam(285213201, durationMS);
            PlayerLog.info(TAG, "setAVOptions KEY_MAX_CACHE_BUFFER_DURATION: " + durationMS);
        }
        if (avOptions.containsKey("drm-key")) {
            byte[] key = avOptions.getByteArray("drm-key");
            nativeSetParam(mNativeContext, 285213441, 0, key);
            PlayerLog.info(TAG, "setAVOptions KEY_DRM_KEY");
        }
        // Two parameters are sent in this order: the first with value 5 and no argument, then the
        // directory string.
        if (avOptions.containsKey("cache-dir")) {
            String dir = avOptions.getString("cache-dir");
            nativeSetParam(mNativeContext, 285212768, 5, null);
            nativeSetParam(mNativeContext, 285212769, 0, dir);
            PlayerLog.info(TAG, "setAVOptions cache dir: " +  dir);
        }
        if (avOptions.containsKey("prefer-format")) {
            int format = avOptions.getInteger("prefer-format");
            setParam(285212752, format);
            PlayerLog.info(TAG, "setAVOptions prefer format: " +  format);
        }
        if (avOptions.containsKey("fast-open")) {
            int fast = avOptions.getInteger("fast-open", 0);
            setParam(33554432, fast);
            PlayerLog.info(TAG, "setAVOptions fast open: " +  fast);
        }
        // These four flags are reassigned on every call, unlike the keyed options above, so a
        // later call without them resets them to false. prepareAsync reads them after a successful
        // open.
        mIsVideoDataCallback = avOptions.getInteger("video-data-callback", 0) == 1;
        mIsAudioDataCallback = avOptions.getInteger("audio-data-callback", 0) == 1;
        mIsVideoRenderExternal = avOptions.getInteger("video-render-external", 0) == 1;
        mIsAudioRenderExternal = avOptions.getInteger("audio-render-external", 0) == 1;
        PlayerLog.info(TAG, "setAVOptions [v_callback, a_callback, v_render, a_render]: " + mIsVideoDataCallback +
                        ", " + mIsAudioDataCallback + ", " + mIsVideoRenderExternal + ", " + mIsAudioRenderExternal);
    }

    private void init(Context context) {
        PlayerLog.info(TAG, "init: " + Config.VERSION + ", " + Config.COMPONENTS_VERSION + ", " + Config.COMPONENTS_VERSION_NUM);
        // get application context
        mAppContext = context.getApplicationContext();
        // directory of the native libraries
        String libPath = context.getFilesDir().getParent() + "/lib/";
        // Native callbacks receive this weak reference back, so they return quietly once the
        // player has been collected. Hardware decode sets bit 24 of the type argument (1 << 24 =
        // 16777216); otherwise the argument is 0.
        mNativeContext = nativeInit(new WeakReference<MediaPlayer>(this), libPath, mIsHardwareDecode ? 1 << 24 : 0);
        // Device and app details reach the engine as soon as the handle exists, before the version
        // check.
        recordBasicInfo();
        mPlayerState = PlayerState.IDLE;
        // the native engine must report the expected version
        if (Config.COMPONENTS_VERSION_NUM != getParam(272, 0)) {
            onError(this, PLMediaPlayer.ERROR_CODE_PLAYER_VERSION_NOT_MATCH);
            return;
        }
        PlayerLog.info(TAG, "init done: " + mNativeContext);
    }

    /**
     * Both helpers send the id as the category and the value as the name argument, with a null
     * object argument. Calls that need a string or byte array use nativeSetParam directly.
     */
    private int getParam(int id, int value) {
        return nativeGetParam(mNativeContext, id, value, null);
    }

    private void setParam(int id, int value) {
        nativeSetParam(mNativeContext, id, value, null);
    }

    /**
     * called from native
     */
    private static void videoDataFromNative(Object weakThiz, byte[] data, int size, long timestamps, int fmt) {
        // Width and height come from the last size event, not from the frame data itself.
        MediaPlayer player = (MediaPlayer) ((WeakReference) weakThiz).get();
        if (player == null) {
            return;
        }
        player.onVideoFrameAvailable(data, size, player.getVideoWidth(), player.getVideoHeight(), fmt, timestamps);
    }

    /**
     * called from native
     */
    private static void audioDataFromNative(Object weakThiz, byte[] data, int size, long timestamps) {
        MediaPlayer player = (MediaPlayer) ((WeakReference) weakThiz).get();
        if (player == null) {
            return;
        }
        // Sample depth is fixed at 16 bits. Rate and channel count come from the last audio-format
        // event.
        player.onAudioFrameAvailable(data, size, player.getAudioSampleRate(), player.getAudioChannels(), 16, timestamps);
    }

    /**
     * called from native
     */
    private static void postEventFromNative(Object mediaplayer_ref, int what, int arg1,
            int arg2, Object obj) {
        // The event is logged before the null check, with what in hex, so events for a collected
        // player still appear in the log.
        MediaPlayer player = (MediaPlayer) ((WeakReference) mediaplayer_ref).get();
        PlayerLog.info(TAG, "postEventFromNative: " + Integer.toHexString(what) + ", " + arg1 + ", " + arg2);
        if (player == null) {
            return;
        }

        switch (what) {
            case 285212674:
            case 285212752:
            case 285212753:
            case 285278210:
            case 285278215:
            case 285278216:
                // During a prepare the state stays PREPARING, so queued calls keep waiting.
                // Otherwise it becomes RECONNECTING until a rendered frame moves it to
                // PLAYING_CACHE.
                if (player.mPlayerState != PlayerState.PREPARING) {
                    player.mPlayerState = PlayerState.RECONNECTING;
                }
                player.onError(player, PLMediaPlayer.ERROR_CODE_IO_ERROR);
                break;
            case 285212675:
            case 285212754:
            case 285278211:
            case 285278217:
                player.onInfo(player, PLMediaPlayer.MEDIA_INFO_CONNECTED, arg1);
                break;
            case 285212768:
                player.onBufferingUpdate(player, 100);
                break;
            case 285278214:
                // metadata arrives as a JSON string
                try {
                    player.mMetadata = new JSONObject((String) obj);
                    PlayerLog.info(TAG, "length = " + player.mMetadata.length());
                    player.onInfo(player, PLMediaPlayer.MEDIA_INFO_METADATA, 0);
                } catch (JSONException e) {
                    PlayerLog.error(TAG, "JsonException when parsing metadata");
                }
                break;
            // Hardware decode failure sets ERROR before reporting, so later calls are not queued
            // as if a prepare were running.
            case 335544321:
                player.mPlayerState = PlayerState.ERROR;
                player.onError(player, PLMediaPlayer.ERROR_CODE_HW_DECODE_FAILURE);
                break;
            case 353370113:
                // The first audio frame after a prepare reports the milliseconds since
                // mStartTimestampMs; for example, a start at 10000 and first audio at 10320 gives
                // 320. Every such event also reports a buffering end.
                if (!player.mIsFirstAudioRendered) {
                    player.mIsFirstAudioRendered = true;
                    player.onInfo(player, PLMediaPlayer.MEDIA_INFO_AUDIO_RENDERING_START, (int) (System.currentTimeMillis() - player.mStartTimestampMs));
                }
                player.onInfo(player, PLMediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
                break;
            case 353370115:
                if (arg1 > 0 && arg2 > 0) {
                    player.mAudioSampleRate = arg1;
                    player.mAudioChannels = arg2;
                }
                break;
            case 353370116:
                player.onInfo(player, PLMediaPlayer.MEDIA_INFO_AUDIO_FRAME_RENDERING, arg1);
                // A rendered frame after an I/O error means cached data is playing, so
                // RECONNECTING becomes PLAYING_CACHE.
                if (player.mPlayerState == PlayerState.RECONNECTING) {
                    player.mPlayerState = PlayerState.PLAYING_CACHE;
                }
                break;
            case 354418689:
                if (!player.mIsFirstVideoRendered) {
                    player.mIsFirstVideoRendered = true;
                    player.onInfo(player, PLMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, (int) (System.currentTimeMillis() - player.mStartTimestampMs));
                }
                player.onInfo(player, PLMediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
                break;
            case 354418691:
                // Width and height are stored only when both are positive, and only then are size
                // listeners told.
                if (arg1 > 0 && arg2 > 0) {
                    player.mVideoWidth = arg1;
                    player.mVideoHeight = arg2;
                    player.onVideoSizeChanged(player, arg1, arg2);
                }
                break;
            case 354418692:
                player.onInfo(player, PLMediaPlayer.MEDIA_INFO_VIDEO_FRAME_RENDERING, arg1);
                if (player.mPlayerState == PlayerState.RECONNECTING) {
                    player.mPlayerState = PlayerState.PLAYING_CACHE;
                }
                break;
            case 354418693:
                player.onInfo(player, PLMediaPlayer.MEDIA_INFO_VIDEO_ROTATION_CHANGED, arg1);
                break;
            case 369098753:
                player.onPrepared(player);
                break;
            case 369098754:
                player.mPlayerState = PlayerState.ERROR;
                player.onError(player, PLMediaPlayer.ERROR_CODE_OPEN_FAILED);
                break;
            case 369098757:
                player.onSeekComplete(player);
                break;
            case 369098758:
                player.mPlayerState = PlayerState.ERROR;
                player.onError(player, PLMediaPlayer.ERROR_CODE_SEEK_FAILED);
                break;
            case 369098759:
                // arg1 0 marks the end of playback. With looping on, LOOP_DONE is reported and the
                // player seeks to 0 without changing state, so playback continues; otherwise the
                // state becomes COMPLETED and the completion listener runs. arg1 1 is only logged.
                switch (arg1) {
                    case 0:
                        if (player.mIsLooping) {
                            player.onInfo(player, PLMediaPlayer.MEDIA_INFO_LOOP_DONE, 0);
                            player.seekTo(0);
                            break;
                        }
                        player.mPlayerState = PlayerState.COMPLETED;
                        player.onCompletion(player);
                        break;
                    case 1:
                        PlayerLog.info(TAG, "Cached video completed");
                        break;
                    default:
                        break;
                }
                break;
            case 402653185:
                // Skipped when the duration is 0, avoiding a division by zero. The percent is
                // (arg1 + position) * 100 / duration, capped at 100; for example, 3000 plus 12000
                // over 60000 gives 25. The sum is a long, so the multiplication cannot overflow an
                // int.
                if (player.getDuration() != 0) {
                    int percent = (int) ((float) ((arg1 + player.getCurrentPosition()) * 100) / player.getDuration());
                    player.onBufferingUpdate(player, percent >= 100 ? 100 : percent);
                }
                break;
            case 402653187:
                player.onInfo(player, PLMediaPlayer.MEDIA_INFO_VIDEO_GOP_TIME, arg1);
                break;
            case 402653188:
                player.mVideoFps = arg1;
                player.onInfo(player, PLMediaPlayer.MEDIA_INFO_VIDEO_FPS, arg1);
                break;
            case 402653189:
                player.mAudioFps = arg1;
                player.onInfo(player, PLMediaPlayer.MEDIA_INFO_AUDIO_FPS, arg1);
                break;
            case 402653190:
                player.mVideoBitrate = arg1;
                player.onInfo(player, PLMediaPlayer.MEDIA_INFO_VIDEO_BITRATE, arg1);
                break;
            case 402653191:
                player.mAudioBitrate = arg1;
                player.onInfo(player, PLMediaPlayer.MEDIA_INFO_AUDIO_BITRATE, arg1);
                break;
            case 402653206:
                // Buffering start sets BUFFERING and records the time. Buffering end sets PLAYING
                // and reports the elapsed milliseconds; for example, 5000 to 5850 gives 850.
                player.mPlayerState = PlayerState.BUFFERING;
                player.mBufferingStartTime = System.currentTimeMillis();
                player.onInfo(player, PLMediaPlayer.MEDIA_INFO_BUFFERING_START, arg1);
                break;
            case 402653207:
                player.mPlayerState = PlayerState.PLAYING;
                player.onInfo(player, PLMediaPlayer.MEDIA_INFO_BUFFERING_END, (int)(System.currentTimeMillis() - player.mBufferingStartTime));
                break;
            default:
                break;
        }
    }


    /**
     * 注册 Prepared 回调
     *
     * @see PreparedListener
     */
    public void setOnPreparedListener(PreparedListener listener) {
        mOnPreparedListener = listener;
    }


    private boolean isPending(String taskName) {
        // the task being replayed from the queue runs instead of being queued again
        if (mCurrentTask != null && mCurrentTask.name.equals(taskName) && !mCurrentTask.executed) {
            mCurrentTask.executed = true;
            return false;
        }

        // Calls queue while preparing or replaying, so new calls keep their order behind the
        // queued ones. In IDLE, PREPARED, PLAYING, ERROR and the other states, calls run at once.
        return mPlayerState == PlayerState.PREPARING || mIsRunningPendingTasks;
    }

    /**
     * The system connectivity-change broadcast action that the receiver is registered for.
     */
    private static final String ACTION_NET = "android.net.conn.CONNECTIVITY_CHANGE";

    private void recordBasicInfo() {
        // Four strings are sent once, from init. Device id, app name and app version go through
        // Util.replaceNull; the SDK version string is sent unchanged.
        String deviceId = Util.replaceNull(Util.getDeviceId(mAppContext));
        String name = Util.replaceNull(Util.appName(mAppContext));
        String version = Util.replaceNull(Util.appVersion(mAppContext));
        nativeSetParam(mNativeContext, 553648131, 0, deviceId);
        nativeSetParam(mNativeContext, 553648132, 0, Config.VERSION);
        nativeSetParam(mNativeContext, 553648130, 0, name);
        nativeSetParam(mNativeContext, 553648129, 0, version);
    }

    private void recordNetworkInfo() {
        String netType = Util.netType(mAppContext);
        String carrierName = null;
        String ssid = null;
        int signalStrength = 0;
        int cdmaDbm = 0;
        // netType is compared with "WIFI" and "None". Wi-Fi reads the SSID and signal; any other
        // type except None reads the carrier and a dBm figure. The second array element is parsed
        // only when Util.isNumber accepts it, and figures never read stay null or 0.
        boolean isWIFI = netType.equals("WIFI");
        boolean none = netType.equals("None");
        if (isWIFI) {
            String[] strArray = Util.getWifiInfo(mAppContext);
            if (strArray != null && strArray.length >= 2) {
                ssid = strArray[0];
                if (Util.isNumber(strArray[1])) {
                    signalStrength = Integer.parseInt(strArray[1]);
                }
            }
        } else if (!none){
            String[] strArray = Util.getPhoneInfo(mAppContext);
            if (strArray != null && strArray.length >= 2) {
                carrierName = strArray[0];
                if (Util.isNumber(strArray[1])) {
                    cdmaDbm = Integer.parseInt(strArray[1]);
                }
            }
        }
        // All five parameters are sent on every call: three strings through Util.replaceNull, and
        // two ints in the name argument.
        nativeSetParam(mNativeContext, 536870913, 0, Util.replaceNull(netType));
        nativeSetParam(mNativeContext, 536870914, 0, Util.replaceNull(carrierName));
        nativeSetParam(mNativeContext, 536870915, 0, Util.replaceNull(ssid));
        nativeSetParam(mNativeContext, 536870916, signalStrength, null);
        nativeSetParam(mNativeContext, 536870917, cdmaDbm, null);
        PlayerLog.info(TAG, "network info: " + netType + ", " + carrierName + ", " + ssid + ", " + signalStrength + ", " + cdmaDbm);
    }

    /**
     * Runs for each connectivity broadcast: it refreshes the network details, then sends parameter
     * 536870912 with no value to the engine.
     */
    private BroadcastReceiver mNetworkStatusReceiver = new BroadcastReceiver () {
        @TargetApi(11)
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!ACTION_NET.equals(intent.getAction())) {
                return;
            }
            PlayerLog.info(TAG, "onNetworkChanged !");
            recordNetworkInfo();
            nativeSetParam(mNativeContext, 536870912, 0, null);
        }
    };

    /**
     * One deferred call. The runnable re-invokes the public method with its captured arguments,
     * name links it to isPending, and executed makes the pass-through happen only once.
     */
    private class PendingTask {
        private Runnable runnable;
        private String name;
        private boolean executed = false;

        PendingTask(Runnable r, String name) {
            this.runnable = r;
            this.name = name;
        }
    }

    private void onPrepared(final MediaPlayer player) {
        // The state becomes PREPARED before the replay, so calls made during the replay are no
        // longer treated as made while preparing.
        mPlayerState = PlayerState.PREPARED;
        recordNetworkInfo();
        // Measured from prepareAsync; for example, a start at 1000 and prepared at 1450 gives 450
        // ms for the listener.
        final int cost = (int)(System.currentTimeMillis() - mStartTimestampMs);
        PlayerLog.info(TAG, "onPrepared: " + cost + " ms");
        // Re-sends a volume that was set before or during the prepare.
        if (mVolume >= 0) {
            setParam(257, mVolume);
        }
        if (mOnPreparedListener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mOnPreparedListener.onPrepared2(player, cost);
                }
            });
        }

        // Queued calls run on the thread that delivered the prepared event, after the listener has
        // been posted.
        runPendingTasks(false);
    }

    private void runPendingTasks(boolean runCurrent) {
        // Tasks run in FIFO order. For a queue of setSurface, start, prepareAsync and pause, the
        // first three run, and pause waits for the next prepared event or open failure.
        while (!mPendingTasks.isEmpty()) {
            mIsRunningPendingTasks = true;
            mCurrentTask = mPendingTasks.poll();
            mCurrentTask.runnable.run();
            if (mCurrentTask.name.equals("prepareAsync")) {
                // the remaining tasks run after the new prepare finishes
                return;
            }
        }
        // Cleared only once the queue is empty. Stopping at a prepareAsync leaves it true, so new
        // calls keep queuing behind the rest.
        mIsRunningPendingTasks = false;
    }

    /**
     * @see InfoListener
     */
    public void setOnInfoListener(InfoListener listener) {
        mOnInfoListener = listener;
    }

    private void onInfo(final MediaPlayer player, final int what, final int extra) {
        PlayerLog.info(TAG, "onInfo: " + what + ", " + extra);
        if (mOnInfoListener == null) {
            return;
        }
        // Posted to the main looper; the listener's boolean result is ignored.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mOnInfoListener.onInfo2(player, what, extra);
            }
        });
    }

    /**
     * @see CompletionListener
     */
    public void setOnCompletionListener(CompletionListener listener) {
        mOnCompletionListener = listener;
    }

    private void onCompletion(final MediaPlayer player) {
        if (mOnCompletionListener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mOnCompletionListener.onCompletion2(player);
            }
        });
    }

    public void setOnErrorListener(ErrorListener listener) {
        mOnErrorListener = listener;
    }

    private void onError(final MediaPlayer player, final int errorCode) {
        switch (errorCode){
            // A seek failure re-enables seekTo before the error is reported.
            case PLMediaPlayer.ERROR_CODE_SEEK_FAILED:
                mIsReadyToSeek = true;
                break;
            case PLMediaPlayer.MEDIA_ERROR_UNKNOWN:
            case PLMediaPlayer.ERROR_CODE_OPEN_FAILED:
                // A failed open (-1 from prepareAsync, -2 from the engine) would leave the queued
                // calls stranded, so they are replayed here.
                runPendingTasks(true);
            default:
                break;
        }
        if (mOnErrorListener == null) {
            return;
        }

       // Posted to the main looper after the side effects above; the boolean returned by onError2
       // is ignored.
       new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mOnErrorListener.onError2(player, errorCode);
            }
        });
    }

    /**
     * @see BufferingUpdateListener
     */
    public void setOnBufferingUpdateListener(BufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;
    }

    private void onBufferingUpdate(final MediaPlayer player, final int percent) {
        PlayerLog.info(TAG, "onBufferingUpdate: " + percent);
        if (mOnBufferingUpdateListener == null) {
            return;
        }
        // Posted to the main looper; the percent is already capped at 100 by the caller.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mOnBufferingUpdateListener.onBufferingUpdate2(player, percent);
            }
        });
    }


    /**
     * @see VideoSizeChangedListener
     */
    public void setOnVideoSizeChangedListener(VideoSizeChangedListener listener) {
        mOnVideoSizeChangedListener = listener;
    }

    private void onVideoSizeChanged(final MediaPlayer player, final int width, final int height) {
        PlayerLog.info(TAG, "onVideoSizeChanged");
        player.mVideoWidth = width;
        player.mVideoHeight = height;
        // Sends parameter 256 with value 0 to the engine on every size change, before notifying
        // listeners.
        setParam(256, 0);
        if (mOnVideoSizeChangedListener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mOnVideoSizeChangedListener.onVideoSizeChanged2(player, width, height);
            }
        });
    }

    /**
     * @see SeekCompleteListener
     */
    public void setOnSeekCompleteListener(SeekCompleteListener listener) {
        mOnSeekCompleteListener = listener;
    }

    private void onSeekComplete(final MediaPlayer player) {
        PlayerLog.info(TAG, "onSeekComplete");
        // Re-enables seekTo even when no listener is set.
        mIsReadyToSeek = true;
        if (player.mOnSeekCompleteListener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mOnSeekCompleteListener.onSeekComplete2(player);
            }
        });
    }

    /**
     * @see VideoFrameListener
     */
    public void setOnVideoFrameListener(VideoFrameListener listener) {
        mOnVideoFrameListener = listener;
    }

    private void onVideoFrameAvailable(byte[] data, int size, int width, int height, int fmt, long timestampsMs) {
        int format;
        // Engine formats 0, 16 and 32 map to YUV420P, JPEG and SEI; any other value is passed on
        // as -1.
        switch (fmt) {
            case 0:
                format = PLMediaPlayer.VIDEO_FORMAT_YUV420P;
                break;
            case 16:
                format = PLMediaPlayer.VIDEO_FORMAT_JPEG;
                break;
            case 32:
                format = PLMediaPlayer.VIDEO_FORMAT_SEI;
                break;
            default:
                format = -1;
                break;
        }

        if (mOnVideoFrameListener == null) {
            return;
        }
        // Called synchronously on the thread that delivered the frame, unlike the listeners that
        // are posted to the main looper.
        mOnVideoFrameListener.onVideoFrame(data, size, width, height, format, timestampsMs);
    }

    /**
     * @see AudioFrameListener
     */
    public void setOnAudioFrameListener(AudioFrameListener listener) {
        mOnAudioFrameListener = listener;
    }

    private void onAudioFrameAvailable(byte[] data, int size, int samplerate, int channels, int bitsPerSample, long timestampsMs) {
        if (mOnAudioFrameListener == null) {
            return;
        }
        // Also called directly on the delivering thread, with the buffer the engine handed over.
        mOnAudioFrameListener.onAudioFrame(data, size, samplerate, channels, bitsPerSample, timestampsMs);
    }

    public interface PreparedListener {
        /**
         * preparedTime is the number of milliseconds from prepareAsync to the prepared event.
         */
        void onPrepared2(MediaPlayer player, int preparedTime);
    }

    public interface InfoListener {
        /**
         * This class ignores the returned boolean.
         */
        boolean onInfo2(MediaPlayer player, int what, int extra);
    }

    public interface CompletionListener {
        void onCompletion2(MediaPlayer player);
    }

    public interface ErrorListener {
        /**
         * what is one of the PLMediaPlayer error codes passed to onError; the returned boolean is
         * ignored.
         */
        boolean onError2(MediaPlayer player, int what);
    }

    public interface BufferingUpdateListener {
        void onBufferingUpdate2(MediaPlayer player, int percent);
    }

    public interface VideoSizeChangedListener {
        void onVideoSizeChanged2(MediaPlayer player, int width, int height);
    }

    public interface SeekCompleteListener {
        void onSeekComplete2(MediaPlayer player);
    }

    public interface VideoFrameListener {
        /**
         * format is a PLMediaPlayer VIDEO_FORMAT constant, or -1 for an engine format not mapped
         * here.
         */
        void onVideoFrame(byte[] data, int size, int width, int height, int format, long timestampsMs);
    }

    public interface AudioFrameListener {
        /**
         * bitsPerSample is always 16 when called from this class.
         */
        void onAudioFrame(byte[] data, int size, int samplerate, int channels, int bitsPerSample, long timestampsMs);
    }

    /*
        Native 方法声明
     */
    private native long nativeInit(Object weakThiz, String libPath, int nType);

    /**
     * Called only from release, after which the handle field is set to 0.
     */
    private native int nativeUninit(long context);

    private native int nativeSetView(long context, Object obj);

    /**
     * flags is always 0 here; prepareAsync treats any nonzero result as a failed open.
     */
    private native int nativeOpen(long context, String url, int flags);

    private native int nativePlay(long context);

    private native int nativePause(long context);

    private native int nativeStop(long context);

    private native long nativeGetPos(long context);

    /**
     * seekTo passes its int position here, widened to long.
     */
    private native int nativeSetPos(long context, long value);

    private native long nativeGetDuration(long context);

    /**
     * The int parameter named name carries the value that getParam and setParam pass in.
     */
    private native int nativeGetParam(long context, int category, int name, Object argv);

    private native int nativeSetParam(long context, int category, int name, Object argv);

}
