/*
 * Turns a millisecond count into a clock-style string with whole seconds. Locale.US keeps the
 * digits Latin whatever the device locale is.
 */
package com.obratix.sirinebulanramadhan;

import java.util.Locale;

/**
 * Formats playback times.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * "m:ss", or "h:mm:ss" from one hour on; "0:00" for a negative (unknown) time.
     */
    public static String format(int millis) {
        // Example: 3725000 ms gives 3725 s, which is 1 h, 2 min and 5 s, so the result is
        // "1:02:05". 65000 ms gives "1:05". Fractions of a second are dropped.
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
