package com.pritafen.japanesemeditationmusic;

import android.content.Context;
import android.preference.PreferenceManager;

/** The app's playback preferences. */
public class PodcastPreferences {

    /** The player type the user chose, STREAM unless one is saved under "player_type". */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", null);
        for (PlayerType type : PlayerType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return PlayerType.STREAM;
    }
}
