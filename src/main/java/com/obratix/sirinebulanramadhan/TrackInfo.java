/*
 * A mutable holder of four tag strings that start empty rather than null.
 */
package com.obratix.sirinebulanramadhan;

/**
 * Tags read from an audio file; "" when unknown.
 */
final class TrackInfo {
    String title = "";
    String artist = "";
    String album = "";
    String year = "";
}
