/*
 * Reads and writes one string under a fixed key in a private preferences file, reached through
 * BaseApplication's context.
 */
package com.lordatia.blemodel.sp;

import android.content.Context;
import android.content.SharedPreferences;

import com.lordatia.blemodel.BaseApplication;

/**
 * The device password the user last verified, kept in SharedPreferences ("" until one is saved).
 */
public class SPSettingsUtils {

    private static final String SP_NAME = "SP_SETTINGS";
    private static final String KEY_PASSWORD = "device_password";

    private static SharedPreferences getPreferences() {
        return BaseApplication.getContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static String loadPsw() {
        return getPreferences().getString(KEY_PASSWORD, "");
    }

    public static void savePsw(String password) {
        // commit() writes to storage before it returns, so a loadPsw right after sees the new
        // value; the calling thread waits for the write.
        getPreferences().edit().putString(KEY_PASSWORD, password).commit();
    }
}
