/*
 * Builds the settings screen from the settings XML resource, prunes it and checks edits. onCreate
 * stores the hosting activity in a static field and loads the resource. onActivityCreated then
 * removes whole categories and single entries, hides the extra microphone and location entries
 * from anyone not logged in as "Admin", and hides the base name entry unless MainActivity allows
 * it. Finally it attaches one shared change listener. That listener clears the session state kept
 * in MainActivity when the base name changes, and rejects bad numeric text.
 */
package org.obtano.noisecapture;

import android.app.Activity;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.widget.EditText;

import java.util.ArrayList;

import org.obtano.noisecar.Utils;

public class SettingsFragment extends PreferenceFragment {
    /**
     * Static so the nested static listener can reach the files directory; it is set in onCreate,
     * which runs before onActivityCreated attaches any listener.
     */
    static public Activity activity;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity=getActivity();
        addPreferencesFromResource(R.xml.settings);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        PreferenceScreen ps = getPreferenceScreen();

        // Pruning happens here rather than in the resource, so the XML keeps every entry; entries
        // removed here are never visited by the listener loop below.
        ps.removePreference(findPreference("category_general"));
        ps.removePreference(findPreference("category_map"));
        ps.removePreference(findPreference("category_measurement"));
        // The calibration timing entries are removed from this category rather than from the
        // screen root, because they are its children.
        PreferenceCategory category = (PreferenceCategory) findPreference("category_calibration");
        category.removePreference(findPreference("settings_calibration_warmup_time"));
        category.removePreference(findPreference("settings_calibration_time"));

        ps.removePreference(findPreference("settings_pro"));

        // remove some preferences according to the type of user
        if (MainActivity.loggedUser == null || (MainActivity.loggedUser != null && !MainActivity.loggedUser.getStatus().equals("Admin"))) {
            category.removePreference(findPreference("settings_microphone_name2"));
            category.removePreference(findPreference("settings_recording_gain2"));
            category.removePreference(findPreference("settings_microphone_name3"));
            category.removePreference(findPreference("settings_recording_gain3"));

            category.removePreference(findPreference("settings_location_accuracy"));
            category.removePreference(findPreference("settings_registered_point_procent"));
        }

        if (!MainActivity.baseSettingVisible) {
            ps.removePreference(findPreference("settings_basename"));
        }

        // One listener instance is shared; it keeps no per-preference state and tells entries
        // apart by key.
        SharedPreferenceListener listener = new SharedPreferenceListener();
        // Walks only two levels: top-level entries and the direct children of each top-level
        // group. A preference nested inside a subgroup of a category gets no listener and so no
        // validation.
        for( int i = 0; i < ps.getPreferenceCount(); i++ ) {
            Preference p = ps.getPreference(i);
            if( p instanceof PreferenceGroup ) {
                PreferenceGroup group = (PreferenceGroup)p;
                for( int j = 0; j < group.getPreferenceCount(); j++ ) {
                    group.getPreference(j)
                            .setOnPreferenceChangeListener(listener);

                }
            }
            else {
                p.setOnPreferenceChangeListener(listener);
            }
        }

    }
    /**
     * When onPreferenceChange returns false, Android discards the new value. So each false below
     * rejects an edit, and each true lets the value be saved.
     */
    private static final class SharedPreferenceListener implements Preference.OnPreferenceChangeListener {
        private static final String BASE_NAME = "settings_basename";
        private static final String RECORD_DURATION = "settings_recording_duration";

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Changing the base name ends the current session: the logged user, car lists and
            // selections are cleared, and the saved state.cfg in the app's files directory is
            // deleted.
            if (preference.getKey().equals(BASE_NAME)) {
                MainActivity.loggedUser = null;
                MainActivity.listCarUsers = new ArrayList<>();
                MainActivity.listCarPlates = new ArrayList<>();
                MainActivity.userSelected = -1;
                MainActivity.carSelected = -1;
                String filenname = activity.getFilesDir().getAbsolutePath()+"/"+"state.cfg";
                new Utils().deleteFile(filenname);
            }
            // Validate values of settings if the type is a textEditPreference
            if (preference instanceof EditTextPreference && newValue instanceof String) {
                EditText editText = ((EditTextPreference) preference).getEditText();
                // Any string is accepted as a base name; returning here skips the numeric checks.
                if (preference.getKey().equals(BASE_NAME)) {
                    MainActivity.loggedUser = null;
                    MainActivity.listCarUsers = new ArrayList<>();
                    MainActivity.listCarPlates = new ArrayList<>();
                    MainActivity.current_user_mail ="";
                    MainActivity.userSelected = -1;
                    return true;
                } else {
                    int inputType = editText.getInputType();
                    // Only text fields whose input type carries the number class bit are checked;
                    // other text is accepted unchanged.
                    if (InputType.TYPE_CLASS_NUMBER == (inputType & InputType.TYPE_CLASS_NUMBER)) {
                        try {
                            double numberValue = Double.valueOf((String) newValue);
                            // Without the signed flag a value must be a non-negative whole number.
                            // "-3" fails here, and "2.5" fails below because 2.5 % 1 is 0.5; "4"
                            // and "4.0" pass.
                            if (InputType.TYPE_NUMBER_FLAG_SIGNED != (inputType & InputType.TYPE_NUMBER_FLAG_SIGNED)) {
                                if (numberValue < 0) {
                                    return false;
                                }
                            }
                            if (InputType.TYPE_NUMBER_FLAG_SIGNED != (inputType & InputType.TYPE_NUMBER_FLAG_SIGNED)) {
                                if (Double.compare(numberValue % 1, 0) != 0) {
                                    return false;
                                }
                            }
                            // Recording duration also has an upper bound: "10" is saved, "12" is
                            // rejected.
                            if (preference.getKey().equals(RECORD_DURATION)) {
                                if (Double.valueOf(newValue.toString()) > 10) {
                                    return false;
                                }
                            }
                        } catch (NumberFormatException es) {//validation failed
                            // Empty or non-numeric text such as "abc" cannot be parsed, so the
                            // edit is rejected.
                            return false;
                        }
                    }
                }
            }
            return true;

        }
    }
}
