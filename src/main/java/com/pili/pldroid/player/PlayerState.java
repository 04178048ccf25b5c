package com.pili.pldroid.player;

/**
 * The states that MediaPlayer moves through and reports with getPlayerState.
 */
public enum PlayerState {
    IDLE,
    PREPARING,
    PREPARED,
    PLAYING,
    PAUSED,
    BUFFERING,
    RECONNECTING,
    PLAYING_CACHE,
    COMPLETED,
    ERROR,
    DESTROYED
}
