/*
 * Sends the clear-user-dictionary broadcast to this package. It checks that usr_dict.dat in the
 * app's files directory is deleted while mem_dict.dat beside it is kept. It also checks that a
 * second broadcast, sent when the file is already gone, leaves it absent without failing.
 */
package com.motorola.inputmethod.gpinyin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsBroadcastReceiverTest {

    private void clearBroadcast(Context context) {
        context.sendBroadcast(new Intent(SettingsBroadcastReceiver.IME_SETTINGS_CLEAR_USER_DICTIONARY)
                .setPackage(context.getPackageName()));
        // The broadcast is queued on the main looper, and idling that looper runs the receiver
        // before the caller's asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void clearBroadcastDeletesUserDictionaryAndLeavesMissingFileAlone() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dict = context.getFileStreamPath("usr_dict.dat");
        context.openFileOutput("usr_dict.dat", Context.MODE_PRIVATE).close();
        File other = context.getFileStreamPath("mem_dict.dat");
        context.openFileOutput("mem_dict.dat", Context.MODE_PRIVATE).close();

        clearBroadcast(context);
        assertFalse(dict.exists());
        assertTrue(other.exists());

        // This time there is no file to delete, so this checks that the receiver copes with a
        // missing file.
        clearBroadcast(context);
        assertFalse(dict.exists());
    }
}
