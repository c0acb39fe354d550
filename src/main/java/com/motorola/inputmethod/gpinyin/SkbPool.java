package com.motorola.inputmethod.gpinyin;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Caches loaded soft keyboards by cache id and size, and inflated views by layout id.
 */
public class SkbPool {
    private static final String TAG = "SkbPool";
    private static SkbPool mInstance;

    private final Map<String, SoftKeyboard> mSoftKeyboards = new HashMap<String, SoftKeyboard>();
    private final Map<Integer, View> mViews = new HashMap<Integer, View>();

    public static SkbPool getInstance() {
        if (mInstance == null) {
            mInstance = new SkbPool();
        }
        return mInstance;
    }

    /**
     * The keyboard for this cache id at this size, loaded from xmlId the first time.
     */
    public SoftKeyboard getSoftKeyboard(int cacheId, int xmlId, int width, int height, Context context) {
        String key = cacheId + ":" + width + "x" + height;
        SoftKeyboard skb = mSoftKeyboards.get(key);
        if (skb == null) {
            try {
                skb = new XmlKeyboardLoader(context).loadKeyboard(xmlId, cacheId);
            } catch (XmlPullParserException | IOException e) {
                Log.e(TAG, "Cannot load keyboard " + xmlId, e);
                return null;
            }
            skb.setSkbCoreSize(width, height);
            mSoftKeyboards.put(key, skb);
        }
        return skb;
    }

    /**
     * The view of this layout, inflated the first time; it is taken from any parent it had.
     */
    public View getView(Context context, LayoutInflater inflater, int layoutId) {
        View v = mViews.get(layoutId);
        if (v == null || v.getContext() != inflater.getContext()) {
            v = inflater.inflate(layoutId, null);
            mViews.put(layoutId, v);
        }
        return v;
    }
}
