/*
 * STAND-IN for the native library jni_pinyin: a Robolectric shadow that serves the static native
 * methods of PinyinDecoderService with PinyinEngine, a small real decoder. Named in
 * src/test/resources/robolectric.properties.
 */
package com.motorola.inputmethod.gpinyin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

@Implements(PinyinDecoderService.class)
public class ShadowPinyinDecoderService extends ShadowService {
    private static PinyinEngine sEngine;

    private static PinyinEngine engine() {
        if (sEngine == null) {
            throw new IllegalStateException("decoder not open");
        }
        return sEngine;
    }

    @Implementation
    protected static boolean nativeImOpenDecoder(byte[] fn_sys_dict, byte[] fn_usr_dict, byte[] fn_mem_dict) {
        try {
            byte[] lexicon = PinyinEngine.readAll(new FileInputStream(PinyinEngine.cString(fn_sys_dict, -1)),
                    0, Long.MAX_VALUE);
            sEngine = new PinyinEngine(lexicon, PinyinEngine.cString(fn_usr_dict, -1));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Implementation
    protected static boolean nativeImOpenDecoderFd(FileDescriptor fd, long startOffset, long length,
            byte[] usr_dict_name, byte[] pref_dict_name) {
        try {
            byte[] lexicon = PinyinEngine.readAll(new FileInputStream(fd), startOffset, length);
            sEngine = new PinyinEngine(lexicon, PinyinEngine.cString(usr_dict_name, -1));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Implementation
    protected static boolean nativeImCloseDecoder() {
        if (sEngine != null) {
            sEngine.flush();
        }
        sEngine = null;
        return true;
    }

    @Implementation
    protected static void nativeImSetMaxLens(int maxSpsLen, int maxHzsLen) {
        engine().setMaxLens(maxSpsLen, maxHzsLen);
    }

    @Implementation
    protected static void nativeImSetKeymappingMode(boolean keymapping_enabled) {
        engine().setKeyMapping(keymapping_enabled);
    }

    @Implementation
    protected static boolean nativeImGetKeymappingMode() {
        return engine().getKeyMapping();
    }

    @Implementation
    protected static void nativeImSetFuzzySpellingSettings(int fuzzy_spellings) {
        engine().setFuzzy(fuzzy_spellings);
    }

    @Implementation
    protected static int nativeImSearch(byte[] pyBuf, int pyLen) {
        return engine().search(pyBuf, pyLen);
    }

    @Implementation
    protected static int nativeImSearchLockFixed(byte[] pyBuf, int pyLen, int pyfixed_len) {
        return engine().searchLockFixed(pyBuf, pyLen, pyfixed_len);
    }

    @Implementation
    protected static String nativeImGetPinyin(byte[] pyBuf, int pyLen) {
        return engine().getPinyin(pyBuf, pyLen);
    }

    @Implementation
    protected static void nativeImOpenUAD() {
        engine().openUserDict();
    }

    @Implementation
    protected static void nativeImCloseUAD() {
        engine().closeUserDict();
    }

    @Implementation
    protected static void nativeImClearUAD() {
        engine().clearUserDict();
    }

    @Implementation
    protected static String nativeImGetPinyinCandidate() {
        return engine().getPinyinCandidate();
    }

    @Implementation
    protected static int nativeImDelSearch(int pos, boolean is_pos_in_splid, boolean clear_fixed_this_step) {
        return engine().delSearch(pos, is_pos_in_splid, clear_fixed_this_step);
    }

    @Implementation
    protected static void nativeImResetSearch() {
        engine().resetSearch();
    }

    @Implementation
    protected static int nativeImAddLetter(byte ch) {
        return engine().addLetter(ch);
    }

    @Implementation
    protected static String nativeImGetPyStr(boolean decoded) {
        return engine().getPyStr(decoded);
    }

    @Implementation
    protected static int nativeImGetPyStrLen(boolean decoded) {
        return engine().getPyStrLen(decoded);
    }

    @Implementation
    protected static int[] nativeImGetSplStart() {
        return engine().getSplStart();
    }

    @Implementation
    protected static int[] nativeImGetChoiceSplStart(int choice_id) {
        return engine().getChoiceSplStart(choice_id);
    }

    @Implementation
    protected static String nativeImGetChoice(int choiceId) {
        return engine().getChoice(choiceId);
    }

    @Implementation
    protected static int nativeImChoose(int choiceId) {
        return engine().choose(choiceId);
    }

    @Implementation
    protected static int nativeImCancelLastChoice() {
        return engine().cancelLastChoice();
    }

    @Implementation
    protected static int nativeImGetFixedLen() {
        return engine().getFixedLen();
    }

    @Implementation
    protected static boolean nativeImCancelInput() {
        return engine().cancelInput();
    }

    @Implementation
    protected static boolean nativeImFlushCache() {
        return engine().flush();
    }

    @Implementation
    protected static int nativeImGetPredictsNum(String fixedStr, boolean includeUserCandidate) {
        return engine().getPredictsNum(fixedStr, includeUserCandidate);
    }

    @Implementation
    protected static String nativeImGetPredictItem(int predictNo) {
        return engine().getPredictItem(predictNo);
    }

    @Implementation
    protected static boolean nativeSyncBegin(byte[] usr_dict_name) {
        return sEngine != null;
    }

    @Implementation
    protected static boolean nativeSyncFinish() {
        return engine().flush();
    }

    @Implementation
    protected static int nativeSyncPutLemmas(String lemmas) {
        return engine().putLemmas(lemmas);
    }

    @Implementation
    protected static String nativeSyncGetLemmas() {
        return engine().getLemmas();
    }

    @Implementation
    protected static int nativeSyncGetLastCount() {
        return engine().lastGotCount();
    }

    @Implementation
    protected static int nativeSyncGetTotalCount() {
        return engine().totalCount();
    }

    @Implementation
    protected static boolean nativeSyncClearLastGot() {
        engine().clearLastGot();
        return true;
    }

    @Implementation
    protected static String nativeSyncUserDict(byte[] uds, String mergect) {
        return engine().syncUserDict(mergect);
    }

    @Implementation
    protected static int nativeSyncGetCapacity() {
        return engine().capacity();
    }

    @Implementation
    protected static boolean nativeContactUDSyncBegin() {
        return engine().contactsBegin();
    }

    @Implementation
    protected static boolean nativeAddContactName(String cname, int len, int llen) {
        return engine().addContactName(cname, len);
    }

    @Implementation
    protected static boolean nativeRemoveContactName(String cname, int len) {
        return engine().removeContactName(cname, len);
    }

    @Implementation
    protected static void nativeContactUDSyncEnd() {
        engine().contactsEnd();
    }

    @Implementation
    protected static void nativeClearContactUD() {
        engine().clearContacts();
    }

    @Implementation
    protected static void nativeEnableDynamicWordFreq(boolean enable) {
        engine().enableDynamicFreq(enable);
    }
}
