/*
 * Copies settings JSON from the backend into the shared preferences under fixed key names, where
 * screens read them back.
 */
package com.renbefen.icp.core;

import android.content.SharedPreferences;

import com.renbefen.icp.core.basecore.KastApplication;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Stores the settings that the backend sends, for the screens to read
public class AppSettingsParser
{
    // Each app setting as the preference "app_setting_<name>"
    public void parse(JSONObject settings) {
        SharedPreferences.Editor e = KastApplication.prefs.edit();
        Iterator<String> keys = settings.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // optString turns each value into text, so a number 5 is stored as "5"; settings
            // missing from this object keep their old preferences.
            e.putString("app_setting_" + key, settings.optString(key));
        }
        e.commit();
    }

    // The users that acks go to, a JSON array
    public void parseAckUsers(String json) throws JSONException {
        // Parsing first means text that is not a JSON array throws before anything is stored.
        KastApplication.prefs.edit().putString("ack_users", new JSONArray(json).toString()).commit();
    }
}
