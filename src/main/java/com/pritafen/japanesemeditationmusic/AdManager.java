package com.pritafen.japanesemeditationmusic;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: there is no ad network here, so nothing is loaded and nothing is
 * shown in the screens' ad layout.
 */
public class AdManager {

    public static void showContentAd(Activity activity, LinearLayout adLayout) {
    }

    public static void onActivityRestart() {
    }
}
