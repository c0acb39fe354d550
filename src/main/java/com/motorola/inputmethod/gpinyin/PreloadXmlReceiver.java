/*
 * Handles the preload broadcast by asking SkbPool for the qwerty and bell-pad soft keyboards at
 * the current screen width and keyboard height from Environment. Broadcasts with any other action,
 * or with a null action or context, are ignored.
 */
package com.motorola.inputmethod.gpinyin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PreloadXmlReceiver extends BroadcastReceiver {
    public static final String PRELOAD_XML_RESOURCES = "com.motorola.inputmethod.preloadxml";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Only this action triggers the keyboard loads.
        if (action == null || !action.equals(PRELOAD_XML_RESOURCES) || context == null) {
            return;
        }

        try {
            preLoadKeypadXml(context, R.xml.skb_qwerty);
            preLoadKeypadXml(context, R.xml.skb_bellpad);
        } catch (IllegalArgumentException e) {
            Log.e("Pinyin:preloadXmlReceiver", "Illegal Argument of preloadXml");
        }
    }

    private void preLoadKeypadXml(Context context, int resID) {

        int screenWidth = Environment.getInstance().getScreenWidth();
        int skbHeight = Environment.getInstance().getSkbHeight();

        SkbPool skbPool = SkbPool.getInstance();
        // The same resource ID is passed for both keyboard arguments.
        skbPool.getSoftKeyboard(resID, resID, screenWidth, skbHeight, context);

    }

}
