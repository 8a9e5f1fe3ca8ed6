/*
 * A preference row built from the preference_title layout instead of the default view. When the
 * title is one of three resource-key strings, onCreateView swaps it for that key's localized text,
 * capitalized word by word, then hides the divider line if the title matches the localized survey
 * title.
 */
package com.cylara.mobiaudit.settings;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.model.localization.LocalizationManager;

public class TitlePreference extends Preference {

    public TitlePreference(Context context) {
        super(context);
    }

    public TitlePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TitlePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private String localize(String string) {

        return LocalizationManager.getInstance().lookup(string);
    }

    /**
     * Looks the code up through LocalizationManager, then WordUtils.capitalize uppercases the
     * first letter of each whitespace-separated word; for example, a lookup returning "survey
     * settings" yields "Survey Settings".
     */
    private String localizeTitle(String code) {
        String localize = localize(code);
        return org.apache.commons.lang3.text.WordUtils.capitalize(localize);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.preference_title, null);
        // Requires that a title be set, since toString is called on the result of getTitle().
        String title = getTitle().toString();
        // Only these three keys are replaced; any other title stays as it was set.
        if ("title_settings_survey".equals(title) || "title_setting_open_opportunities".equals(title) ||
                "title_settings_inbox".equals(title)
                ) {
            setTitle(localizeTitle(title));
        }
        // Divider hides when the localized title is the survey title.
        if (localizeTitle("title_settings_survey").equals(getTitle().toString())) {
            view.findViewById(R.id.divider_line).setVisibility(View.GONE);
        }

        return view;
    }
}
