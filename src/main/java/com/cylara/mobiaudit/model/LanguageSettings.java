package com.cylara.mobiaudit.model;

/**
 * Holds the language the server gives for the active profile's inbox, for use when the user has
 * not chosen a language.
 */
public class LanguageSettings {
    private static LanguageSettings instance;

    private String language;

    public static LanguageSettings getInstance() {
        if (instance == null) {
            instance = new LanguageSettings();
        }
        return instance;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
