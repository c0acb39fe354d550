/*
 * Copies contact names from the device contacts provider into the pinyin decoder service. Content
 * observers on the data and people URIs only mark that a reload is needed. setPinyinService and
 * tryUpdateDictionary start loadDictionaryAsync, which limits loads to one per interval, opens a
 * sync with imSyncContactUDBegin and runs LoadContactsTask. The task queries the data table, or
 * the people table when that query returns null. It checks each row with addContactName and passes
 * matching names to imAddContactName, and onPostExecute finishes with imSyncContactUDEnd. The
 * volatile flags are shared across threads under mUpdatingLock, and close cancels a load and waits
 * on mWaitTaskExitLock for it to finish.
 */
package com.motorola.inputmethod.gpinyin;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.motorola.inputmethod.base.IPinyinDecoderService;

public class ContactsDictionary {

    static final String TAG = "CUD";
    static final boolean DEBUG = false;
    public static final String AUTHORITY = "com.android.contacts";
    public static final String AUTHORITY_BLUR = "contacts";
    public static final String CONTENT_DIRECTORY = "data";
    public static final String CONTENT_DIRECTORY_BLUR = "people";
    public static final String DISPLAY_NAME = "display_name";
    public static final String _ID = "_ID";
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);
    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI,
            CONTENT_DIRECTORY);
    public static final Uri AUTHORITY_URI_BLUR = Uri.parse("content://" + AUTHORITY_BLUR);
    public static final Uri CONTENT_URI_BLUR = Uri.withAppendedPath(AUTHORITY_URI_BLUR,
            CONTENT_DIRECTORY_BLUR);
    /**
     * Minimum gap between loads, 30 * 60 * 1000 = 1,800,000 ms, compared against
     * SystemClock.uptimeMillis.
     */
    private static final long SYNC_CONTACT_INTERVAL = 30 * 60 * 1000;
    /**
     * The INDEX_* constants are positions in this array, so reordering the columns means changing
     * the indexes too.
     */
    private static final String[] PROJECTION = {"_id", "data1",
            "data2", "data3", "data5"};
    /**
     * The people table gives a single name column, read at INDEX_BLUR_NAME.
     */
    private static final String[] PROJECTION_BLUR = {"_id", "name"};
    private static final int INDEX_DISPLAY_NAME = 1;
    private static final int INDEX_FIRST_NAME = 2;
    private static final int INDEX_FAMILY_NAME = 3;
    private static final int INDEX_MID_NAME = 4;
    private static final int INDEX_BLUR_NAME = 1;

    private ContentObserver mObserver;
    private ContentObserver mObserverBlur;
    protected IPinyinDecoderService mIPinyinDecoderService = null;
    Context mContext = null;

    /**
     * Set by the observers and cleared only when a load actually starts, so a change seen inside
     * the interval waits for a later tryUpdateDictionary call.
     */
    private volatile boolean mRequiresReload = false;
    private volatile long mLastLoadedContacts = 0;
    /**
     * Set in loadDictionaryAsync and cleared at the end of doInBackground; it keeps a second load
     * from starting and is the condition close waits on.
     */
    private volatile boolean mSyncContactsTaskRunning = false;
    private Object mUpdatingLock = new Object();
    private LoadContactsTask mSyncContactTask;
    /**
     * Set only by close and never reset, so after close this instance loads nothing more.
     */
    private volatile boolean mCancelLoadContacts = false;
    private Object mWaitTaskExitLock = new Object();

    public ContactsDictionary(Context context) {
        mContext = context;
        ContentResolver contentResolver = context.getContentResolver();
        // The observer only flags a reload; the work happens on the next tryUpdateDictionary.
        // Registering with descendants true makes changes to any row under the URI count.
        mObserver = new ContentObserver(null) {
            @Override
            public void onChange(boolean self) {
                synchronized (mUpdatingLock) {
                    mRequiresReload = true;
                }
            }
        };
        contentResolver.registerContentObserver(CONTENT_URI, true, mObserver);
        mObserverBlur = new ContentObserver(null) {
            @Override
            public void onChange(boolean self) {
                synchronized (mUpdatingLock) {
                    mRequiresReload = true;
                }
            }
        };
        contentResolver.registerContentObserver(CONTENT_URI_BLUR, true, mObserverBlur);
    }

    /**
     * A load starts only when a different, non-null service is attached; passing the current
     * service again does nothing, and null just detaches it.
     */
    public void setPinyinService(IPinyinDecoderService pinyinDecoderService) {
        if (pinyinDecoderService != mIPinyinDecoderService) {
            mIPinyinDecoderService = pinyinDecoderService;
            if (mIPinyinDecoderService != null) {
                synchronized (mUpdatingLock) {
                    loadDictionaryAsync();
                }
            }
        }
    }

    public void close() {
        if (mObserver != null && mContext != null) {
            ContentResolver contentResolver = mContext.getContentResolver();
            contentResolver.unregisterContentObserver(mObserver);
            mObserver = null;
        }
        if (mObserverBlur != null && mContext != null) {
            ContentResolver contentResolver = mContext.getContentResolver();
            contentResolver.unregisterContentObserver(mObserverBlur);
            mObserverBlur = null;
        }
        // The flag is set before waiting so that addWords stops at its next row and a task that
        // has not started its query skips it. The while loop re-checks the running flag after each
        // wakeup.
        mCancelLoadContacts = true;
        if (mSyncContactTask != null && mSyncContactTask.getStatus() == AsyncTask.Status.RUNNING) {
            try {
                synchronized (mWaitTaskExitLock) {
                    while (mSyncContactsTaskRunning) {
                        mWaitTaskExitLock.wait();
                    }
                }
            } catch (InterruptedException e) {
                Log.w(TAG, "Waiting for sync contact task is interrupted by somebody!!");
            }
        }
    }

    public void tryUpdateDictionary() {
        synchronized (mUpdatingLock) {
            if (mRequiresReload) {
                loadDictionaryAsync();
            }
        }
    }

    /**
     * Both callers hold mUpdatingLock, so checking and setting the running flag cannot interleave
     * between them. The first call loads at once because mLastLoadedContacts starts at 0.
     */
    private void loadDictionaryAsync() {
        if (mIPinyinDecoderService == null) {
            return;
        }
        if (mSyncContactsTaskRunning) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        // Example: after a load at 1,000,000 ms uptime, a request at 2,000,000 is 1,000,000 ms
        // later and is skipped, while one at 2,900,000 is 1,900,000 ms later and proceeds.
        if (mLastLoadedContacts == 0 || (now - mLastLoadedContacts) > SYNC_CONTACT_INTERVAL) {
            mSyncContactsTaskRunning = true;
            mRequiresReload = false;
            boolean ret = false;
            try {
                ret = mIPinyinDecoderService.imSyncContactUDBegin();
            } catch (RemoteException e) {
                Log.w(TAG, "PinyinDecoderService died", e);
            }

            // The task starts only when the service accepted the begin call. onPostExecute pairs
            // it with imSyncContactUDEnd. Otherwise the running flag is cleared for a later load.
            if (ret) {
                mSyncContactTask = new LoadContactsTask();
                mSyncContactTask.execute();
            } else {
                mSyncContactsTaskRunning = false;
            }
        }
    }

    /**
     * Adds the name only if dName equals one of the forms built from the parts. Example: dName
     * "Wang Fang" with no parts splits into last "Wang" and first "Fang", dName becomes
     * "WangFang", which matches sn[3], and imAddContactName gets "WangFang", 8, 4.
     */
    boolean addContactName(String dName, String fName, String lName, String mName) {
        boolean ret = false;
        if (dName == null || dName.length() == 0) {
            return ret;
        }

        // With no parts given, the first space splits the display name. The first token is the
        // last name and the rest is the first name. A name with no space becomes only the last
        // name and is matched by sn[1].
        if (fName == null && lName == null) {
            String snames[] = dName.split(" ", 2);
            if (snames != null && snames.length > 0) {
                lName = snames[0];
                if (snames.length > 1) {
                    fName = snames[1];
                }
                if (snames.length >= 2) {
                    dName = lName + fName;
                }
            }
        }

        // sn[0] and sn[1] start with the first name, and sn[2] and sn[3] start with the last name.
        // The spaced and unspaced forms are then appended.
        String sn[] = new String[4];
        for (int i = 0; i < 4; i++) {
            sn[i] = new String("");
        }

        if (fName != null) {
            sn[1] = fName;
            sn[0] = fName;
        }

        if (lName != null) {
            sn[3] = lName;
            sn[2] = lName;
        }

        // Build the accepted display name forms: first-middle-last and
        // last-middle-first, each with and without separating spaces.
        if (lName != null) {
            if (mName != null) {
                sn[0] += (" " + mName + " " + lName);
                sn[1] += (mName + lName);
            } else {
                sn[0] += (" " + lName);
                sn[1] += lName;
            }
        }

        if (fName != null) {
            if (mName != null) {
                sn[2] += (" " + mName + " " + fName);
                sn[3] += (mName + fName);
            } else {
                sn[2] += (" " + fName);
                sn[3] += fName;
            }
        }

        // A display name that fits none of the four forms is not added, and the method returns
        // false.
        int i;
        for (i = 0; i < 4; i++) {
            if (dName.equals(sn[i])) {
                break;
            }
        }
        if (i >= 4) {
            return ret;
        }

        // The name is sent in last, middle, first order without spaces. len is the length of the
        // last name, or 0 when there is none.
        String rName = new String("");

        int len = 0;
        if (lName != null) {
            rName += lName;
            len = lName.length();
        }

        if (mName != null) {
            rName += mName;
        }

        if (fName != null) {
            rName += fName;
        }

        try {
            if (mIPinyinDecoderService != null) {
                ret = mIPinyinDecoderService.imAddContactName(rName, rName.length(), len);
            }
        } catch (RemoteException e) {
            Log.w(TAG, "PinyinDecoderService died", e);
        }

        return ret;
    }

    /**
     * Reads every row until the cursor ends or close sets the cancel flag, then closes the cursor
     * in every case. Rows rejected by addContactName are just counted in total and skipped.
     */
    private void addWords(Cursor cursor, boolean blur) {
        if (cursor == null || mIPinyinDecoderService == null)
            return;
        int count = 0;
        int total = 0;
        try {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    if (mCancelLoadContacts) {
                        break;
                    }
                    String firstName = null;
                    String familyName = null;
                    String midName = null;

                    String displayName = null;
                    // The single people-table name goes in as the first name, so it matches sn[0]
                    // and is sent whole with a last-name length of 0.
                    if (blur) {
                        displayName = cursor.getString(INDEX_BLUR_NAME);
                        firstName = displayName;
                    } else {
                        displayName = cursor.getString(INDEX_DISPLAY_NAME);
                        firstName = cursor.getString(INDEX_FIRST_NAME);
                        familyName = cursor.getString(INDEX_FAMILY_NAME);
                        midName = cursor.getString(INDEX_MID_NAME);
                    }
                    total++;
                    if (addContactName(displayName, firstName, familyName, midName)) {
                        count++;
                    }
                    cursor.moveToNext();
                }
            }
        } catch (IllegalStateException e) {
            // Reading stops at the failing row; names added before it stay in the service.
            Log.w(TAG, "Error reading contacts db! Skip importing remaining contacts.");
        } finally {
            try {
                cursor.close();
            } catch (IllegalStateException e) {
                Log.w(TAG, "Error closing cursor of contacts db!");
            }
        }
    }

    /**
     * Runs the query and the import off the main thread. It clears the running flag and wakes
     * close even when cancelled, and onPostExecute closes the sync.
     */
    private class LoadContactsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            Cursor cursor = null;
            if (!mCancelLoadContacts) {
                boolean blur = false;
                if (mContext != null) {
                    cursor = mContext.getContentResolver().query(CONTENT_URI,
                            PROJECTION, null, null, null);
                    // A null cursor from the data URI makes the task fall back to the people URI
                    // and its two-column projection.
                    if (cursor == null) {
                        cursor = mContext.getContentResolver().query(CONTENT_URI_BLUR,
                                PROJECTION_BLUR, null, null, null);
                        if (cursor != null) {
                            blur = true;
                        }
                    }
                    if (cursor != null) {
                        addWords(cursor, blur);
                    }
                }
                // The timestamp is updated even when both queries return null, so a failed query
                // also waits the full interval before retrying.
                mLastLoadedContacts = SystemClock.uptimeMillis();
            }
            // close() may cancel after the flag was read above and wait on mWaitTaskExitLock, so
            // the end is always notified. The locks are taken in the order mWaitTaskExitLock, then
            // mUpdatingLock.
            synchronized (mWaitTaskExitLock) {
                synchronized (mUpdatingLock) {
                    mSyncContactsTaskRunning = false;
                }
                mWaitTaskExitLock.notify();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // onPostExecute runs on the main thread, and after close the end call is skipped.
            if (!mCancelLoadContacts) {
                try {
                    if (mIPinyinDecoderService != null) {
                        mIPinyinDecoderService.imSyncContactUDEnd();
                    }
                } catch (RemoteException e) {
                    Log.w(TAG, "PinyinDecoderService died", e);
                }
            }
            super.onPostExecute(result);
        }
    }
}
