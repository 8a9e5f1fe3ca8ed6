package com.cylara.mobiaudit.settings;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import androidx.appcompat.app.AppCompatActivity;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.model.localization.LocalizationManager;
import com.cylara.mobiaudit.userguides.UserGuides;

/**
 * The settings screen, opened from the main menu. The preferences (res/xml/preferences.xml) are
 * stored in the default shared preferences, where the inbox, the sync, the survey page and the
 * geofencing service read them. Section titles (TitlePreference) localize themselves. The survey
 * section's help row opens the survey settings guide.
 */
public class SettingsActivity extends AppCompatActivity {

    private static String localize(String key) {
        return LocalizationManager.getInstance().lookup(key);
    }

    /** The preference list, in a fragment so the activity can also show the guide's dialog. */
    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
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
            findPreference("pref_survey_help").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    UserGuides.surveySettingsGuide().show(((AppCompatActivity) getActivity()).getSupportFragmentManager(), "dialog");
                    return true;
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(localize("R.string.menu_settings"));
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }
}
