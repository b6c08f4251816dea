/*
 * Reads one on-or-off flag from the default SharedPreferences; VideoPlayerActivityTest writes the
 * same "pip_enabled" key to switch it.
 */
package com.galteren.app.Utils;

import android.content.Context;
import android.preference.PreferenceManager;

public class Util {

    /**
     * The picture-in-picture setting, kept in the default SharedPreferences. On when nothing has
     * set it.
     */
    public static boolean getPipEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pip_enabled", true);
    }
}
