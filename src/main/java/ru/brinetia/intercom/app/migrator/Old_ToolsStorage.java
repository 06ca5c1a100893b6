/*
 * Reads string arrays saved in a named private SharedPreferences file as one string split on a
 * fixed separator. init must run first, and a missing or empty value returns def.
 */
package ru.brinetia.intercom.app.migrator;

import android.content.Context;
import android.content.SharedPreferences;

import com.evsaria.dev.android.app.SupAndroid;

public class Old_ToolsStorage {

    private static SharedPreferences preferences;

    public static void init(String name) {
        preferences = SupAndroid.INSTANCE.getAppContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static String[] getStringArray(String key, String[] def) {
        String str = preferences.getString(key, null);
        if (str == null || str.isEmpty())return def;
        return str.split("сп_0");
    }

}
