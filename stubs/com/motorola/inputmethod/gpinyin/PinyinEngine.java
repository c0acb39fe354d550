/*
 * STAND-IN for the native decoder library jni_pinyin, which this project does not hold and no
 * registry serves. A small real Pinyin decoder written from what the Java callers rely on
 * (PinyinDecoderService, PinyinIMEBase.DecodingInfo, ContactsDictionary); it is reached through
 * ShadowPinyinDecoderService. Not the product's engine.
 *
 * The lexicon (res/raw/dict_pinyin.dat) and the user dictionary file hold one lemma a line:
 * "word syllable'syllable... frequency". The sync calls exchange lemmas in the same form, one a line.
 * Fuzzy flags, one bit a pair: 1 z/zh, 2 c/ch, 4 s/sh, 8 n/l, 16 f/h, 32 r/l, 64 an/ang,
 * 128 en/eng, 256 in/ing.
 */
package com.motorola.inputmethod.gpinyin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class PinyinEngine {
    private static final int MAX_SYLLABLE = 6;
    private static final int WORD_PENALTY = 10;
    private static final int LEARNED_FREQ = 500;
    private static final int CHOSEN_BOOST = 100;
    private static final int CONTACT_FREQ = 600;
    private static final int USER_CAPACITY = 5000;
    private static final int SYNC_BATCH = 50;
    private static final String[] KEYS = {"", "", "abc", "def", "ghi", "jkl", "mno", "pqrs", "tuv", "wxyz"};
    private static final String[][] FUZZY = {{"zh", "z"}, {"ch", "c"}, {"sh", "s"}, {"n", "l"},
            {"f", "h"}, {"r", "l"}, {"ang", "an"}, {"eng", "en"}, {"ing", "in"}};

    static final class Lemma {
        final String word;
        final String[] spl;
        int freq;

        Lemma(String word, String[] spl, int freq) {
            this.word = word;
            this.spl = spl;
            this.freq = freq;
        }

        String key() {
            return word + " " + String.join("'", spl);
        }

        String line() {
            return key() + " " + freq;
        }
    }

    private final List<Lemma> mLexicon = new ArrayList<Lemma>();
    private final Set<String> mSyllables = new HashSet<String>();
    private final Map<String, Lemma> mUser = new LinkedHashMap<String, Lemma>();
    private final Set<String> mSynced = new HashSet<String>();
    private final List<Lemma> mLastGot = new ArrayList<Lemma>();
    private Map<String, Lemma> mContacts = new LinkedHashMap<String, Lemma>();
    private Map<String, Lemma> mContactsPending;
    private final String mUsrPath;
    private boolean mUadOpen = true;
    private boolean mKeyMapping;
    private boolean mDynamicFreq;
    private int mFuzzy;
    private int mMaxSpsLen = 40;

    // Search state.
    private String mSurface = "";
    private final Map<String, Set<String>> mVariants = new java.util.HashMap<String, Set<String>>();
    private int mDecodedLen;
    private final List<Match> mFixed = new ArrayList<Match>();
    private final List<Match> mSentence = new ArrayList<Match>();
    private final List<Match> mChoices = new ArrayList<Match>();
    private final List<String> mPredicts = new ArrayList<String>();

    PinyinEngine(byte[] lexicon, String usrPath) {
        for (String line : new String(lexicon, StandardCharsets.UTF_8).split("\n")) {
            Lemma lemma = parse(line);
            if (lemma != null) {
                mLexicon.add(lemma);
                for (String s : lemma.spl) {
                    mSyllables.add(s);
                }
            }
        }
        mUsrPath = usrPath;
        openUserDict();
    }

    static byte[] readAll(InputStream in, long skip, long length) throws IOException {
        try {
            in.skip(skip);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while (out.size() < length && (n = in.read(buf, 0, (int) Math.min(buf.length, length - out.size()))) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    static String cString(byte[] bytes, int len) {
        int n = 0;
        while (n < bytes.length && (len < 0 || n < len) && bytes[n] != 0) {
            n++;
        }
        return new String(bytes, 0, n, StandardCharsets.ISO_8859_1);
    }

    private static Lemma parse(String line) {
        String[] f = line.trim().split("\\s+");
        if (f.length != 3) {
            return null;
        }
        String[] spl = f[1].split("'");
        if (spl.length != f[0].length()) {
            return null;
        }
        return new Lemma(f[0], spl, Integer.parseInt(f[2]));
    }

    // ---------------------------------------------------------------- settings

    synchronized void setKeyMapping(boolean enabled) {
        mKeyMapping = enabled;
    }

    synchronized boolean getKeyMapping() {
        return mKeyMapping;
    }

    synchronized void setFuzzy(int flags) {
        mFuzzy = flags;
        mVariants.clear();
    }

    synchronized void enableDynamicFreq(boolean enable) {
        mDynamicFreq = enable;
    }

    /**
     * The maxHzsLen argument is ignored in this stub, unlike the native decoder, which also stores
     * it as the limit on how many Chinese characters a decoded result may hold; only maxSpsLen
     * takes effect here.
     */
    synchronized void setMaxLens(int maxSpsLen, int maxHzsLen) {
        if (maxSpsLen > 0) {
            mMaxSpsLen = maxSpsLen;
        }
    }

    // ---------------------------------------------------------------- matching

    /** The spellings a syllable may be typed as under the fuzzy flags. */
    private Set<String> variants(String syllable) {
        Set<String> out = mVariants.get(syllable);
        if (out != null) {
            return out;
        }
        out = new LinkedHashSet<String>();
        mVariants.put(syllable, out);
        out.add(syllable);
        for (int bit = 0; bit < FUZZY.length; bit++) {
            if ((mFuzzy & (1 << bit)) == 0) {
                continue;
            }
            String a = FUZZY[bit][0];
            String b = FUZZY[bit][1];
            boolean initial = bit < 6;
            for (String v : new ArrayList<String>(out)) {
                if (initial && v.startsWith(a)) {
                    out.add(b + v.substring(a.length()));
                } else if (initial && v.startsWith(b) && !(b.length() == 1 && v.startsWith(b + "h"))) {
                    out.add(a + v.substring(b.length()));
                } else if (!initial && v.endsWith(a)) {
                    out.add(v.substring(0, v.length() - a.length()) + b);
                } else if (!initial && v.endsWith(b)) {
                    out.add(v.substring(0, v.length() - b.length()) + a);
                }
            }
        }
        return out;
    }

    private boolean charMatches(char typed, char letter) {
        if (typed >= '2' && typed <= '9') {
            return mKeyMapping && KEYS[typed - '0'].indexOf(letter) >= 0;
        }
        return Character.toLowerCase(typed) == letter;
    }

    /** How many letters of v the text at pos types, stopping at a separator or a mismatch. */
    private int typed(String v, String text, int pos) {
        int i = 0;
        while (i < v.length() && pos + i < text.length() && text.charAt(pos + i) != '\''
                && charMatches(text.charAt(pos + i), v.charAt(i))) {
            i++;
        }
        return i;
    }

    /** A lemma read over the surface: where each syllable starts and ends, and how it shows. */
    private static final class Match {
        final Lemma lemma;
        final int[] starts;
        final int[] ends;
        final String[] shown;
        int partials;

        Match(Lemma lemma) {
            this.lemma = lemma;
            int m = lemma.spl.length;
            starts = new int[m];
            ends = new int[m];
            shown = new String[m];
        }

        int end() {
            return ends[ends.length - 1];
        }

        Match copy() {
            Match c = new Match(lemma);
            System.arraycopy(starts, 0, c.starts, 0, starts.length);
            System.arraycopy(ends, 0, c.ends, 0, ends.length);
            System.arraycopy(shown, 0, c.shown, 0, shown.length);
            c.partials = partials;
            return c;
        }
    }

    /** Every way the lemma reads from pos on; a syllable may be typed whole or by its start. */
    private void matchLemma(Match m, int t, int pos, List<Match> out) {
        if (t == m.lemma.spl.length) {
            out.add(m.copy());
            return;
        }
        if (t > 0) {
            pos = nextStart(pos);
        }
        // Fuzzy variants can type the same letters; each typed prefix is read once.
        Set<String> tried = new HashSet<String>();
        for (String v : variants(m.lemma.spl[t])) {
            int n = typed(v, mSurface, pos);
            for (int k = n; k >= 1; k--) {
                if (!tried.add(v.substring(0, k))) {
                    continue;
                }
                m.starts[t] = pos;
                m.ends[t] = pos + k;
                m.shown[t] = v.substring(0, k);
                int partial = k < v.length() ? 1 : 0;
                m.partials += partial;
                matchLemma(m, t + 1, pos + k, out);
                m.partials -= partial;
            }
        }
    }

    private List<Lemma> lemmas(boolean withUser) {
        List<Lemma> all = new ArrayList<Lemma>(mLexicon);
        if (withUser && mUadOpen) {
            all.addAll(mUser.values());
        }
        all.addAll(mContacts.values());
        return all;
    }

    /** All readings that start at pos; a spelling no lemma reads stands as typed. */
    private List<Match> matchesAt(int pos) {
        List<Match> out = new ArrayList<Match>();
        for (Lemma lemma : lemmas(true)) {
            matchLemma(new Match(lemma), 0, pos, out);
        }
        for (int j = pos + 1; j <= Math.min(mSurface.length(), pos + MAX_SYLLABLE); j++) {
            String p = mSurface.substring(pos, j);
            if (p.indexOf('\'') >= 0) {
                break;
            }
            for (String s : mSyllables) {
                int n = typed(s, mSurface, pos);
                if (n >= p.length()) {
                    Match m = new Match(new Lemma(p, new String[] {p}, 0));
                    m.starts[0] = pos;
                    m.ends[0] = j;
                    m.shown[0] = s.substring(0, p.length());
                    m.partials = n > p.length() || s.length() > p.length() ? 1 : 0;
                    out.add(m);
                    break;
                }
            }
        }
        return out;
    }

    private static double score(Match m) {
        if (m.lemma.freq == 0) {
            return -3 * WORD_PENALTY - m.partials;
        }
        return Math.log(m.lemma.freq + 1) - WORD_PENALTY - m.partials * WORD_PENALTY / 2.0;
    }

    // ---------------------------------------------------------------- search

    private int fixedSpans() {
        int n = 0;
        for (Match r : mFixed) {
            n += r.lemma.spl.length;
        }
        return n;
    }

    private int fixedSurfaceEnd() {
        return mFixed.isEmpty() ? 0 : nextStart(mFixed.get(mFixed.size() - 1).end());
    }

    private int nextStart(int pos) {
        while (pos < mSurface.length() && mSurface.charAt(pos) == '\'') {
            pos++;
        }
        return pos;
    }

    private void setSurface(byte[] py, int len) {
        String s = cString(py, len);
        mSurface = s.length() > mMaxSpsLen ? s.substring(0, mMaxSpsLen) : s;
    }

    synchronized int search(byte[] py, int len) {
        mFixed.clear();
        setSurface(py, len);
        return decode();
    }

    synchronized int searchLockFixed(byte[] py, int len, int fixedLen) {
        String old = mSurface;
        setSurface(py, len);
        while (!mFixed.isEmpty()) {
            int end = fixedSurfaceEnd();
            if (end <= fixedLen && mSurface.length() >= end
                    && mSurface.substring(0, end).equals(old.substring(0, end))) {
                break;
            }
            mFixed.remove(mFixed.size() - 1);
        }
        return decode();
    }

    synchronized int addLetter(byte ch) {
        mSurface = mSurface + (char) ch;
        return decode();
    }

    synchronized int delSearch(int pos, boolean isPosInSpl, boolean clearFixed) {
        int[] spl = getSplStart();
        int from;
        int to;
        if (isPosInSpl) {
            if (pos < 0 || pos >= spl[0]) {
                return choiceCount();
            }
            from = spl[pos + 1];
            to = spl[pos + 2];
        } else {
            if (pos < 0 || pos >= mSurface.length()) {
                return choiceCount();
            }
            from = pos;
            to = pos + 1;
        }
        while (!mFixed.isEmpty() && fixedSurfaceEnd() > from) {
            mFixed.remove(mFixed.size() - 1);
        }
        mSurface = mSurface.substring(0, from) + mSurface.substring(to);
        return decode();
    }

    synchronized int cancelLastChoice() {
        if (!mFixed.isEmpty()) {
            mFixed.remove(mFixed.size() - 1);
        }
        return decode();
    }

    synchronized void resetSearch() {
        mSurface = "";
        mFixed.clear();
        decode();
    }

    /** Finds the best sentence over the surface after the fixed choices, then the choices. */
    private int decode() {
        int start = fixedSurfaceEnd();
        int n = mSurface.length();
        double[] best = new double[n + 1];
        Match[] via = new Match[n + 1];
        int[] back = new int[n + 1];
        java.util.Arrays.fill(best, Double.NEGATIVE_INFINITY);
        best[start] = 0;
        List<Match> first = null;
        for (int i = start; i < n; i++) {
            if (best[i] == Double.NEGATIVE_INFINITY) {
                continue;
            }
            if (mSurface.charAt(i) == '\'') {
                if (best[i] > best[i + 1]) {
                    best[i + 1] = best[i];
                    via[i + 1] = null;
                    back[i + 1] = i;
                }
                continue;
            }
            List<Match> here = matchesAt(i);
            if (i == start) {
                first = here;
            }
            for (Match m : here) {
                double s = best[i] + score(m);
                if (s > best[m.end()]) {
                    best[m.end()] = s;
                    via[m.end()] = m;
                    back[m.end()] = i;
                }
            }
        }
        int end = n;
        while (best[end] == Double.NEGATIVE_INFINITY) {
            end--;
        }
        mDecodedLen = end;
        mSentence.clear();
        for (int j = end; j > start; j = back[j]) {
            if (via[j] != null) {
                mSentence.add(0, via[j]);
            }
        }
        findChoices(first == null ? new ArrayList<Match>() : first);
        return choiceCount();
    }

    private int choiceCount() {
        return 1 + mChoices.size();
    }

    /** Words that start at the first unfixed spelling: longest first, then most frequent. */
    private void findChoices(List<Match> first) {
        mChoices.clear();
        String sentence = sentenceText();
        List<Match> sorted = new ArrayList<Match>();
        for (Match m : first) {
            if (m.lemma.freq > 0 && (m.partials == 0 || m.end() == mDecodedLen)) {
                sorted.add(m);
            }
        }
        sorted.sort((a, b) -> a.lemma.spl.length != b.lemma.spl.length
                ? b.lemma.spl.length - a.lemma.spl.length : Double.compare(score(b), score(a)));
        Set<String> seen = new HashSet<String>();
        for (Match m : sorted) {
            if (!m.lemma.word.equals(sentence) && seen.add(m.lemma.word)) {
                mChoices.add(m);
            }
        }
    }

    private String sentenceText() {
        StringBuilder sb = new StringBuilder();
        for (Match r : mSentence) {
            sb.append(r.lemma.word);
        }
        return sb.toString();
    }

    private String fixedText() {
        StringBuilder sb = new StringBuilder();
        for (Match r : mFixed) {
            sb.append(r.lemma.word);
        }
        return sb.toString();
    }

    synchronized int choose(int id) {
        if (id < 0 || id > mChoices.size()) {
            return choiceCount();
        }
        List<Match> chosen = id == 0 ? new ArrayList<Match>(mSentence) : List.of(mChoices.get(id - 1));
        mFixed.addAll(chosen);
        if (mDynamicFreq && mUadOpen) {
            for (Match r : chosen) {
                if (r.lemma.freq > 0) {
                    Lemma u = mUser.get(r.lemma.key());
                    int base = u != null ? u.freq : r.lemma.freq;
                    mUser.put(r.lemma.key(), new Lemma(r.lemma.word, r.lemma.spl, base + CHOSEN_BOOST));
                }
            }
        }
        decode();
        if (mSentence.isEmpty()) {
            learn();
            mChoices.clear();
        }
        return choiceCount();
    }

    /** A sentence made of several choices becomes a user word. */
    private void learn() {
        if (!mUadOpen || mFixed.size() < 2) {
            return;
        }
        List<String> spl = new ArrayList<String>();
        for (Match r : mFixed) {
            if (r.lemma.freq == 0) {
                return;
            }
            for (String s : r.lemma.spl) {
                spl.add(s);
            }
        }
        Lemma lemma = new Lemma(fixedText(), spl.toArray(new String[0]), LEARNED_FREQ);
        for (Lemma l : mLexicon) {
            if (l.key().equals(lemma.key())) {
                return;
            }
        }
        if (!mUser.containsKey(lemma.key())) {
            mUser.put(lemma.key(), lemma);
        }
    }

    synchronized boolean cancelInput() {
        resetSearch();
        return true;
    }

    // ---------------------------------------------------------------- results

    synchronized String getPyStr(boolean decoded) {
        return decoded ? mSurface.substring(0, mDecodedLen) : mSurface;
    }

    synchronized int getPyStrLen(boolean decoded) {
        return decoded ? mDecodedLen : mSurface.length();
    }

    /** {count, start of each spelling..., end} over the fixed choices and then the given ones. */
    private int[] splStart(List<Match> rest, int end) {
        List<Integer> starts = new ArrayList<Integer>();
        List<Match> all = new ArrayList<Match>(mFixed);
        all.addAll(rest);
        for (Match m : all) {
            for (int s : m.starts) {
                starts.add(s);
            }
        }
        int[] out = new int[starts.size() + 2];
        out[0] = starts.size();
        for (int i = 0; i < starts.size(); i++) {
            out[i + 1] = starts.get(i);
        }
        out[out.length - 1] = end;
        return out;
    }

    synchronized int[] getSplStart() {
        return splStart(mSentence, mDecodedLen);
    }

    synchronized int[] getChoiceSplStart(int id) {
        if (id <= 0 || id > mChoices.size()) {
            return getSplStart();
        }
        Match m = mChoices.get(id - 1);
        return splStart(List.of(m), m.end());
    }

    synchronized String getChoice(int id) {
        if (id == 0) {
            return fixedText() + sentenceText();
        }
        return id > 0 && id <= mChoices.size() ? mChoices.get(id - 1).lemma.word : "";
    }

    synchronized int getFixedLen() {
        return fixedSpans();
    }

    /** The surface with each spelling shown in the letters of the best reading. */
    synchronized String getPinyinCandidate() {
        StringBuilder sb = new StringBuilder(mSurface);
        List<Match> all = new ArrayList<Match>(mFixed);
        all.addAll(mSentence);
        for (Match m : all) {
            for (int t = 0; t < m.starts.length; t++) {
                sb.replace(m.starts[t], m.ends[t], m.shown[t]);
            }
        }
        return sb.toString();
    }

    /** Syllables that the start of the keys may stand for, ';'-separated, least likely first. */
    synchronized String getPinyin(byte[] py, int len) {
        String keys = cString(py, len);
        int sep = keys.indexOf('\'');
        if (sep >= 0) {
            keys = keys.substring(0, sep);
        }
        List<String> found = new ArrayList<String>();
        Map<String, Integer> freq = new LinkedHashMap<String, Integer>();
        for (Lemma l : mLexicon) {
            if (l.spl.length == 1) {
                freq.merge(l.spl[0], l.freq, Math::max);
            }
        }
        for (int n = 1; n <= Math.min(keys.length(), MAX_SYLLABLE); n++) {
            String p = keys.substring(0, n);
            List<String> level = new ArrayList<String>();
            for (String s : freq.keySet()) {
                if (s.length() == n && typed(s, p, 0) == n) {
                    level.add(s);
                }
            }
            level.sort((a, b) -> freq.get(a) - freq.get(b));
            found.addAll(level);
        }
        return String.join(";", found);
    }

    synchronized int getPredictsNum(String history, boolean withUser) {
        mPredicts.clear();
        if (history == null) {
            return 0;
        }
        List<Lemma> all = new ArrayList<Lemma>(mLexicon);
        if (withUser && mUadOpen) {
            all.addAll(mUser.values());
        }
        all.sort((a, b) -> b.freq - a.freq);
        for (int n = Math.min(4, history.length()); n >= 1; n--) {
            String tail = history.substring(history.length() - n);
            for (Lemma l : all) {
                if (l.word.length() > n && l.word.startsWith(tail)) {
                    String rest = l.word.substring(n);
                    if (!mPredicts.contains(rest)) {
                        mPredicts.add(rest);
                    }
                }
            }
        }
        return mPredicts.size();
    }

    synchronized String getPredictItem(int i) {
        return i >= 0 && i < mPredicts.size() ? mPredicts.get(i) : "";
    }

    // ---------------------------------------------------------------- user dictionary

    synchronized void openUserDict() {
        mUadOpen = true;
        mUser.clear();
        if (mUsrPath == null) {
            return;
        }
        try {
            File f = new File(mUsrPath);
            if (f.exists()) {
                putLemmas(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            // An unreadable file leaves the user dictionary empty.
        }
    }

    synchronized void closeUserDict() {
        flush();
        mUadOpen = false;
    }

    synchronized void clearUserDict() {
        mUser.clear();
        mSynced.clear();
        mLastGot.clear();
    }

    synchronized boolean flush() {
        if (mUsrPath == null) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(mUsrPath)) {
            out.write(lemmasText(mUser.values()).getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static String lemmasText(Iterable<Lemma> lemmas) {
        StringBuilder sb = new StringBuilder();
        for (Lemma l : lemmas) {
            sb.append(l.line()).append('\n');
        }
        return sb.toString();
    }

    synchronized int putLemmas(String text) {
        int added = 0;
        for (String line : text == null ? new String[0] : text.split("\n")) {
            Lemma lemma = parse(line);
            if (lemma != null && mUser.size() < USER_CAPACITY) {
                mUser.put(lemma.key(), lemma);
                added++;
            }
        }
        return added;
    }

    synchronized String getLemmas() {
        mLastGot.clear();
        for (Lemma l : mUser.values()) {
            if (mLastGot.size() < SYNC_BATCH && !mSynced.contains(l.key())) {
                mLastGot.add(l);
            }
        }
        return lemmasText(mLastGot);
    }

    synchronized int lastGotCount() {
        return mLastGot.size();
    }

    synchronized int totalCount() {
        return mUser.size();
    }

    synchronized void clearLastGot() {
        for (Lemma l : mLastGot) {
            mSynced.add(l.key());
        }
        mLastGot.clear();
    }

    synchronized int capacity() {
        return USER_CAPACITY - mUser.size();
    }

    synchronized String syncUserDict(String toMerge) {
        putLemmas(toMerge);
        flush();
        return lemmasText(mUser.values());
    }

    // ---------------------------------------------------------------- contacts

    synchronized boolean contactsBegin() {
        mContactsPending = new LinkedHashMap<String, Lemma>();
        return true;
    }

    /** The name's readings are those of its characters in the lexicon, the most frequent each. */
    synchronized boolean addContactName(String name, int len) {
        if (name == null || len <= 0 || len > name.length()) {
            return false;
        }
        name = name.substring(0, len);
        String[] spl = new String[len];
        for (int i = 0; i < len; i++) {
            int best = -1;
            for (Lemma l : mLexicon) {
                if (l.word.length() == 1 && l.word.charAt(0) == name.charAt(i) && l.freq > best) {
                    best = l.freq;
                    spl[i] = l.spl[0];
                }
            }
            if (spl[i] == null) {
                return false;
            }
        }
        Lemma lemma = new Lemma(name, spl, CONTACT_FREQ);
        (mContactsPending != null ? mContactsPending : mContacts).put(lemma.key(), lemma);
        return true;
    }

    synchronized boolean removeContactName(String name, int len) {
        String word = name.substring(0, Math.min(len, name.length()));
        boolean removed = mContacts.values().removeIf(l -> l.word.equals(word));
        if (mContactsPending != null) {
            removed |= mContactsPending.values().removeIf(l -> l.word.equals(word));
        }
        return removed;
    }

    synchronized void contactsEnd() {
        if (mContactsPending != null) {
            mContacts = mContactsPending;
            mContactsPending = null;
        }
    }

    synchronized void clearContacts() {
        mContacts.clear();
    }
}
