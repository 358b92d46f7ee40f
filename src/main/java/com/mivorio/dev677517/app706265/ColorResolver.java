package com.mivorio.dev677517.app706265;

import android.content.Context;

import java.util.Locale;

/** The app's default colour and its name. */
public class ColorResolver {
    /** The theme's accent colour, or -1 when the theme has none. */
    public static int resolve(Context context) {
        return ThemeUtils.readColor(context, R.attr.colorAccent, -1);
    }

    /** The colour written as #RRGGBB. */
    public static String getColorName(Context context, int color) {
        return String.format(Locale.US, "#%06X", 0xFFFFFF & color);
    }
}
