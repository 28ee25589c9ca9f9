/*
 * Android application subclass that sets up the Prefs library with the package name as preferences
 * name, private mode and the default shared preferences.
 */
package com.zaldania.matatu;

import android.app.Application;
import android.content.ContextWrapper;

import com.pixplicity.easyprefs.library.Prefs;

/**
 * Builds Prefs once, before AndroidLauncher or MessagingService use it.
 */
public class MatatuApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Done in onCreate, which Android runs before it creates any activity or service of the
        // app.
        new Prefs.Builder()
                .setContext(this)
                .setMode(ContextWrapper.MODE_PRIVATE)
                .setPrefsName(getPackageName())
                .setUseDefaultSharedPreference(true)
                .build();
    }
}
