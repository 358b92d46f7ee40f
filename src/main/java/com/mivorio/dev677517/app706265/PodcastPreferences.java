/*
 * Reads the user's player mode from the default shared preferences, falling back to STREAM when
 * nothing is stored under PLAYER_MODE.
 */
package com.mivorio.dev677517.app706265;

import android.content.Context;
import android.preference.PreferenceManager;

/** The player settings the user chose. */
public class PodcastPreferences {
    static final String PLAYER_MODE = "player_mode";

    public static PlayerMode getPlayerMode(Context context) {
        // valueOf throws IllegalArgumentException if the stored string names no PlayerMode
        // constant.
        return PlayerMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_MODE, PlayerMode.STREAM.name()));
    }
}
