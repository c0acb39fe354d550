/*
 * Covers two settings behaviours under Robolectric. One test builds the shared Settings singleton
 * from the default shared preferences. It then clicks the prediction row of SettingsActivity's
 * list, expects prediction to go from on to off, and releases the singleton afterwards. The other
 * test counts sound effects through RecordingAudioManager, the AudioManager shadow that the
 * class's @Config installs. It expects SoundManager.playWarning to play only after
 * updateRingerMode has seen the normal ringer mode.
 */
package com.motorola.inputmethod.gpinyin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsTest.RecordingAudioManager.class)
public class SettingsTest {

    /** Counts the sound effects played. */
    @Implements(AudioManager.class)
    public static class RecordingAudioManager extends ShadowAudioManager {
        /**
         * Static so the test can read and zero it; nothing else resets it, so the test sets it to
         * 0 before counting.
         */
        static int sPlayed;

        @Implementation
        protected void playSoundEffect(int effectType, float volume) {
            // Records the call instead of playing anything, whatever the effect type and volume.
            sPlayed++;
        }
    }

    @Test
    public void predictionChoiceOnTheSettingsScreenTurnsPredictionOff() {
        Context context = RuntimeEnvironment.getApplication();
        Settings.getInstance(PreferenceManager.getDefaultSharedPreferences(context));
        assertTrue(Settings.getPrediction());

        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = activity.getListView();
        // Zero-based position of the prediction row; the click passes that row's adapter view and
        // item id, as a real tap on the list would.
        int prediction = 2;
        list.performItemClick(list.getAdapter().getView(prediction, null, list), prediction,
                list.getAdapter().getItemId(prediction));
        assertFalse(Settings.getPrediction());
        Settings.releaseInstance();
    }

    @Test
    public void warningSoundsOnlyInNormalRingerMode() {
        Context context = RuntimeEnvironment.getApplication();
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        SoundManager sound = SoundManager.getInstance(context);
        RecordingAudioManager.sPlayed = 0;

        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        // updateRingerMode is called after each ringer change so SoundManager sees the new mode
        // before playWarning.
        sound.updateRingerMode();
        sound.playWarning();
        assertEquals(1, RecordingAudioManager.sPlayed);

        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        sound.updateRingerMode();
        sound.playWarning();
        // Still 1, because the warning played nothing in silent mode.
        assertEquals(1, RecordingAudioManager.sPlayed);
        // Once the instance exists, getInstance hands back the same object even when given a null
        // context.
        assertTrue(SoundManager.getInstance(null) == sound);
    }
}
