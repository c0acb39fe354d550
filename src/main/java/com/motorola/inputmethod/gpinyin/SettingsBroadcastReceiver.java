/*
 * Deletes the input method's user dictionary file when a broadcast carrying the
 * clear-user-dictionary action arrives, and logs whether the file was removed, could not be
 * removed or was not there.
 */
package com.motorola.inputmethod.gpinyin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.File;

public class SettingsBroadcastReceiver extends BroadcastReceiver {
    static final String TAG = "SettingsBroadcastReceiver";
    public static final String IME_SETTINGS_CLEAR_USER_DICTIONARY = "com.motorola.inputmethod.settings.userdictionary.clear";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            Log.d(TAG, "action = " + action);
            // Any other action is logged and ignored.
            if (action.equals(IME_SETTINGS_CLEAR_USER_DICTIONARY) == true) {
                Log.d(TAG, "Delete User Dictionary file");
                
                String path = null;
                if (context != null)
                    path = getUserDictionaryFilePath(context);
                if (path != null) {
                    File file = new File(path);                   
                    // exists() is checked again after a failed delete to tell a file that could
                    // not be deleted from one that was never there.
                    if (file.exists() && file.delete()) {                       
                        Log.d(TAG, "The User Dictionary file is deleted. ");
                    }
                    else if (file.exists()) {
                        Log.d(TAG,
                                "FAILED! The User Dictionary file is not deleted");
                    } else {
                        Log.d(TAG, "user dictionary file doesn't exist.");
                    }
                } else {
                    Log.d(TAG, "Empty User Dictionary file path.");
                }
            }
        }
    }
        
    /**
     * Resolves the dictionary file's name inside the app's private files directory; the file need
     * not exist.
     */
    String getUserDictionaryFilePath(Context context) 
    {
        String userDictFile = "usr_dict.dat";
        File file = context.getFileStreamPath(userDictFile);
        return file.getPath();
    }
}
