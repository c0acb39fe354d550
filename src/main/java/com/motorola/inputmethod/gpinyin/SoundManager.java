package com.motorola.inputmethod.gpinyin;

import android.content.Context;
import android.media.AudioManager;

/**
 * Key click and warning sounds. Silent and vibrate ringer modes make no sound.
 */
public class SoundManager {
    private static final float FX_VOLUME = -1.0f;
    private static SoundManager mInstance;

    private final Context mAppContext;
    private final AudioManager mAudioManager;
    private boolean mSilentMode;

    private SoundManager(Context context) {
        mAppContext = context == null ? null : context.getApplicationContext();
        mAudioManager = context == null ? null
                : (AudioManager) mAppContext.getSystemService(Context.AUDIO_SERVICE);
        updateRingerMode();
    }

    /**
     * The application's instance. A null context returns the one made earlier, or, before any, one
     * that makes no sound until a context is given.
     */
    public static SoundManager getInstance(Context context) {
        if (mInstance == null
                || (context != null && mInstance.mAppContext != context.getApplicationContext())) {
            mInstance = new SoundManager(context);
        }
        return mInstance;
    }

    public void updateRingerMode() {
        mSilentMode = mAudioManager == null
                || mAudioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
    }

    public void playKeyDown() {
        if (!mSilentMode) {
            mAudioManager.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD, FX_VOLUME);
        }
    }

    public void playWarning() {
        if (!mSilentMode) {
            mAudioManager.playSoundEffect(AudioManager.FX_KEYPRESS_INVALID, FX_VOLUME);
        }
    }
}
