/*
 * Holds the user's office, language override, shopper country and shopper URL in memory and
 * mirrors each one to the app's default SharedPreferences. The load methods read the stored values
 * back, and the setters normalize a new value and write it only when it differs. Changing the
 * office or the language re-selects the locale through LocalizationManager. isEuropeanLocale
 * decides the European flag from the office URL, then from the shopper URL and country. The office
 * list comes from the bundled offices.json asset and is cached after the first successful read.
 */
package com.cylara.mobiaudit.model;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.dao.Office;
import com.cylara.mobiaudit.model.localization.LocalizationManager;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ShopperSettings {
    /**
     * Lazy singleton with no reset, so values persist for the process lifetime.
     */
    private static ShopperSettings instance;

    /**
     * Null until loadOffice or setOffice runs; stored as Gson JSON under PREF_KEY_OFFICE.
     */
    private Office office = null;
    private String languageOverride = null;
    private String shopperCountry;
    /**
     * Null means not read yet or the last read failed; a failed read is retried on the next
     * getOffices call.
     */
    private ArrayList<Office> offices;
    private String shopperUrl;


    public static ShopperSettings getInstance() {
        if (instance == null) {
            instance = new ShopperSettings();
        }
        return instance;
    }

    public String getLanguageOverride() {
        return languageOverride;
    }

    /**
     * Writes on every call, even for the same office; commit blocks until the write is done. A
     * null office is stored as the JSON text null, which loadOffice parses back to null.
     */
    public void setOffice(Office office) {
        this.office = office;
        String json = new Gson().toJson(office);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BaseApplication.getAppContext());
        prefs.edit().putString("PREF_KEY_OFFICE", json).commit();
        // Runs after both the field and the stored preference hold the new office.
        LocalizationManager.getInstance().selectLocaleFromDevice();
    }

    /**
     * Input is trimmed before comparing: with "de" held, setLanguageOverride(" de ") returns
     * early. Whitespace-only input becomes "" and is stored, not removed; only null removes the
     * key.
     */
    public void setLanguageOverride(String languageOverride) {
        if (languageOverride != null) {
            languageOverride = languageOverride.trim();
        }
        if (languageOverride != null && languageOverride.equals(this.languageOverride)) {
            return;
        }
        if (this.languageOverride == null && languageOverride == null) {
            return;
        }
        this.languageOverride = languageOverride;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BaseApplication.getAppContext());
        if (languageOverride == null) {
            prefs.edit().remove("PREF_KEY_LNAGUAGE_USER_OVERRIDE").commit();
        } else {
            prefs.edit().putString("PREF_KEY_LNAGUAGE_USER_OVERRIDE", languageOverride).commit();
        }
        LocalizationManager.getInstance().selectLocaleFromDevice();
    }

    public Office getOffice() {
        return office;
    }

    /**
     * Matches by substring, so any URL containing one of the hosts counts; the match is
     * case-sensitive, and isEuropeanLocale lowercases the shopper URL first.
     */
    private boolean isWorldwideHost(String url) {
        if (url == null) {
            return false;
        }
        return (url.contains("ww.host.example") || url.contains("wwtraining.host.example"));
    }

    private boolean isEuropeanHost(String url) {
        if (url == null) {
            return false;
        }
        return (url.contains("fr.host.example") || url.contains("de.host.example")
                || url.contains("frtraining.host.example") || url.contains("detraining.host.example"));
    }

    /**
     * Trimmed and lowercased, so " FR" becomes "fr", the form isEuropeanLocale compares against.
     * Unlike office and language, this does not re-select the locale.
     */
    public void setShopperCountry(String shopperCountry) {
        if (shopperCountry != null) {
            shopperCountry = shopperCountry.trim().toLowerCase();
        }
        if (shopperCountry != null && shopperCountry.equals(this.shopperCountry)) {
            return;
        }
        if (this.shopperCountry == null && shopperCountry == null) {
            return;
        }
        this.shopperCountry = shopperCountry;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BaseApplication.getAppContext());
        if (shopperCountry == null) {
            prefs.edit().remove("PREF_KEY_SHOPPER_COUNTRY").commit();
        } else {
            prefs.edit().putString("PREF_KEY_SHOPPER_COUNTRY", shopperCountry).commit();
        }
    }

    /**
     * Read once from the bundled offices.json asset; null when the asset cannot be read.
     */
    public ArrayList<Office> getOffices() {
        // Only IOException is caught; it is printed and the method returns null.
        if (offices == null) {
            try {
                InputStream is = BaseApplication.getAppContext().getAssets().open("offices.json");
                offices = new Gson().fromJson(IOUtils.toString(is), new TypeToken<ArrayList<Office>>(){}.getType());
                IOUtils.closeQuietly(is);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return offices;
    }

    /**
     * Trimmed and lowercased before comparing, so "Host " and "host" count as the same value and
     * the second is not written.
     */
    public void setShopperUrl(String shopperUrl) {
        if (shopperUrl != null) {
            shopperUrl = shopperUrl.trim().toLowerCase();
        }
        if (shopperUrl != null && shopperUrl.equals(this.shopperUrl)) {
            return;
        }
        if (this.shopperUrl == null && shopperUrl == null) {
            return;
        }
        this.shopperUrl = shopperUrl;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BaseApplication.getAppContext());
        if (shopperUrl == null) {
            prefs.edit().remove("PREF_KEY_SHOPPER_URL").commit();
        } else {
            prefs.edit().putString("PREF_KEY_SHOPPER_URL", shopperUrl).commit();
        }
    }

    public String getShopperCountry() {
        return shopperCountry;
    }

    public String getShopperUrl() {
        return shopperUrl;
    }

    /**
     * The load methods read raw stored values without normalizing or re-selecting the locale;
     * until they run, the getters return null.
     */
    public void loadLanguageOverride() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BaseApplication.getAppContext());
        languageOverride = prefs.getString("PREF_KEY_LNAGUAGE_USER_OVERRIDE", null);
    }

    public void loadOffice() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BaseApplication.getAppContext());
        // A missing key gives a null string, and Gson returns null for null input, so office stays
        // null.
        office = new Gson().fromJson(prefs.getString("PREF_KEY_OFFICE", null), Office.class);
    }

    public void loadShopperCountry() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BaseApplication.getAppContext());
        shopperCountry = prefs.getString("PREF_KEY_SHOPPER_COUNTRY", null);
    }

    public void loadShopperUrl() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BaseApplication.getAppContext());
        shopperUrl = prefs.getString("PREF_KEY_SHOPPER_URL", null);
    }

    public boolean checkOfficeUrl() {
        Office office = getOffice();
        if (office == null) {
            return false;
        }
        String url = office.getUrl();
        if (url == null) {
            return false;
        }
        url = url.trim();
        return false;
    }

    public boolean isEuropean() {
        return isEuropeanLocale();
    }

    /**
     * No office or no office URL gives false; an office URL containing a European host gives true.
     * Otherwise the result comes from the shopper-URL branch, which runs only when checkOfficeUrl
     * returns true. Example: office URL matches no European host, shopper URL contains a worldwide
     * host and country is "de", so the result is true when that branch runs.
     */
    public boolean isEuropeanLocale() {
        String shopperCountry;
        String shopperUrl;

        Office office = getOffice();
        if (office == null) {
            return false;
        }
        String url = office.getUrl();

        boolean europeanHost = false;

        boolean shopperUrlEnable = checkOfficeUrl();

        if (url == null) {
            return false;
        }
        if (isEuropeanHost(url.trim())) {
            return true;
        }

        if (shopperUrlEnable) {
            shopperCountry = getShopperCountry();
            shopperUrl = getShopperUrl();
            // A null shopper URL becomes "", which neither host check matches.
            shopperUrl = shopperUrl == null ? "" : shopperUrl.toLowerCase();
            europeanHost = isEuropeanHost(shopperUrl);

            boolean worldwideHost = isWorldwideHost(shopperUrl);

            if (!europeanHost && worldwideHost && shopperCountry != null && (shopperCountry.equals("fr")
                    || shopperCountry.equals("de") || shopperCountry.equals("ee"))) {
                europeanHost = true;
            }
        }

        return europeanHost;
    }
}
