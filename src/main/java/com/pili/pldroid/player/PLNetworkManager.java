package com.pili.pldroid.player;

import android.net.Uri;

/**
 * Holds the proxy that the app sets for the process, and rewrites play URLs to go through it.
 */
public class PLNetworkManager {

    private static final PLNetworkManager instance = new PLNetworkManager();

    private String proxyHost = null;
    private int proxyPort = 0;

    public static PLNetworkManager getInstance() {
        return instance;
    }

    /**
     * Sets the proxy, or clears it with a null host.
     */
    public void setProxy(String host, int port) {
        proxyHost = host;
        proxyPort = port;
    }

    public boolean isProxyEnabled() {
        return proxyHost != null;
    }

    /**
     * Example: with proxy localhost:8080, "http://a/b.mp4" gives
     * "http://localhost:8080/http%3A%2F%2Fa%2Fb.mp4".
     */
    public String toProxyUrl(String url) {
        return "http://" + proxyHost + ":" + proxyPort + "/" + Uri.encode(url);
    }
}
