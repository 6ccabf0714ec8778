package com.brirenex.lguduoanggrek;

/**
 * How the audio screens play their tracks. Only streaming playback exists; the PLAYER_TYPE
 * extra sent to AudioService is its ordinal (0).
 */
public enum PlayerType {
    STREAM
}
