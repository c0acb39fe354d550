/*
 * Builds keyboard models from XML resources: loadKeyboard walks a keyboard file and lays its keys
 * out row by row, and loadTemplate reads the template that a keyboard names on its keyboard tag.
 * Both loaders move one pull parser, held in mParser, through the file. The attribute helpers and
 * readKey/readToggle read the tag the parser is on at the time of the call, so they are only valid
 * inside a load loop. A template's key_icon entries supply icons by key code to any key read after
 * them, and its key entries are copied into keyboards by id.
 */
package com.motorola.inputmethod.gpinyin;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the skb_* keyboard files and their templates.
 *
 * A template (skb_template1, skb_templateb) gives the backgrounds, an icon for each key code and keys
 * that keyboards share by id. A keyboard names its template and holds rows of keys; sizes are
 * fractions of the keyboard. A key's toggle children give its code, label or icon in a toggle state.
 */
class XmlKeyboardLoader {
    /**
     * Built by one loadTemplate call, then read by loadKeyboard. The lists keep document order and
     * may hold duplicates.
     */
    static class SkbTemplate {
        Drawable mSkbBg;
        Drawable mKeyBg;
        Drawable mKeyHlBg;
        Drawable mFunctionKeyBg;
        Drawable mFunctionKeyHlBg;
        final List<KeyIconRecord> mKeyIcons = new ArrayList<KeyIconRecord>();
        final List<KeyRecord> mKeys = new ArrayList<KeyRecord>();

        /**
         * Linear search that returns the first record with this code, so an earlier key_icon tag
         * wins over a later one with the same code. Returns null when no record matches.
         */
        KeyIconRecord getIcons(int keyCode) {
            for (KeyIconRecord r : mKeyIcons) {
                if (r.keyCode == keyCode) {
                    return r;
                }
            }
            return null;
        }

        /**
         * Returns the template's own SoftKey, not a copy. loadKeyboard copies it before changing
         * it, so keyboards that share a key id do not write into each other.
         */
        SoftKey getKey(int keyId) {
            for (KeyRecord r : mKeys) {
                if (r.keyId == keyId) {
                    return r.softKey;
                }
            }
            return null;
        }
    }

    private final Resources mResources;
    /**
     * Shared by every helper below. It is replaced at the start of each load and closed in that
     * load's finally block.
     */
    private XmlResourceParser mParser;

    XmlKeyboardLoader(Context context) {
        mResources = context.getResources();
    }

    SkbTemplate loadTemplate(int xmlId) throws XmlPullParserException, IOException {
        SkbTemplate t = new SkbTemplate();
        mParser = mResources.getXml(xmlId);
        SoftKey key = null;
        try {
            // Only start tags matter here. Text, end tags and other events are skipped.
            for (int e = mParser.next(); e != XmlPullParser.END_DOCUMENT; e = mParser.next()) {
                if (e != XmlPullParser.START_TAG) {
                    continue;
                }
                String tag = mParser.getName();
                if ("skb_template".equals(tag)) {
                    t.mSkbBg = drawable("skb_bg");
                    t.mKeyBg = drawable("key_bg");
                    t.mKeyHlBg = drawable("key_hl_bg");
                    t.mFunctionKeyBg = drawable("fn_bg");
                    t.mFunctionKeyHlBg = drawable("fn_hl_bg");
                } else if ("key_icon".equals(tag)) {
                    KeyIconRecord r = new KeyIconRecord();
                    // A key_icon without a code attribute registers icons for code 0.
                    r.keyCode = integer("code", 0);
                    r.icon = drawable("icon");
                    r.iconPopup = drawable("icon_popup");
                    t.mKeyIcons.add(r);
                } else if ("key".equals(tag)) {
                    KeyRecord r = new KeyRecord();
                    r.keyId = integer("id", 0);
                    // The template being built is passed in, so a key gets icons only from
                    // key_icon tags that appeared earlier in the file. The key is also remembered
                    // so that following toggle tags attach to it.
                    r.softKey = key = readKey(new SoftKey(), t);
                    t.mKeys.add(r);
                } else if ("toggle".equals(tag) && key != null) {
                    readToggle(key);
                }
            }
        } finally {
            mParser.close();
        }
        return t;
    }

    SoftKeyboard loadKeyboard(int xmlId, int cacheId) throws XmlPullParserException, IOException {
        SoftKeyboard skb = new SoftKeyboard(cacheId, xmlId);
        mParser = mResources.getXml(xmlId);
        SkbTemplate t = null;
        // Defaults as fractions of the keyboard: ten keys per row and four rows. The keyboard tag
        // may replace them.
        float keyWidth = 0.1f;
        float rowHeight = 0.25f;
        float x = 0;
        float y = 0;
        SoftKey key = null;
        try {
            for (int e = mParser.next(); e != XmlPullParser.END_DOCUMENT; e = mParser.next()) {
                // Leaving a row moves y down one row height. With the default 0.25, keys of the
                // second row get top 0.25 and bottom 0.5.
                if (e == XmlPullParser.END_TAG && "row".equals(mParser.getName())) {
                    y += rowHeight;
                    continue;
                }
                if (e != XmlPullParser.START_TAG) {
                    continue;
                }
                String tag = mParser.getName();
                if ("keyboard".equals(tag)) {
                    // The template is read by a separate loader because loadTemplate replaces and
                    // closes mParser. This loader's parser must stay open on the keyboard file.
                    XmlKeyboardLoader templateLoader = new XmlKeyboardLoader(mResources);
                    t = templateLoader.loadTemplate(mParser.getAttributeResourceValue(null, "template", 0));
                    skb.mSticky = bool("sticky", true);
                    // These are read after the template is loaded, so the defaults above apply
                    // when the attributes are missing.
                    keyWidth = fraction("key_width", keyWidth);
                    rowHeight = fraction("row_height", rowHeight);
                    skb.mSkbBg = t.mSkbBg;
                    skb.mKeyBg = t.mKeyBg;
                    skb.mKeyHlBg = t.mKeyHlBg;
                    skb.mFunctionKeyBg = t.mFunctionKeyBg;
                    skb.mFunctionKeyHlBg = t.mFunctionKeyHlBg;
                } else if ("row".equals(tag)) {
                    // Each row starts at its own left offset. For example, left 0.05 with width
                    // 0.1 places keys at 0.05–0.15, then 0.15–0.25.
                    x = fraction("left", 0);
                } else if ("key".equals(tag)) {
                    int id = integer("id", 0);
                    // A nonzero id starts from a copy of the template's shared key, and the tag's
                    // own attributes then override the copy. Id 0 starts from a blank key.
                    key = readKey(id != 0 ? t.getKey(id).copy() : new SoftKey(), t);
                    x = place(skb, key, x, y, fraction("width", keyWidth), rowHeight);
                } else if ("keys".equals(tag)) {
                    // A run of label keys: labels and codes are separated by spaces.
                    String[] labels = mParser.getAttributeValue(null, "labels").split(" ");
                    // Codes are optional. Without them every key in the run gets code 0. With
                    // them, the i-th code goes to the i-th label.
                    String codes = mParser.getAttributeValue(null, "codes");
                    String[] code = codes != null ? codes.split(" ") : null;
                    float width = fraction("width", keyWidth);
                    // All keys in the run share one width and follow each other from the current
                    // x. The run's keys are not kept in key, so a later toggle tag still attaches
                    // to the last key tag.
                    for (int i = 0; i < labels.length; i++) {
                        SoftKey k = new SoftKey();
                        k.mKeyLabel = labels[i];
                        k.mKeyCode = code != null ? Integer.parseInt(code[i]) : 0;
                        x = place(skb, k, x, y, width, rowHeight);
                    }
                } else if ("toggle".equals(tag) && key != null) {
                    readToggle(key);
                }
            }
        } finally {
            mParser.close();
        }
        return skb;
    }

    private XmlKeyboardLoader(Resources resources) {
        mResources = resources;
    }

    /**
     * Sets the key's fractional bounds, appends the key to the keyboard in document order, and
     * returns the right edge as the next key's x.
     */
    private static float place(SoftKeyboard skb, SoftKey k, float x, float y, float w, float h) {
        k.mLeftF = x;
        k.mTopF = y;
        k.mRightF = x + w;
        k.mBottomF = y + h;
        skb.mKeys.add(k);
        return x + w;
    }

    /** Reads a key's attributes over what it has; the template gives icons by code. */
    private SoftKey readKey(SoftKey k, SkbTemplate t) {
        // A missing attribute keeps the current value, which for a template copy is the template's
        // value.
        k.mKeyCode = integer("code", k.mKeyCode);
        int labelRes = mParser.getAttributeResourceValue(null, "label", 0);
        String label = mParser.getAttributeValue(null, "label");
        // A label resource takes precedence over a literal label, and setting either one clears
        // the other. With neither, the copied label stays.
        if (labelRes != 0) {
            k.mKeyLabelRes = labelRes;
            k.mKeyLabel = null;
        } else if (label != null) {
            k.mKeyLabel = label;
            k.mKeyLabelRes = 0;
        }
        k.mRepeat = bool("repeat", k.mRepeat);
        k.mFunctionKey = bool("function", k.mFunctionKey);
        // Icons are looked up by the final code, after any code override. The explicit icon
        // attribute is applied last so it wins, while the template's popup icon stays.
        KeyIconRecord icons = t.getIcons(k.mKeyCode);
        if (icons != null) {
            k.mKeyIcon = icons.icon;
            k.mKeyIconPopup = icons.iconPopup;
        }
        Drawable icon = drawable("icon");
        if (icon != null) {
            k.mKeyIcon = icon;
        }
        return k;
    }

    /** A toggle state of the key: its state id names a toggle_* string; the key's label stays. */
    private void readToggle(SoftKey key) {
        SoftKey.ToggleState s = new SoftKey.ToggleState();
        // The state attribute names a string resource whose text is parsed as an integer. A
        // missing attribute passes id 0 to getString.
        s.mStateId = Integer.parseInt(mResources.getString(
                mParser.getAttributeResourceValue(null, "state", 0)));
        // Without a code attribute, the state uses the key's code as read so far.
        s.mKeyCode = integer("code", key.mKeyCode);
        s.mKeyLabelRes = mParser.getAttributeResourceValue(null, "label", 0);
        s.mKeyLabel = s.mKeyLabelRes != 0 ? null : mParser.getAttributeValue(null, "label");
        // Inheriting both fields keeps the key's form: a resource label stays a resource, and a
        // literal label stays literal.
        if (s.mKeyLabelRes == 0 && s.mKeyLabel == null) {
            s.mKeyLabel = key.mKeyLabel;
            s.mKeyLabelRes = key.mKeyLabelRes;
        }
        // Unlike the label, the icon is not inherited. A toggle without an icon attribute has a
        // null icon.
        s.mKeyIcon = drawable("icon");
        key.mToggleStates.add(s);
    }

    private Drawable drawable(String name) {
        int id = mParser.getAttributeResourceValue(null, name, 0);
        // A missing attribute or resource id 0 gives null, which callers treat as no drawable.
        return id != 0 ? mResources.getDrawable(id, null) : null;
    }

    private int integer(String name, int def) {
        String v = mParser.getAttributeValue(null, name);
        return v != null ? Integer.parseInt(v) : def;
    }

    private boolean bool(String name, boolean def) {
        String v = mParser.getAttributeValue(null, name);
        // Boolean.parseBoolean returns true only for "true" in any letter case. Any other present
        // value gives false, not the default.
        return v != null ? Boolean.parseBoolean(v) : def;
    }

    private float fraction(String name, float def) {
        String v = mParser.getAttributeValue(null, name);
        return v != null ? Float.parseFloat(v) : def;
    }
}
