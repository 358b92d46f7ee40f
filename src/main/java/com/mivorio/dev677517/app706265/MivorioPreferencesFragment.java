/*
 * Preference fragment that loads no preference screen: onCreatePreferences is empty and final, so
 * subclasses cannot override it.
 */
package com.mivorio.dev677517.app706265;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat
{
    public MivorioPreferencesFragment() {
    }

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }
}
