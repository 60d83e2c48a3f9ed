/*
 * Reads and writes app settings in the default SharedPreferences of the application context: a
 * cached country list stored as JSON, a notification count, and several boolean flags. Each write
 * uses apply(), which updates memory at once and saves to disk in the background. Unset values
 * read as false, 0 or null. The country cache is only served on the same day as the last_update
 * stamp, and only getCountries writes that stamp.
 */
package com.norrolor;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.google.gson.reflect.TypeToken;
import com.zennerix.model.Country;

import java.util.ArrayList;

public class PrefUtil {

    /**
     * Stores the JSON as given; it does not touch last_update, so only getCountries decides
     * whether the cache is fresh.
     */
    public static void saveCountry(Context context, String mCountryJson) {
        saveString(context, "country", mCountryJson);
    }

    /**
     * Returns the cached list only when last_update falls on today. Otherwise, including the first
     * call when no stamp exists, it stamps the current time and returns an empty list. Example:
     * with a stamp from yesterday, this call returns an empty list, and the next call on the same
     * day parses whatever JSON is stored under country.
     */
    public static ArrayList<Country> getCountries(Context context) {

        long lastUpdate = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getLong("last_update", 0);
        if (lastUpdate != 0 && DateUtils.isToday(lastUpdate)) {
            String gsonCountries = getString2(context, "country");
            // A missing or empty string gives an empty list rather than null.
            if (TextUtils.isEmpty(gsonCountries)) {
                return new ArrayList<>();
            } else {
                ArrayList<Country> countries = (ArrayList<Country>) Utils.getGson().fromJson(gsonCountries, new TypeToken<ArrayList<Country>>() {
                }.getType());
                return countries;
            }
        } else {
            long dateStamp = System.currentTimeMillis();
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
            editor.putLong("last_update", dateStamp);
            editor.apply();

            return new ArrayList<>();
        }
    }

    public static void setNotiCount(Context context, int count) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
        editor.putInt("noti_count", count);
        editor.apply();
    }

    public static int getNotiCount(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getInt("noti_count", 0);
    }

    public static void setPasswdLogin(Context context, boolean isPasswdLogin) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
        editor.putBoolean("passwd_login", isPasswdLogin);
        editor.apply();
    }

    public static boolean isPasswdLogin(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getBoolean("passwd_login", false);
    }

    public static void setWtFlag(Context context, boolean b) {
        saveBoolean(context, "wt", b);
    }

    public static boolean isWtFlag(Context context) {
        return getBoolean2(context, "wt");
    }

    public static void setTutorialShown(Context context) {
        saveBoolean(context, "tut", true);
    }

    public static boolean isTutorialShown(Context context) {
        return getBoolean2(context, "tut");
    }

    public static boolean isAnon(Context context) {
        return getBoolean2(context, "anon");
    }

    public static void setAnon(Context context, boolean b) {
        saveBoolean(context, "anon", b);
    }

    /**
     * Public so callers can store strings under their own keys; getString2 reads them back and
     * returns null when a key is unset.
     */
    public static void saveString(Context context, String key, String value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
        editor.putString(key, value);
        editor.apply();
    }

    private static void saveBoolean(Context context, String key, boolean value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static String getString2(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString(key, null);
    }

    private static boolean getBoolean2(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getBoolean(key, false);
    }

    public static boolean isPollMessageHidden(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getBoolean("hide_poll_message", false);
    }

    public static void hidePollMessage(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
        editor.putBoolean("hide_poll_message", true);
        editor.apply();
    }
}
