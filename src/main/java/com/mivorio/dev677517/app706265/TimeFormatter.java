package com.mivorio.dev677517.app706265;

import java.util.Locale;

/** Formats a time in milliseconds as minutes and seconds, e.g. 83000 gives "1:23". */
public class TimeFormatter {
    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
