// Stand-in for EasyPrefs (not served here): static string prefs over SharedPreferences, built once.
package com.pixplicity.easyprefs.library;

import android.content.Context;
import android.content.SharedPreferences;

public final class Prefs {
    private static SharedPreferences prefs;

    private static SharedPreferences getPreferences() {
        if (prefs == null) {
            throw new RuntimeException("Prefs was not built: call new Prefs.Builder().setContext(context).build() first");
        }
        return prefs;
    }

    public static String getString(String key, String defValue) {
        return getPreferences().getString(key, defValue);
    }

    public static void putString(String key, String value) {
        getPreferences().edit().putString(key, value).apply();
    }

    public static class Builder {
        private Context context;
        private int mode = Context.MODE_PRIVATE;
        private String prefsName;
        private boolean useDefault;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setMode(int mode) {
            this.mode = mode;
            return this;
        }

        public Builder setPrefsName(String prefsName) {
            this.prefsName = prefsName;
            return this;
        }

        public Builder setUseDefaultSharedPreference(boolean useDefault) {
            this.useDefault = useDefault;
            return this;
        }

        public void build() {
            String name = prefsName == null ? context.getPackageName() : prefsName;
            if (useDefault) {
                name = context.getPackageName() + "_preferences";
            }
            prefs = context.getSharedPreferences(name, mode);
        }
    }
}
