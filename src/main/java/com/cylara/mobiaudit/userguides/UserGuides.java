/*
 * Builds user guide dialogs for four pages, each loaded from a bundled asset named
 * <page>-<language>.html. The language comes from the localized "R.string.language" text and falls
 * back to "en".
 */
package com.cylara.mobiaudit.userguides;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.model.localization.LocalizationManager;

import java.util.Locale;

public class UserGuides {
    public static UserGuideDialogFragment aboutGuide() {
        return createGuide("about", BaseApplication.getAppContext().getString(R.string.app_name));
    }

    private static UserGuideDialogFragment createGuide(String page, String title) {
        String lang = currentLanguage();
        String url = String.format(Locale.US, "file:///android_asset/www/userguide/%s-%s.html", page, lang);

        return UserGuideDialogFragment.newInstance(url, title);
    }

    private static String translate(String key) {
        LocalizationManager localizationManager = LocalizationManager.getInstance();
        return localizationManager.lookup(key);
    }

    private static String currentLanguage() {
        String lang = translate("R.string.language");
        if (lang == null) {
            return "en";
        }

        // For example, " pt-BR " becomes "pt_br", which is used only if CORE_LOCALES lists it and
        // otherwise gives "en". Locale.US keeps the lowercasing the same whatever the device
        // locale is.
        lang = lang.trim().toLowerCase(Locale.US)
                .replace('-', '_');

        if (MobiAuditApplication.CORE_LOCALES.contains(lang)) {
            return lang;
        }
        return "en";
    }

    public static UserGuideDialogFragment profileGuide() {
        return createGuide("profile", translate("R.string.title_profile_instructions"));
    }

    public static UserGuideDialogFragment surveySettingsGuide() {
        return createGuide("surveysettings", translate("R.string.title_settings_help"));
    }

    public static UserGuideDialogFragment userGuide() {
        return createGuide("userguide", translate("R.string.title_user_guide"));
    }
}
