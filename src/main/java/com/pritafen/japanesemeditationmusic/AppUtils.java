package com.pritafen.japanesemeditationmusic;

import android.content.Context;

/**
 * The app's name for the share text when nothing is playing.
 */
public class AppUtils {

    /** The theme's primary colour, the default colour of a screen. */
    public static int getDefaultColor(Context context) {
        return ThemeAttrs.getAttrColor(context, R.attr.colorPrimary);
    }

    /**
     * The app's label. The colour from getDefaultColor does not change it.
     */
    public static String getStationName(Context context, int color) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
