/*
 * Holds the player SDK version string and the playback components' version, both as text and as a
 * number.
 */
package com.pili.pldroid.player.common;

public class Config {
    public static final String VERSION = "2.0.4";
    public static final String COMPONENTS_VERSION = "QPlayer-v1.1.0.54";
    public static final int COMPONENTS_VERSION_NUM = 0x01010036;
}
