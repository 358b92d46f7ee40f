package com.mivorio.dev677517.app706265;

import android.content.Context;
import android.os.Build;

/** Tells whether a family of platform themes is there on this device. */
public class ThemeHelper {
    public ThemeHelper() {
    }

    /** "material" is there from Android 5.0 (API 21) on; other names are not known. */
    public boolean isThemeAvailable(Context context, String themeName) {
        return "material".equals(themeName) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
