package net.mivorio.dev657924.app648290;

import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {

    /**
     * An empty override, so calling a() on this fragment does nothing.
     */
    @Override
    public final void a() {
    }
}
