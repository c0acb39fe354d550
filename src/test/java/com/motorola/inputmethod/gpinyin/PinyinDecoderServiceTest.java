/*
 * Exercises the pinyin decoder service through its binder interface, IPinyinDecoderService. The
 * covered areas are spelling search, choosing and deleting, digit key mapping, predictions,
 * learning into the user dictionary, lemma sync and contact names. Each test starts with
 * usr_dict.dat deleted and a freshly created service. Tests that call unbind and then connect get
 * a new service instance, which shows what survives in the file. Broadcasts sent to the
 * application are delivered by idling the main looper.
 */
package com.motorola.inputmethod.gpinyin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.motorola.inputmethod.base.IPinyinDecoderService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PinyinDecoderServiceTest {
    private ServiceController<PinyinDecoderService> mController;
    private IPinyinDecoderService mDecoder;

    @Before
    public void bind() {
        // Removes words learned by earlier tests so that checks such as knows start from an empty
        // user dictionary.
        RuntimeEnvironment.getApplication().getFileStreamPath("usr_dict.dat").delete();
        connect();
    }

    private void connect() {
        mController = Robolectric.buildService(PinyinDecoderService.class).create();
        // The service's onBind result is wrapped as the interface the tests call.
        mDecoder = IPinyinDecoderService.Stub.asInterface(mController.get().onBind(null));
    }

    @After
    public void unbind() {
        mController.destroy();
    }

    /**
     * Passes the spelling as ASCII bytes with its length and returns the decoder's count of
     * choices.
     */
    private int search(String py) throws Exception {
        byte[] buf = py.getBytes(StandardCharsets.US_ASCII);
        return mDecoder.imSearch(buf, buf.length);
    }

    private List<String> choices(int n) throws Exception {
        // Lists n choices from index 0, after the part already fixed by earlier choices.
        return mDecoder.imGetChoiceList(0, n, mDecoder.imGetFixedLen());
    }

    @Test
    public void searchChooseAndDeleteWithLetters() throws Exception {
        int n = search("nihaoma");
        assertEquals("你好吗", mDecoder.imGetChoice(0));
        // The layout is the spelling count followed by the start offsets and the end. For
        // "nihaoma" that is 3 spellings, with ni at 0, hao at 2, ma at 5, and the end at 7.
        assertEquals("[3, 0, 2, 5, 7]", java.util.Arrays.toString(mDecoder.imGetSplStart()));
        assertTrue(choices(n).contains("你好"));

        n = search("nihao");
        int id = choices(n).indexOf("你");
        assertTrue(id > 0);
        // Choosing 你 from inside the list fixes one spelling. Choice 0 then joins 你 with the best
        // choice for the rest, and 好 is offered for hao.
        n = mDecoder.imChoose(id);
        assertEquals(1, mDecoder.imGetFixedLen());
        assertEquals("你好", mDecoder.imGetChoice(0));
        assertTrue(choices(n).contains("好"));

        // Deleting the last letter keeps the fixed choice and reads "ha".
        n = mDecoder.imDelSearch(4, false, true);
        assertEquals("niha", mDecoder.imGetPyStr(false));
        assertEquals(1, mDecoder.imGetFixedLen());
        assertTrue(mDecoder.imGetChoice(0).startsWith("你"));

        // Choosing the rest ends the selection.
        mDecoder.imChoose(0);
        // Once every spelling is fixed, the fixed length equals the spelling count at index 0 of
        // the start array.
        assertEquals(mDecoder.imGetSplStart()[0], mDecoder.imGetFixedLen());
    }

    @Test
    public void keyMappingDigitsDecodeAsLetters() throws Exception {
        // In key mapping mode, each digit stands for its letter group, so 6 can read as m or n.
        // That is why both ni and mi are among the spellings of the leading digits.
        mDecoder.imSetKeymappingMode(true);
        search("64426");
        assertEquals("你好", mDecoder.imGetChoice(0));
        assertEquals("nihao", mDecoder.imGetPinyinCandidate());
        List<String> spellings = java.util.Arrays.asList(mDecoder.imGetPinyin("64426".getBytes(), 5).split(";"));
        assertTrue(spellings.contains("ni") && spellings.contains("mi"));

        // Letters picked from the indicator mix with digits.
        search("ni'426");
        assertEquals("你好", mDecoder.imGetChoice(0));
        assertEquals("[2, 0, 3, 6]", java.util.Arrays.toString(mDecoder.imGetSplStart()));

        // Without key mapping digits are not decoded.
        mDecoder.imSetKeymappingMode(false);
        search("64426");
        // With mapping off, the digits yield no pinyin string at all.
        assertEquals(0, mDecoder.imGetPyStrLen(true));
    }

    @Test
    public void sentenceOfLexiconWordsIsChoiceZero() throws Exception {
        search("womenxihuanbeijing");
        assertEquals("我们喜欢北京", mDecoder.imGetChoice(0));
        mDecoder.imSetKeymappingMode(true);
        // The 18 digits are the key positions of the 18 letters of "womenxihuanbeijing", and they
        // decode to the same sentence.
        search("966369448262345464");
        assertEquals("我们喜欢北京", mDecoder.imGetChoice(0));
    }

    @Test
    public void predictionsFollowTheHistory() throws Exception {
        int n = mDecoder.imGetPredictsNum("你");
        List<String> predicts = mDecoder.imGetPredictList(0, n);
        assertTrue(predicts.contains("好"));
        assertTrue(predicts.contains("们"));
        // A history that ends in Q, with no Chinese in it, gives no predictions.
        assertEquals(0, mDecoder.imGetPredictsNum("Q"));
    }

    @Test
    public void traditionalPredictionsAreConverted() throws Exception {
        // A traditional prefix yields predictions. Passing true gives the traditional form 腦,
        // while a simplified prefix with false gives 脑.
        int n = mDecoder.imGetPredictsNumNoUADWithTcPrefix("電");
        assertTrue(n > 0);
        assertTrue(mDecoder.imGetPredictListWithTcPreference(0, n, "電", true).contains("腦"));
        n = mDecoder.imGetPredictsNumNoUADWithTcPrefix("电");
        assertTrue(mDecoder.imGetPredictListWithTcPreference(0, n, "电", false).contains("脑"));
    }

    /** Whether the decoder knows the word: it is predicted after its first characters. */
    private boolean knows(String word) throws Exception {
        String history = word.substring(0, word.length() - 1);
        int n = mDecoder.imGetPredictsNum(history);
        return mDecoder.imGetPredictList(0, n).contains(word.substring(word.length() - 1));
    }

    private void learnTaMenHao() throws Exception {
        int n = search("tamenhao");
        mDecoder.imChoose(choices(n).indexOf("他们"));
        // After 他们 is fixed, 好 is looked up among the first two remaining choices and chosen. This
        // fixes the whole spelling so that the phrase is learned.
        mDecoder.imChoose(choices(2).indexOf("好"));
    }

    @Test
    public void learnedWordsSurviveFlushAndNewServiceUntilCleared() throws Exception {
        assertFalse(knows("他们好"));
        learnTaMenHao();
        assertTrue(knows("他们好"));
        // Writes the learned phrase to usr_dict.dat before the service is destroyed, so the new
        // instance below can read it back.
        mDecoder.imFlushCache();

        unbind();
        connect();
        assertTrue(knows("他们好"));

        // A sender without the permission clears nothing.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(PinyinDecoderService.IME_SETTINGS_CLEAR_USER_DICTIONARY));
        ShadowLooper.idleMainLooper();
        assertTrue(knows("他们好"));
        // Robolectric grants the permission to the application. After that, the same broadcast
        // empties the dictionary and deletes its file.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                PinyinDecoderService.IME_SETTINGS_CLEAR_USER_DICTIONARY_PERMISSION);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(PinyinDecoderService.IME_SETTINGS_CLEAR_USER_DICTIONARY));
        ShadowLooper.idleMainLooper();
        assertFalse(knows("他们好"));
        assertFalse(RuntimeEnvironment.getApplication().getFileStreamPath("usr_dict.dat").exists());
    }

    @Test
    public void shutdownFlushesLearnedWords() throws Exception {
        learnTaMenHao();
        // The shutdown broadcast alone must write the phrase into the file, which is read back as
        // UTF-8 text.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        ShadowLooper.idleMainLooper();
        File dict = RuntimeEnvironment.getApplication().getFileStreamPath("usr_dict.dat");
        assertTrue(new String(Files.readAllBytes(dict.toPath()), StandardCharsets.UTF_8).contains("他们好"));
    }

    @Test
    public void lemmaSyncInAndOut() throws Exception {
        assertTrue(mDecoder.syncBegin());
        int capacity = mDecoder.imSyncGetCapacity();
        assertFalse(knows("天天好"));
        // A lemma line holds the word, its spellings joined by apostrophes, and a frequency, and
        // ends with a newline. Adding one lowers the capacity by exactly one.
        assertEquals(1, mDecoder.syncPutLemmas("天天好 tian'tian'hao 300\n"));
        assertEquals(capacity - 1, mDecoder.imSyncGetCapacity());
        assertTrue(knows("天天好"));

        assertTrue(mDecoder.syncGetLemmas().contains("天天好"));
        assertEquals(1, mDecoder.syncGetLastCount());
        // Clearing what was last fetched leaves nothing more to get, while the total count still
        // includes the lemma.
        mDecoder.syncClearLastGot();
        assertEquals("", mDecoder.syncGetLemmas());
        assertEquals(1, mDecoder.syncGetTotalCount());
        mDecoder.syncFinish();
        assertTrue(mDecoder.syncUserDict("").contains("天天好"));
    }

    /** The host's contacts provider, holding one contact. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {1, "王晓芳", "晓芳", "王", null});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void contactNamesBecomeCandidates() throws Exception {
        int n = search("wangxiaofang");
        // Before the provider exists, the full name is not among the choices.
        assertFalse(mDecoder.imGetChoiceList(0, n, 0).contains("王晓芳"));

        // The provider is registered under the contacts dictionary's authority, and the service is
        // reconnected so that a new instance reads the contacts.
        Robolectric.buildContentProvider(Contacts.class).create(ContactsDictionary.AUTHORITY);
        unbind();
        connect();
        // The contacts load on a background task that ends on the main looper.
        boolean offered = false;
        // Polls up to 200 times with a 10 ms sleep each, about two seconds in all, idling the main
        // looper each time so that the load can finish.
        for (int i = 0; i < 200 && !offered; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
            n = search("wangxiaofang");
            offered = mDecoder.imGetChoiceList(0, n, 0).contains("王晓芳");
        }
        assertTrue(offered);
    }
}
