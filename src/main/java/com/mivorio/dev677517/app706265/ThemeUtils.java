package com.mivorio.dev677517.app706265;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and themes from the current theme's attributes. */
public class ThemeUtils {
    /** The colour an attribute of the context's theme names. */
    public static int getAttrColor(Context context, int attr) {
        return readColor(context, attr, 0);
    }

    /** The style resource an attribute of the context's theme names, or 0 if none. */
    public static int resolveThemeId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The primary text colour of the context's theme. */
    public static int getTextColor(Context context) {
        return readColor(context, android.R.attr.textColorPrimary, 0);
    }

    /** The secondary text colour of the context's theme, or the fallback if it has none. */
    public static int getSecondaryTextColor(Context context, int fallback) {
        return readColor(context, android.R.attr.textColorSecondary, fallback);
    }

    static int readColor(Context context, int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }
}
