/*
 * Converts text between Simplified and Traditional Chinese using rule tables read from raw
 * resources when the single shared instance is built. At each position a two-character (bigram)
 * rule is tried first, and single-character (unigram) rules handle whatever no bigram covered.
 * Both tables are binary-searched directly by their Simplified side, so their data must be sorted
 * that way. The reverse direction goes through a separate index resource that lists rule numbers
 * in Traditional order. After construction only the in-memory arrays are used.
 */
package com.motorola.inputmethod.gpinyin;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

class ScTcConverter {
    static final boolean DEBUG = false;
    private static final String TAG = "ScTcConverter";
    private Context mContext;
    private UnigramRules mUnigramRules;
    private BigramRules mBigramRules;
    /**
     * Created by the first getInstance call with that call's context; later calls ignore the
     * context they pass.
     */
    private static ScTcConverter mInstance = null;
    
    public static ScTcConverter getInstance(Context context) {
        if ( mInstance == null ) {
            mInstance = new ScTcConverter(context);
        }
        return mInstance;
    }
    
    private ScTcConverter(Context context) {
        mContext = context;
        mUnigramRules = new UnigramRules();
        mBigramRules = new BigramRules();
        // The context is needed only while the two rule constructors above load their resources,
        // so loadRules and loadIndex cannot run after this point.
        mContext = null;
    }
    
    /**
     * Scans left to right, consuming a matched bigram as two output chars and otherwise one
     * unigram-converted char; the first fixedStrLength chars are copied as given.
     */
    public String convertScToTc(String sc, int fixedStrLength) {
        if ( sc.length() == fixedStrLength ) //Nothing to convert
            return sc;
        
        StringBuilder tc = new StringBuilder();
        char[] sc_chars = sc.toCharArray();
        int i = 0;
        //If fixedStrLength is not 0, keep the first fixedStrLength characters unchanged.
        //Conversion restarts at the last fixed character so that it can still take part in a bigram
        //with the following character.
        if (fixedStrLength > 0) {
            i = fixedStrLength-1;
            tc.append(sc.subSequence(0, fixedStrLength));
        }
        while (i < sc.length()-1) {
            // Returns the two Traditional chars for this Simplified pair, or null when no bigram
            // rule exists.
            char[] tc_chars = mBigramRules.convertSc(sc_chars[i], sc_chars[i+1]);
            if ( tc_chars != null ) {
                if(DEBUG) {
                    Log.d(TAG,   "Bigram rule: " + Character.toString(sc_chars[i]) + Character.toString(sc_chars[i+1]) +
                                 "->" + Character.toString(tc_chars[0]) + Character.toString(tc_chars[1]));
                }
                //In case the first char of the bigram is changed to another char and corresponding conversion rule is used,
                //we must check if the first char is the expected one.
                if(i < fixedStrLength) {                   
                    // Example: fixedStrLength 2 on a four-char string starts with i = 1. If chars
                    // 1 and 2 match a bigram whose first Traditional char equals the fixed char 1,
                    // only the second converted char is appended and i jumps to 3. Otherwise i
                    // moves to 2 and char 2 is retried as the first of a new pair.
                    if(tc_chars[0] == sc.charAt(i))
                        tc.append(tc_chars[1]);
                    else {
                        i++;
                        continue;
                    }
                } else
                    tc.append(tc_chars);
                i += 2;
            } else {
                // Chars before fixedStrLength are already in the output, so a missed bigram at the
                // last fixed position appends nothing.
                if(i >= fixedStrLength)
                    tc.append(mUnigramRules.convertSc(sc_chars[i]));
                i++;
            }
        }
        // The loop stops before the last char; if no bigram consumed it, it is converted alone.
        // When a bigram ends on it, i equals the length and nothing more is added.
        if(i == sc.length()-1)
            tc.append(mUnigramRules.convertSc(sc_chars[i]));
        return tc.toString();
    }
    
    public String convertTcToSc(String tc) {
        StringBuilder sc = new StringBuilder();
        char[] tc_chars = tc.toCharArray();
        int i = 0;
        // Same greedy bigram-then-unigram scan as convertScToTc but without fixed chars; strings
        // of length 0 or 1 skip the loop.
        while (i < tc.length()-1) {
            char[] sc_chars = mBigramRules.convertTc(tc_chars[i], tc_chars[i+1]);
            if ( sc_chars != null) {
                if(DEBUG) {
                    Log.d(TAG,   "Bigram rule: " + Character.toString(tc_chars[i]) + Character.toString(tc_chars[i+1]) +
                                 "->" + Character.toString(sc_chars[0]) + Character.toString(sc_chars[1]));
                }
                sc.append(sc_chars);
                i += 2;
            }else {
                sc.append(mUnigramRules.convertTc(tc_chars[i]));   
                i++;
            }                          
        }
        if(i == tc.length()-1)
            sc.append(mUnigramRules.convertTc(tc_chars[i])); 
        
        return sc.toString();
    }
    
    /**
     * Returns the resource as a char array, or null when it is empty or was not read in full.
     */
    private char[] loadRules(int ruleDataResId) {
        char result[] = null;
        AssetFileDescriptor afd = mContext.getResources().openRawResourceFd(ruleDataResId);
        // Each UTF-16 char takes 2 bytes, so a 400-byte file gives 200 chars, which is 50 bigram
        // rules or 100 unigram rules.
        int extSize = (int)afd.getLength()/2; //UTF-16 
        if(extSize != 0) {
            char[] rules = new char[extSize];
            try {
                InputStreamReader reader =  new InputStreamReader(afd.createInputStream(), "utf-16");
                try {
                    int readBytes = reader.read(rules,0,extSize);
                    // Only a read that fills the whole array is accepted. A null result makes
                    // getRuleCount report zero rules, so lookups find nothing and text passes
                    // through unconverted.
                    if(readBytes==extSize)
                        result = rules;
                } finally {
                    reader.close();
                }
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }catch(IOException e2) {
                e2.printStackTrace();
            }
            
            if(result == null) //Loading data file failed
                Log.e(TAG,"Error load rule data!");
        }
        return result;
    }
    
    /**
     * Reads the resource as little-endian 16-bit values, returning null on an empty file or a
     * short read.
     */
    private short[] loadIndex(int indexDataResId) {
        short[] idx = null;
        AssetFileDescriptor afd = mContext.getResources().openRawResourceFd(indexDataResId);
        byte buf[] = null;
        byte result[] = null;
        int readBytes = 0;
        int extSize = (int)afd.getLength();
        if(extSize != 0) {
            buf = new byte[extSize];
            idx = new short[extSize/2]; //2 bytes form a short integer
            try {             
                FileInputStream dictionaryStream = afd.createInputStream();
                try {
                    readBytes = dictionaryStream.read(buf);
                    if (readBytes == extSize)
                        result = buf;
                } finally {
                    dictionaryStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
                
            if(result == null) { //Loading data file failed
                Log.e(TAG,"Error load index data!");
                idx = null;
            } else {
                ByteBuffer tmpBuf = ByteBuffer.wrap(result);
                // For example, the bytes 0x05 0x00 become the short 5.
                tmpBuf.order(ByteOrder.LITTLE_ENDIAN);
                ShortBuffer shortbuf = tmpBuf.asShortBuffer();
                shortbuf.rewind();
                shortbuf.get(idx);
            }
        }
        return idx;
    }
    
    /**
     * Each rule takes four chars: the Simplified pair followed by its Traditional pair.
     */
    class BigramRules {
        private static final int mCharsPerRule = 4; //Two chars in Simplified Chinese and two chars in Traditional Chinese
        private char[] mScTcBigram;
        /**
         * Rule numbers ordered by Traditional pair, so the Traditional-to-Simplified search can
         * binary-search without reordering the rule array.
         */
        private short[] mTcScBigramIndex;
        
        public BigramRules() {
            mScTcBigram = loadRules(R.raw.sc2tc_bigram);
            mTcScBigramIndex = loadIndex(R.raw.tc2sc_bigram_index);
        }
                
        public char[] convertTc(char first_tc_char, char second_tc_char) {
            char result[] = null;
            int l = 0;
            int h = getRuleCount() - 1;
            int m;
            char tc[] = new char[2];
            int ruleId;
            while ( l <= h ) {
                m = (l + h) / 2;
                // Searches over index positions, but reads the rule at the number stored there.
                ruleId = mTcScBigramIndex[m];
                getTcOfRuleAt( ruleId, tc);
                // Pairs are compared first by first char and then by second char, matching the
                // order the index must follow.
                if(first_tc_char > tc[0] || ((first_tc_char == tc[0]) && (second_tc_char > tc[1]))) {
                    l = m + 1;
                }else if(first_tc_char < tc[0] || ((first_tc_char == tc[0]) && (second_tc_char < tc[1]))) {
                    h = m - 1;
                }else {
                    result = new char[2];
                    getScOfRuleAt( ruleId, result);
                    break;
                }
            }
            
            return result;
        }
        
        public char[] convertSc(char first_sc_char, char second_sc_char) {
            char result[] = null;
            int l = 0;
            int h = getRuleCount() - 1;
            int m;
            char sc[] = new char[2];
            while ( l <= h ) {
                m = (l + h) / 2;
                // The rule array itself is searched here, so it must be ordered by Simplified
                // pair.
                getScOfRuleAt( m, sc);
                if(first_sc_char > sc[0] || ((first_sc_char == sc[0]) && (second_sc_char > sc[1]))) {
                    l = m + 1;
                }else if(first_sc_char < sc[0] || ((first_sc_char == sc[0]) && (second_sc_char < sc[1]))) {
                    h = m - 1;
                }else {
                    result = new char[2];
                    getTcOfRuleAt( m, result);
                    break;
                }
            }
            
            return result;
        }
        
        private void getScOfRuleAt(int index, char[] buffer) {
            buffer[0] = mScTcBigram[index*mCharsPerRule];
            buffer[1] = mScTcBigram[index*mCharsPerRule+1];
        }
        
        private void getTcOfRuleAt(int index, char[] buffer) {
            buffer[0] = mScTcBigram[index*mCharsPerRule+2];
            buffer[1] = mScTcBigram[index*mCharsPerRule+3];
        }
        
        private int getRuleCount() {
            // Trailing chars that do not fill a whole rule are ignored.
            return mScTcBigram == null ? 0 : mScTcBigram.length/mCharsPerRule;
        }
    };

    /**
     * Each rule is a Simplified char followed by its Traditional char, laid out and searched like
     * the bigram table.
     */
    class UnigramRules {
        private static final int mCharsPerRule = 2; //One char in Simplified Chinese and one char in Traditional Chinese
        private char[] mScTcUnigram;
        private short[] mTcScUnigramIndex;
        
        public UnigramRules() {
            mScTcUnigram = loadRules(R.raw.sc2tc_unigram);
            mTcScUnigramIndex = loadIndex(R.raw.tc2sc_unigram_index);
        }
                
        public char convertTc(char tc_char) {
            // A char with no rule is returned unchanged.
            char result = tc_char;
            int l = 0;
            int h = getRuleCount() - 1;
            int m;
            char temp;
            int ruleId;
            while ( l <= h ) {
                m = (l + h) / 2;
                ruleId = mTcScUnigramIndex[m];
                temp = getTcOfRuleAt(ruleId);
                if(tc_char > temp)
                    l = m + 1;
                else if(tc_char < temp)
                    h = m - 1;
                else {
                    result = getScOfRuleAt(ruleId);
                    break;
                }
            }
            
            return result;
        }
        
        public char convertSc(char sc_char) {
            // A char with no rule is returned unchanged.
            char result = sc_char;
            int l = 0;
            int h = getRuleCount() - 1;
            int m;
            char temp;
            while ( l <= h ) {
                m = (l + h) / 2;
                temp = getScOfRuleAt(m);
                if(temp < sc_char)
                    l = m + 1;
                else if(temp > sc_char)
                    h = m - 1;
                else {
                    result = getTcOfRuleAt(m);
                    break;
                }
            }
            
            return result;
        }
        
        private char getScOfRuleAt(int index) {
            return mScTcUnigram[index*mCharsPerRule];
        }
        
        private char getTcOfRuleAt(int index) {
            return mScTcUnigram[index*mCharsPerRule+1];
        }
        
        private int getRuleCount() {
            return mScTcUnigram == null ? 0 : mScTcUnigram.length/mCharsPerRule;
        }
    };
};
