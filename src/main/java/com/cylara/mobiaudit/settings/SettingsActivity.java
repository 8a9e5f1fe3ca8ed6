package com.cylara.mobiaudit.settings;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.model.localization.LocalizationManager;

/**
 * The settings screen, opened from the main menu. The preferences (res/xml/preferences.xml) are
 * stored in the default shared preferences, where the inbox, the sync, the survey page and the
 * geofencing service read them. Section titles (TitlePreference) localize themselves.
 */
public class SettingsActivity extends PreferenceActivity {

    private String localize(String key) {
        return LocalizationManager.getInstance().lookup(key);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(localize("R.string.menu_settings"));
        addPreferencesFromResource(R.xml.preferences);
        PreferenceScreen screen = getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference preference = screen.getPreference(i);
            if (preference instanceof TitlePreference) {
                continue;
            }
            preference.setTitle(localize(preference.getTitle().toString()));
            if (preference.getSummary() != null) {
                preference.setSummary(localize(preference.getSummary().toString()));
            }
            if (preference instanceof ListPreference) {
                ListPreference list = (ListPreference) preference;
                CharSequence[] entries = list.getEntries();
                for (int j = 0; j < entries.length; j++) {
                    entries[j] = localize(entries[j].toString());
                }
                list.setEntries(entries);
                list.setSummary("%s");
            }
        }
    }
}
