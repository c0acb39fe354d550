package com.motorola.inputmethod.gpinyin;

import android.content.Context;
import android.media.AudioManager;

/**
 * Key click and warning sounds. Silent and vibrate ringer modes make no sound.
 */
public class SoundManager {
    private static final float FX_VOLUME = -1.0f;
    private static SoundManager mInstance;

    private final AudioManager mAudioManager;
    private boolean mSilentMode;

    private SoundManager(Context context) {
        mAudioManager = context == null ? null
                : (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        updateRingerMode();
    }

    /**
     * The shared instance. A null context returns the one made earlier, or, before any, one that
     * makes no sound until a context is given.
     */
    public static SoundManager getInstance(Context context) {
        if (mInstance == null || (mInstance.mAudioManager == null && context != null)) {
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
