/*
 * Stores the application context in a static field when the process starts, so getAppContext can
 * return it from anywhere; it stays null until onCreate runs.
 */
package com.welnofen.language;

import android.app.Application;
import android.content.Context;

public class MainApplication extends Application {

    public static Context appContext = null;

    @Override
    public void onCreate() {
        super.onCreate();

        // Init application context
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }
}
