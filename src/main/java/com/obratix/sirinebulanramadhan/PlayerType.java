/*
 * Has the single value STREAM, which is also the default of the player_type preference.
 */
package com.obratix.sirinebulanramadhan;

/**
 * How the audio screens play their tracks; they all stream through AudioService.
 */
public enum PlayerType {
    STREAM
}
