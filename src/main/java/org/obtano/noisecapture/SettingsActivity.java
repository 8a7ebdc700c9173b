/*
 * Puts a SettingsFragment in the content area on first creation only; after recreation the
 * fragment manager restores the existing one, so none is added twice.
 */
package org.obtano.noisecapture;

import android.os.Bundle;

/**
 * Hosts the settings of R.xml.settings.
 */
public class SettingsActivity extends MainActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }
}
