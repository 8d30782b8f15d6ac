/*
 * Holds the one stored player setting and turns its string into a PlayerType.
 */
package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's player settings, read from the default shared preferences.
 */
public class PodcastPreferences {
    private static final String PLAYER_TYPE = "player_type";

    /** @return the stored player type, STREAM when none is stored */
    public static PlayerType getPlayerType(Context context) {
        // The stored string must be the exact name of a PlayerType constant. Any other text makes
        // valueOf throw IllegalArgumentException.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
