/*
 * Hosts the pinyin input engine behind a bound Android service. A static initializer loads the JNI
 * library, onCreate fixes the user and memory dictionary paths and opens the native decoder on the
 * bundled dictionary, and onBind hands out one binder stub. Nearly every stub method forwards to a
 * static native method, so decoder state lives in native code and is shared by every client of the
 * service; a few methods loop over native results to build strings or lists, or apply
 * simplified/traditional script conversion around prediction calls. Search calls first let the
 * contacts dictionary refresh, and broadcast receivers clear or flush the user dictionary.
 */
package com.motorola.inputmethod.gpinyin;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.motorola.inputmethod.base.IPinyinDecoderService;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

/*
 * This is to route all native class methods together in a single location.
 */
public class PinyinDecoderService extends Service {

    static final String TAG = "PinyinDecoderService";

    /**
     * Compile-time flag; while it is false the static initializer never loads the library from the
     * local directory.
     */
    static final boolean DEBUG = false;

    /**
     * Size of each byte buffer that receives a dictionary path; getUsrDictFileName writes the path
     * plus a trailing zero byte, so a path must be at most 99 characters to fit.
     */
    private static final int MAX_PATH_FILE_LENGTH = 100;
    /**
     * Holds the result of the last native decoder open and is set back to false once onDestroy
     * closes the decoder.
     */
    private static boolean inited = false;

    /**
     * Absolute paths of the user and memory dictionary files in the app's private files directory.
     * Being static, they are set by the first onCreate in the process and reused by later service
     * instances; they stay null until then, and getUsrDictFileName needs them set.
     */
    private static String mUsr_dict_file = null;
    private static String mMem_dict_file = null;

    static {
        // Picks the library from the package lib directory when that file exists, otherwise from
        // the local directory only when DEBUG is on, and otherwise by name through the system
        // search path. A load failure is logged and swallowed, so the service still starts but the
        // first native call then throws UnsatisfiedLinkError.
        try {
            String pack_lib_path = "/data/data/com.motorola.inputmethod.gpinyin/lib/";
            String local_lib_path = "/data/local/";
            String native_lib_name = "libjni_pinyin.so";

            File packLibFile = new File(pack_lib_path + native_lib_name);
            if (packLibFile.exists()) {
                Log.d(TAG, "Native library : " + pack_lib_path + native_lib_name);
                System.load(pack_lib_path + native_lib_name);
            } else {
                File localLibFile = new File(local_lib_path + native_lib_name);
                if (DEBUG && localLibFile.exists()) {
                    Log.d(TAG, "Native library : " + local_lib_path + native_lib_name);
                    System.load(local_lib_path + native_lib_name);
                } else {
                    Log.d(TAG, "System Native library.");
                    System.loadLibrary("jni_pinyin");
                }
            }
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "WARNING: Could not load jni_pinyin natives");
        }
    }

    /*
     * Service register for action
     */
    static final String IME_SETTINGS_CLEAR_USER_DICTIONARY = "com.motorola.inputmethod.settings.userdictionary.clear";
    /**
     * Senders of the clear broadcast must hold this permission, because onCreate passes it when
     * registering the receiver.
     */
    static final String IME_SETTINGS_CLEAR_USER_DICTIONARY_PERMISSION = "com.motorola.inputmethod.permission.CLEAR_USER_DICTIONARY";

    /**
     * Dispatches every broadcast it receives to onRegisteredReceiver, which decides by action.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            onRegisteredReceiver(intent);
        }
    };

    /**
     * Created with the service and returned by every onBind, so all clients and the contacts
     * dictionary share this one stub.
     */
    private IPinyinDecoderService.Stub mBinder = new IPinyinDecoderServiceWrapper();

    /**
     * Created in onCreate and closed in onDestroy; the search methods check it for null because it
     * is null before onCreate and after onDestroy.
     */
    ContactsDictionary mCUD = null;

    /*
     * Binder stub that forwards calls to the native decoder.
     */
    class IPinyinDecoderServiceWrapper extends IPinyinDecoderService.Stub {
        public IPinyinDecoderServiceWrapper() {
        }

        @Override
        public int getInt() {
            // Returns a fixed constant and touches no decoder state.
            return 12345;
        }

        @Override
        public void setMaxLens(int maxSpsLen, int maxHzsLen) {
            nativeImSetMaxLens(maxSpsLen, maxHzsLen);
        }

        @Override
        public int imSearch(byte[] pyBuf, int pyLen) {
            // Gives the contacts dictionary a chance to refresh before the native search runs;
            // imSearchLockFixed and imDelSearch take the same step.
            if (mCUD != null) {
                mCUD.tryUpdateDictionary();
            }
            return nativeImSearch(pyBuf, pyLen);
        }

        @Override
        public void imSetKeymappingMode(boolean keymapping_enabled) {
            nativeImSetKeymappingMode(keymapping_enabled);
        }

        @Override
        public boolean imGetKeymappingMode() {
            return (nativeImGetKeymappingMode());
        }

        @Override
        public void imSetFuzzySpellingSettings(int fuzzy_spellings) {
            nativeImSetFuzzySpellingSettings(fuzzy_spellings);
        }

        @Override
        public int imSearchLockFixed(byte[] pyBuf, int pyLen, int pyfixed_len) {
            if (mCUD != null) {
                mCUD.tryUpdateDictionary();
            }
            return nativeImSearchLockFixed(pyBuf, pyLen, pyfixed_len);
        }

        @Override
        public String imGetPinyin(byte[] pyBuf, int pyLen) {

            return nativeImGetPinyin(pyBuf, pyLen);
        }

        @Override
        public void imOpenUAD() {
            nativeImOpenUAD();
        }

        @Override
        public void imCloseUAD() {
            nativeImCloseUAD();
        }

        @Override
        public void imClearUAD() {
            nativeImClearUAD();
        }

        @Override
        public String imGetPinyinCandidate() {
            return nativeImGetPinyinCandidate();
        }

        @Override
        public int imDelSearch(int pos, boolean is_pos_in_splid, boolean clear_fixed_this_step) {
            if (mCUD != null) {
                mCUD.tryUpdateDictionary();
            }

            return nativeImDelSearch(pos, is_pos_in_splid, clear_fixed_this_step);
        }

        @Override
        public void imResetSearch() {
            nativeImResetSearch();
        }

        @Override
        public int imAddLetter(byte ch) {
            return nativeImAddLetter(ch);
        }

        @Override
        public String imGetPyStr(boolean decoded) {
            return nativeImGetPyStr(decoded);
        }

        @Override
        public int imGetPyStrLen(boolean decoded) {
            return nativeImGetPyStrLen(decoded);
        }

        @Override
        public int[] imGetSplStart() {
            return nativeImGetSplStart();
        }

        @Override
        public int[] imGetChoiceSplStart(int choiceId) {
            return nativeImGetChoiceSplStart(choiceId);
        }

        @Override
        public String imGetChoice(int choiceId) {
            return nativeImGetChoice(choiceId);
        }

        @Override
        public String imGetChoices(int choicesNum) {
            // Joins choices 0 through choicesNum-1 with single spaces, fetching each with its own
            // native call; for example three choices a, b and c give "a b c". A choicesNum of zero
            // or less returns null rather than an empty string.
            String retStr = null;
            for (int i = 0; i < choicesNum; i++) {
                if (null == retStr) {
                    retStr = nativeImGetChoice(i);
                } else {
                    retStr = retStr + " " + nativeImGetChoice(i);
                }
            }
            return retStr;
        }

        @Override
        public List<String> imGetChoiceList(int choicesStart, int choicesNum, int sentFixedLen) {
            Vector<String> choiceList = new Vector<String>();
            for (int i = choicesStart; i < choicesStart + choicesNum; i++) {
                String retStr = nativeImGetChoice(i);
                // Only the choice at index 0 loses its first sentFixedLen characters, and only
                // when the range starts at 0; with sentFixedLen 2 and choice 0 equal to ABCD the
                // list gets CD. A sentFixedLen longer than that choice throws
                // StringIndexOutOfBoundsException.
                if (0 == i) {
                    retStr = retStr.substring(sentFixedLen);
                }

                choiceList.add(retStr);
            }
            return choiceList;
        }

        @Override
        public int imChoose(int choiceId) {
            return nativeImChoose(choiceId);
        }

        @Override
        public int imCancelLastChoice() {
            return nativeImCancelLastChoice();
        }

        @Override
        public int imGetFixedLen() {
            return nativeImGetFixedLen();
        }

        @Override
        public boolean imCancelInput() {
            return nativeImCancelInput();
        }

        @Override
        public void imFlushCache() {
            nativeImFlushCache();
        }

        @Override
        public int imGetPredictsNum(String fixedStr) {
            return nativeImGetPredictsNum(fixedStr, true);
        }

        @Override
        public int imGetPredictsNumNoUAD(String fixedStr) {
            return nativeImGetPredictsNum(fixedStr, false);
        }

        @Override
        public String imGetPredictItem(int predictNo) {
            return nativeImGetPredictItem(predictNo);
        }

        @Override
        public List<String> imGetPredictList(int predictsStart, int predictsNum) {
            Vector<String> predictList = new Vector<String>();
            // Fetches predictions predictsStart through predictsStart+predictsNum-1, one native
            // call each; a predictsNum of zero gives an empty list.
            for (int i = predictsStart; i < predictsStart + predictsNum; i++) {
                String retStr = nativeImGetPredictItem(i);
                predictList.add(retStr);
            }
            return predictList;
        }

        @Override
        public int imGetPredictsNumNoUADWithTcPrefix(String fixedStr) {
            // Converts the traditional-script prefix to simplified before counting, and counts
            // without user-dictionary entries; when no converter is available the count is 0.
            ScTcConverter converter = ScTcConverter.getInstance(PinyinDecoderService.this);
            int numPredictions = 0;
            if (converter != null) {
                String scStr = converter.convertTcToSc(fixedStr);
                numPredictions = nativeImGetPredictsNum(scStr, false);
            }
            return numPredictions;
        }

        @Override
        public List<String> imGetPredictListWithTcPreference(int predictsStart, int predictsNum, String fixedStr, boolean tcPreferred) {

            // Stays null when no converter instance is available, and that null is then returned
            // to the caller.
            List<String> predictList = null;
            ScTcConverter converter = ScTcConverter.getInstance(PinyinDecoderService.this);
            if (converter != null) {
                boolean needConversion = false;
                // needConversion decides whether each native prediction is turned into traditional
                // script. With tcPreferred set it is true when fixedStr has nothing to convert
                // toward traditional, or when it has and also has something to convert toward
                // simplified; otherwise it is true only when fixedStr converts toward simplified
                // and has nothing to convert toward traditional.
                if (tcPreferred) {
                    // Check if the input text is SC or TC.
                    String tcStr = converter.convertScToTc(fixedStr, 0);
                    if (tcStr.equals(fixedStr)) {
                        needConversion = true;
                    } else {
                        // Check if SC version of the phrase is available.
                        String scStr = converter.convertTcToSc(fixedStr);
                        if ((scStr.equals(fixedStr)) == false) {
                            needConversion = true;
                        }
                    }
                } else {
                    String scStr;
                    // Check if the input text is SC or TC.
                    scStr = converter.convertTcToSc(fixedStr);
                    // Check if Sc version of phrase is available.
                    if (scStr.equals(fixedStr) == false) {
                        // Check if TC version of the phrase exists.
                        String convertedScToTc = converter.convertScToTc(fixedStr, 0);
                        if (convertedScToTc.equals(fixedStr)) {
                            needConversion = true;
                        }
                    }
                }

                // Get predictions from native layer.
                predictList = new Vector<String>();
                // fixedStrLen marks where the prediction starts inside the joined phrase. With a
                // two-character fixedStr and a one-character prediction, the three-character
                // phrase is converted with fixedStrLen as the second argument and substring(2)
                // keeps only the converted prediction, so the prefix is converted alongside it but
                // not returned.
                int fixedStrLen = fixedStr.length();
                for (int i = predictsStart; i < predictsStart + predictsNum; i++) {
                    String prediction = nativeImGetPredictItem(i);
                    if (needConversion) {
                        // Append the lemma to a string together with the current fixed sentence.
                        String fullPhrase = fixedStr + prediction;
                        // Convert to TC and retrieve only the translated lemma.
                        prediction = converter.convertScToTc(fullPhrase, fixedStrLen).substring(fixedStrLen);
                    }
                    predictList.add(prediction);
                }
            }
            return predictList;
        }

        @Override
        public String syncUserDict(String tomerge) {
            // Fills both buffers with NUL-terminated dictionary paths, yet only the user path
            // reaches the native merge; null is returned when getUsrDictFileName reports no sync.
            byte[] usr_dict = new byte[MAX_PATH_FILE_LENGTH];
            byte[] mem_dict = new byte[MAX_PATH_FILE_LENGTH];

            boolean needSync = getUsrDictFileName(usr_dict, mem_dict);

            if (needSync) {
                return nativeSyncUserDict(usr_dict, tomerge);
            }
            return null;
        }

        @Override
        public boolean syncBegin() {
            byte[] usr_dict = new byte[MAX_PATH_FILE_LENGTH];
            byte[] mem_dict = new byte[MAX_PATH_FILE_LENGTH];

            // Same path preparation as syncUserDict; returns false without calling native code
            // when getUsrDictFileName reports no sync.
            boolean needSync = getUsrDictFileName(usr_dict, mem_dict);

            if (needSync) {
                return nativeSyncBegin(usr_dict);
            }
            return false;
        }

        @Override
        public void syncFinish() {
            nativeSyncFinish();
        }

        @Override
        public int syncPutLemmas(String tomerge) {
            return nativeSyncPutLemmas(tomerge);
        }

        @Override
        public String syncGetLemmas() {
            return nativeSyncGetLemmas();
        }

        @Override
        public int syncGetLastCount() {
            return nativeSyncGetLastCount();
        }

        @Override
        public int syncGetTotalCount() {
            return nativeSyncGetTotalCount();
        }

        @Override
        public void syncClearLastGot() {
            nativeSyncClearLastGot();
        }

        @Override
        public int imSyncGetCapacity() {
            return nativeSyncGetCapacity();
        }

        @Override
        public boolean imSyncContactUDBegin() {
            // Each contact dictionary call from here on forwards its arguments unchanged to native
            // code, so any required order among begin, add, remove and end is kept by the native
            // layer.
            return nativeContactUDSyncBegin();
        }

        @Override
        public boolean imAddContactName(String cname, int len, int llen) {
            return nativeAddContactName(cname, len, llen);
        }

        @Override
        public boolean imRemoveContactName(String cname, int len) {
            return nativeRemoveContactName(cname, len);
        }

        @Override
        public void imSyncContactUDEnd() {
            nativeContactUDSyncEnd();
        }

        @Override
        public void imClearContactUD() {
            nativeClearContactUD();
        }

        @Override
        public void imEnableDynamicWordFreq(boolean enable) {
            nativeEnableDynamicWordFreq(enable);
        }
    }

    /**
     * Copies each static path into its buffer one char per byte, keeping only the low 8 bits of
     * each char, and ends it with a zero byte for native C strings. needSync is true whenever
     * usr_dict is non-null, so callers passing fresh arrays always get true; mem_dict is not
     * checked and must be non-null too, and both paths must already be set by onCreate.
     */
    private static boolean getUsrDictFileName(byte[] usr_dict, byte[] mem_dict) {
        boolean needSync = false;

        if (usr_dict != null) {
            needSync = true;
            int i;
            for (i = 0; i < mUsr_dict_file.length(); i++) {
                usr_dict[i] = (byte) mUsr_dict_file.charAt(i);
            }
            usr_dict[mUsr_dict_file.length()] = 0;

            for (i = 0; i < mMem_dict_file.length(); i++) {
                mem_dict[i] = (byte) mMem_dict_file.charAt(i);
            }
            mem_dict[mMem_dict_file.length()] = 0;
        }

        return needSync;
    }

    private void initPinyinEngine() {

        byte[] usr_dict = new byte[MAX_PATH_FILE_LENGTH];
        byte[] mem_dict = new byte[MAX_PATH_FILE_LENGTH];

        Log.d("====PinyinDecoderService====", "Try to load R.raw.dict_pinyin");
        // The descriptor, start offset and length of the raw resource let the native side read the
        // dictionary region straight from the package file.
        AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.dict_pinyin);

        Log.d("====PinyinDecoderService====", "Try to load R.raw.dict_pinyin done fd : " + afd.getFileDescriptor());
        // Logs the resource's offset, length and descriptor only when the Environment debug flag
        // is set.
        if (Environment.getInstance().needDebug()) {
            Log.i("foo", "Dict: start=" + afd.getStartOffset() + ", length=" + afd.getLength()
                    + ", fd=" + afd.getParcelFileDescriptor());
        }

        // With the freshly allocated buffers this check always passes; inited records whether the
        // native open succeeded.
        if (getUsrDictFileName(usr_dict, mem_dict)) {
            inited = nativeImOpenDecoderFd(afd.getFileDescriptor(),
                                             afd.getStartOffset(),
                                             afd.getLength(),
                                             usr_dict,
                                             mem_dict);
        }

        // The descriptor is closed right after the native open whether or not it succeeded, and a
        // close failure is ignored.
        try {
            afd.close();
        } catch (java.io.IOException e) {
            /* NOP */
        }
    }

    /**
     * Receives both registered actions on the main thread: the clear action empties the user
     * dictionary through nativeImClearUAD, and shutdown calls nativeImFlushCache so cached user
     * entries are written out before power-off. A null action or any other action is ignored.
     */
    public void onRegisteredReceiver(Intent intent) {

        String act = intent.getAction();

        if (act != null) {
            Log.d(TAG, "action = " + act);
            if (act.equals(IME_SETTINGS_CLEAR_USER_DICTIONARY)) {
                Log.d(TAG, "Clear User Dictionary Buffer");
                nativeImClearUAD();
            }
            else if (act.equals(Intent.ACTION_SHUTDOWN)) {
                Log.d(TAG, "Phone will shutdown, write UAD to file");
                nativeImFlushCache();
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Service
    ////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onCreate() {
        super.onCreate();

        // The paths are resolved before initPinyinEngine because getUsrDictFileName copies them
        // into the buffers passed to the native open.
        if (null == mUsr_dict_file) {
            mUsr_dict_file = getFileStreamPath("usr_dict.dat").getPath();
        }

        if (null == mMem_dict_file) {
            mMem_dict_file = getFileStreamPath("mem_dict.dat").getPath();
        }

        // create dummy file in the app's private files directory
        try {
            // Opening a private file creates the app's files directory if it is missing, so the
            // dictionary paths above point into a directory that exists; errors are ignored.
            openFileOutput("dummy", Context.MODE_PRIVATE).close();
        } catch (FileNotFoundException e) {
        } catch (IOException e2) {
        }

        initPinyinEngine();

        IntentFilter filter = new IntentFilter(IME_SETTINGS_CLEAR_USER_DICTIONARY);
        // The clear action comes from another app. Android 14 registers a receiver for it only when
        // it is marked exported, with the flag that Android 13 added.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mReceiver, filter, IME_SETTINGS_CLEAR_USER_DICTIONARY_PERMISSION, null,
                    Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(mReceiver, filter, IME_SETTINGS_CLEAR_USER_DICTIONARY_PERMISSION, null);
        }

        // The shutdown broadcast is registered with no sender permission.
        filter = new IntentFilter(Intent.ACTION_SHUTDOWN);
        registerReceiver(mReceiver, filter, null, null);

        // The contacts dictionary reaches the service through asInterface on the local stub, which
        // in the same process returns the stub itself, so its calls run directly rather than
        // through a binder transaction.
        mCUD = new ContactsDictionary(this);

        if (mCUD != null)
            mCUD.setPinyinService(IPinyinDecoderService.Stub.asInterface(mBinder));
    }

    @Override
    public void onDestroy() {

        // Both users of the decoder, the contacts dictionary and the broadcast receiver, are shut
        // down before nativeImCloseDecoder runs.
        if (mCUD != null) {
            mCUD.close();
            mCUD = null;
        }

        // One unregister call covers both registrations because they share the same receiver
        // object.
        unregisterReceiver(mReceiver);
        mReceiver = null;

        nativeImCloseDecoder();
        inited = false;

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // native source file
    ////////////////////////////////////////////////////////////////////////////////
    /**
     * java-interface for the native source file
     */

    static native boolean nativeImOpenDecoder(byte[] fn_sys_dict, byte[] fn_usr_dict, byte[] fn_mem_dict);

    /**
     * startOffset and length bound the system dictionary inside the open file, and the two byte
     * arrays carry NUL-terminated paths; initPinyinEngine passes the memory dictionary path as
     * pref_dict_name.
     */
    static native boolean nativeImOpenDecoderFd(FileDescriptor fd, long startOffset,
                                  long length,
                                  byte[] usr_dict_name,
                                  byte[] pref_dict_name);

    static native boolean nativeImCloseDecoder();

    // Set maximum lengths of Spelling(Pinyin) string and Chinese Hanzi
    static native void nativeImSetMaxLens(int maxSpsLen, int maxHzsLen);

    // Key-mapping mode
    static native void nativeImSetKeymappingMode(boolean keymapping_enabled);
    static native boolean nativeImGetKeymappingMode();

    /**
     * Set the fuzzy-spelling flags.
     * @param fuzzy_spellings
     */
    static native void nativeImSetFuzzySpellingSettings(int fuzzy_spellings);

    static native int nativeImSearch(byte[] pyBuf, int pyLen);

    static native int nativeImSearchLockFixed(byte[] pyBuf, int pyLen, int pyfixed_len);

    static native String nativeImGetPinyin(byte[] pyBuf, int pyLen);

    static native void nativeImOpenUAD();
    static native void nativeImCloseUAD();
    static native void nativeImClearUAD();

    static native String nativeImGetPinyinCandidate();

    static native int nativeImDelSearch(int pos, boolean is_pos_in_splid, boolean clear_fixed_this_step);

    static native void nativeImResetSearch();

    static native int nativeImAddLetter(byte ch);

    static native String nativeImGetPyStr(boolean decoded);

    static native int nativeImGetPyStrLen(boolean decoded);

    /**
     * Get the spelling(pinyin) string start position indices.
     */
    static native int[] nativeImGetSplStart();

    /**
     * Get the spelling(pinyin) string start position indices for the given choice.
     * @param choice_id
     */
    static native int[] nativeImGetChoiceSplStart(int choice_id);

    static native String nativeImGetChoice(int choiceId);

    static native int nativeImChoose(int choiceId);

    static native int nativeImCancelLastChoice();

    static native int nativeImGetFixedLen();

    static native boolean nativeImCancelInput();

    static native boolean nativeImFlushCache();

    /**
     * includeUserCandidate is true for imGetPredictsNum and false for both NoUAD variants.
     */
    static native int nativeImGetPredictsNum(String fixedStr, boolean includeUserCandidate);

    static native String nativeImGetPredictItem(int predictNo);

    /////////// User dictionary sync
    static native boolean nativeSyncBegin(byte[] usr_dict_name);
    static native boolean nativeSyncFinish();
    static native int nativeSyncPutLemmas(String lemmas);
    static native String nativeSyncGetLemmas();
    static native int nativeSyncGetLastCount();
    static native int nativeSyncGetTotalCount();
    static native boolean nativeSyncClearLastGot();

    /**
     * Called by syncUserDict with the user dictionary path buffer and the caller's merge string,
     * whose result is returned unchanged.
     */
    static native String nativeSyncUserDict(byte[] uds, String mergect);

    static native int nativeSyncGetCapacity();

    ///////////////////////////////////////////////////////////////////////////
    // Contact List Addressbook Dictionary

    static native boolean nativeContactUDSyncBegin();
    static native boolean nativeAddContactName(String cname, int len, int llen);
    static native boolean nativeRemoveContactName(String cname, int len);
    static native void nativeContactUDSyncEnd();
    static native void nativeClearContactUD();

    ///////////////////////////////////////////////////////////////////////////
    // Enable or disable dynamic word frequency
    static native void nativeEnableDynamicWordFreq(boolean enable);

}
