/*
 * Stores and reads boolean flags in one private preferences file shared by both methods, keyed by
 * the caller's name.
 */
package com.norrolor.showcaseview.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtil {

    public static void saveBoolean(Context context, String preferenceName, boolean valueName) {

        SharedPreferences preferences = context.getSharedPreferences("showcase_shot", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(preferenceName, valueName);
        // apply writes to disk in the background, but the in-memory value is updated at once, so a
        // following read in the same process sees it.
        editor.apply();
    }

    public static boolean getBoolean3(Context context, String valueName) {
        SharedPreferences preferences = context.getSharedPreferences("showcase_shot", Context.MODE_PRIVATE);
        // Keys that were never saved read as false.
        return preferences.getBoolean(valueName, false);
    }
}
