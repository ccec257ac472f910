package com.evvirel.utils;

import android.app.Application;
import android.content.Context;

/**
 * The application class (android:name in the manifest). Keeps the application context for the
 * helpers that get none, and sets the data folders before any activity or service starts.
 */
public class MyApp extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        Dependence.setBaseDir(getFilesDir().getAbsolutePath() + "/");
    }

    public static Context getContext() {
        return context;
    }
}
