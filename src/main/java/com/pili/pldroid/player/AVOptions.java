package com.pili.pldroid.player;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's player options, keyed by the strings that MediaPlayer.setAVOptions and PLMediaPlayer
 * read: "mediacodec", "live-streaming", "timeout", "cache-buffer-duration",
 * "max-cache-buffer-duration", "drm-key", "cache-dir", "prefer-format", "fast-open", "log-level",
 * "video-data-callback", "audio-data-callback", "video-render-external" and
 * "audio-render-external".
 */
public class AVOptions {

    private final Map<String, Object> options = new HashMap<String, Object>();

    public boolean containsKey(String key) {
        return options.containsKey(key);
    }

    public void setInteger(String key, int value) {
        options.put(key, value);
    }

    public void setString(String key, String value) {
        options.put(key, value);
    }

    public void setByteArray(String key, byte[] value) {
        options.put(key, value);
    }

    public int getInteger(String key) {
        return getInteger(key, 0);
    }

    /**
     * Returns defaultValue when the key is missing or holds no integer.
     */
    public int getInteger(String key, int defaultValue) {
        Object value = options.get(key);
        return (value instanceof Integer) ? (Integer) value : defaultValue;
    }

    public String getString(String key) {
        Object value = options.get(key);
        return (value instanceof String) ? (String) value : null;
    }

    public byte[] getByteArray(String key) {
        Object value = options.get(key);
        return (value instanceof byte[]) ? (byte[]) value : null;
    }
}
