/*
 * Turns a millisecond count into the clock text used by the time labels.
 */
package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

import java.util.Locale;

/**
 * Formats a play position or duration for the screens' time labels.
 */
public final class TimeFormat {
    private TimeFormat() {
    }

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour on: 65000 gives "1:05" and 3661000 gives
     * "1:01:01".
     */
    public static String format(long millis) {
        // Truncates the millisecond count to whole seconds, so 65999 also gives "1:05".
        long seconds = millis / 1000;
        if(seconds >= 3600) {
            // Hours are not padded and minutes wrap at 60. For example, 7322000 ms is 7322 s,
            // which gives "2:02:02".
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        // Minutes are not padded, so 600000 gives "10:00".
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
