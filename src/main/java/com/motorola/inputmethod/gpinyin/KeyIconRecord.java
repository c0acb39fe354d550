/*
 * Bundles a key code with the normal and popup drawables for that key.
 */
package com.motorola.inputmethod.gpinyin;

import android.graphics.drawable.Drawable;

class KeyIconRecord {
    int keyCode;

    Drawable icon;

    Drawable iconPopup;
}
