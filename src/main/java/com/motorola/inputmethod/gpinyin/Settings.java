package com.motorola.inputmethod.gpinyin;

import android.content.SharedPreferences;

/**
 * The IME's own settings, read from the preferences that SettingsActivity writes. Each
 * getInstance is paired with a releaseInstance.
 */
public class Settings {
    /** Same as R.string.setting_prediction_key, which the settings screen writes. */
    static final String PREDICTION_KEY = "ime_config_prediction";

    private static Settings mInstance;
    private static int mRefCount;
    private final SharedPreferences mSharedPref;

    private Settings(SharedPreferences pref) {
        mSharedPref = pref;
    }

    public static Settings getInstance(SharedPreferences pref) {
        if (mInstance == null) {
            mInstance = new Settings(pref);
        }
        mRefCount++;
        return mInstance;
    }

    public static void releaseInstance() {
        if (mRefCount > 0 && --mRefCount == 0) {
            mInstance = null;
        }
    }

    /** Predictions after a commit; on unless the settings turn them off. */
    public static boolean getPrediction() {
        return mInstance == null || mInstance.mSharedPref.getBoolean(PREDICTION_KEY, true);
    }
}
