/*
 * Keeps the application context in a static field set in onCreate, so static helpers such as Utils
 * and SPSettingsUtils can reach resources, files and preferences with no context passed in.
 */
package com.lordatia.blemodel;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the singletons and helpers that have no context of their own.
 */
public class BaseApplication extends Application {

    private static Context sContext;

    /**
     * Set once a password change succeeds; cleared on every connect and disconnect.
     */
    public static boolean sModifyPswDone = false;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
    }

    /**
     * Returns null until onCreate has run.
     */
    public static Context getContext() {
        return sContext;
    }
}
