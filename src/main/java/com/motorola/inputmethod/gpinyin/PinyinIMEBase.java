/*
 * Runs a pinyin input method: key events become a spelling string that is sent to a remote decoder
 * service, and the service's Chinese candidates are paged into a candidate view and committed to
 * the editor. onKeyDown and onKeyUp pass each event to processKey, which tries function keys and
 * then dispatches on mImeState to one handler per state. Those handlers edit the spelling through
 * DecodingInfo and call chooseAndUpdate, which runs the search, refreshes DecodingInfo from the
 * service and moves the state machine between idle, input, composing, prediction and application
 * completion. DecodingInfo is the shared record of the spelling, cursor, fixed Chinese prefix and
 * cached candidate pages, and it calls back into the service to commit text and replay keys. The
 * decoder binder arrives through PinyinDecoderServiceConnection, and until it does, key events are
 * not handled; two Handler-based helpers place a floating window over the candidates and time the
 * comma/period toggle key.
 */
package com.motorola.inputmethod.gpinyin;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.inputmethodservice.InputMethodService;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.motorola.inputmethod.base.IPinyinDecoderService;
import com.motorola.inputmethod.base.MIMSBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class PinyinIMEBase extends MIMSBase {
  static final String TAG = "PinyinIMEBase";
  
  /**
   * Overwrites surface in place with the characters of text, starting at the index getFirstDigit
   * returns and stopping at the end of the array, then returns the same array. Nothing changes
   * when either argument is null, when text is longer than surface, or when the start index is
   * negative. Example: with the start at 0, surface "ab12" and text "xy" become "xy12".
   */
  protected char[] changeSurface(char[] surface, String  text) throws RemoteException{
    if(null != surface && null != text && surface.length >= text.length()){
      int posStart = getFirstDigit(surface);
      if(posStart >= 0){
        char[] inputChars = text.toCharArray();
        for(int i = 0; i < inputChars.length; i++){
          if(i + posStart >= surface.length){
            break;
          }
          surface[i + posStart] = inputChars[i];
        }
      } 
    }
    return surface;
  }
  
  /**
   * Gives the index where changeSurface starts writing; here it is 0, so the overwrite begins at
   * the first character, and a negative result would make changeSurface leave the surface
   * unchanged.
   */
  protected int getFirstDigit(char[] surface) throws RemoteException{
    return 0;
  }
  
  protected static final boolean SIMULATE_KEY_DELETE = true;

  /**
   * Negative codes name soft-keyboard function keys; processLockKey, processSwitchKey and
   * processCommaKey each compare the incoming key code against them.
   */
  public static final int KEYCODE_LOCK = -2001;
  public static final int KEYCODE_SHIFT = -1;
  public static final int KEYCODE_SYMBOL = -3;
  static final int SWITCHLANG_KEY = -2000;
  static final int SWITCH_ITAP = -22;
  static final int SWITCH_TAP = -23;
  static final int SWITCH_NUM = -24;

  
  public static final int KEYCODE_RETURN = -7;
    public static final int KEYCODE_SWITCH = -25;
    public static final int KEYCODE_COMMA = -250;
    /**
     * When this code arrives on key-down, processKey appends CHAR_SEPERATOR to the spelling and
     * searches again; the apostrophe is also the separator that char_to_key leaves unchanged and
     * that the cursor checks treat as a spelling boundary.
     */
    public static final int KEYCODE_SEPERATOR = 204;
    public static final char CHAR_SEPERATOR = '\'';
  protected SkbContainer mSkbContainer;
  protected CandidatesContainer mCandidatesContainer;
  protected BalloonHint mCandidatesBalloon;

  /**
   * Popup shown above the candidates container; PopupTimer sizes it from mFloatingContainer and
   * places or moves it, and the candidate-window dismiss paths close it.
   */
  protected PopupWindow mFloatingWindow;
  protected LinearLayout mFloatingContainer;
  protected PopupTimer mFloatingWindowTimer = new PopupTimer();
  /**
   * Together with mCurrentKeyChar, lets repeated presses of KEYCODE_COMMA within the timer window
   * switch between a comma and a period; see processCommaKey.
   */
  protected commaChangeTimer mCommaChangeTimer = new commaChangeTimer();
  /**
   * Character the next KEYCODE_COMMA press inserts, either ',' or '.'; any other key sets it back
   * to ','.
   */
  protected int mCurrentKeyChar = ',';
  
  protected ComposingView mComposingView;
  protected EnglishInputProcessor mImEn;
  protected InputModeSwitcher mInputModeSwitcher;

  protected Environment mEnvironment;

  protected GestureDetector mGestureDetectorSkb;
  protected AlertDialog mOptionsDialog;
  /**
   * Set true whenever an input view starts.
   */
  protected boolean mIsLeftQuote;

  /**
   * States of the key state machine: BYPASS makes processKey leave every key to the application,
   * IDLE has nothing being composed, INPUT shows a spelling with decoder candidates, COMPOSING
   * edits the spelling in the composing view, PREDICT shows predictions after a commit, and
   * APP_COMPLETION shows completions supplied by the editor.
   */
  public enum ImeState { STATE_BYPASS, STATE_IDLE, STATE_INPUT, STATE_COMPOSING, STATE_PREDICT, STATE_APP_COMPLETION, };
  protected ImeState mImeState = ImeState.STATE_IDLE;

  /**
   * True while a symbol list is shown in the candidate view. processKey clears it and returns to
   * idle for any key other than the arrows, Del, Enter, Space or the center key; Space (in
   * processKey) and Enter or center (in processStateIdle) commit the activated symbol, while Del
   * just closes the list.
   */
  protected boolean mSymbolState = false;
  public boolean getSymbolState() {
    return mSymbolState;
  }
  
  public void setSymbolState(boolean state) {
    mSymbolState = state;
  }
  
  public SkbContainer getSkbContainer() {
    return mSkbContainer;
  }
  
  /**
   * Requires mComposingView to have been created, since it is read directly.
   */
  public boolean isComposingViewShown() {
    return mComposingView.isShown();
  }

  public DecodingInfo getDecodingInfo() {
    return mDecInfo;
  }
  protected boolean mSavePartialSelToUAD = true;
  /**
   * Holds the decoding state shared between key handling and the views: the typed spelling and
   * cursor, the Chinese characters already fixed, and a cache of candidates fetched from the
   * decoder service a batch at a time. Most methods call the remote service and, on
   * RemoteException, log or ignore it and keep the earlier values.
   */
  public class DecodingInfo {
    /**
     * Limits checked by isSplStrFull: PY_STRING_MAX_NORMAL counts spelling characters other than
     * apostrophes, while PY_WITH_SPLIT_STRING_MAX counts every character including separators and
     * also sizes the byte buffer sent to the decoder.
     */
    private static final int PY_STRING_MAX_NORMAL = 28;
    private static final int PY_WITH_SPLIT_STRING_MAX = 37;
    /**
     * Largest batch fetched from the decoder in one getCandiagtesForCache call, and the cached
     * count at which preparePage stops fetching for a page.
     */
    private static final int MAX_PAGE_SIZE_DISPLAY = 40;
	private static final int MAX_SPLIT_COUNT_FROM_SLID_BAR=9;    
	/**
	 * Separator between the pinyin alternatives in the single string imGetPinyin returns.
	 */
	private static final String PINYIN_SEPERATOR=";";    
	protected boolean SELECT_PY_FROM_SILDER_BAR=false;

    
    public IPinyinDecoderService getDecoderService(){
            return mIPinyinDecoderService;
    }
    /**
     * Reports each change of mFixedLen once: the first call after a change records the new length
     * and returns true, and later calls return false until mFixedLen changes again. Example: after
     * mFixedLen goes from 0 to 2, the first call returns true and the second false.
     */
    public boolean isOnSelection(){
      if(mFixedLen != mOldFixedLen){
        mOldFixedLen = mFixedLen;
        return true;
       }else {
         return false;
       }        
    }

    /**
     * Set by prepareDeleteBeforeCursor: true when the pending delete removes a whole fixed
     * spelling rather than one character; chooseDecodingCandidate passes it to imDelSearch.
     */
    public boolean mIsPosInSpl;
    // The first element is the spelling count, followed by the spelling start positions.
    protected int[] mSplStart;

    // For user input Surface string
    protected StringBuffer mSurface = new StringBuffer();
    /**
     * Prefix of the spelling covered by the fixed Chinese characters; its length is passed to
     * imSearchLockFixed so a new search keeps those characters fixed, and addSplChar cuts it back
     * whenever text is inserted inside it.
     */
    private StringBuffer mPinyinFixedStr = new StringBuffer();    
    /**
     * Number of leading spelling characters the decoder could parse, from imGetPyStrLen(true);
     * characters after it are shown raw and left out of the active composing length.
     */
    private int mSurfaceDecodedLen = 0;
    /**
     * Index in mSurface set by resetPinyinFixedFromSilderbar: the first digit at or after the
     * start of the unfixed spelling, a fallback spelling start, or 0.
     */
    protected int pinyin_fixed_from_silderbar=0;
    /**
     * Zero-terminated byte copy of mSurface built by chooseDecodingCandidate;
     * updateDecInfoForSearch reuses it when it repeats a search from scratch.
     */
    private byte[] mPyBuf;

    /**
     * Total candidate count reported by the decoder, clamped to 0 when negative; mCandidatesList
     * holds only the part fetched so far, so this can be larger than its size.
     */
    public int mTotalChoicesNum;

    // For saving all candidates
    public List<String> mCandidatesList = new Vector<String>();

    // Start positions of the candidate pages
    public Vector<Integer> mPageStart = new Vector<Integer>();
    /**
     * Reset to a single 0 alongside mPageStart whenever the candidates are cleared.
     */
    public Vector<Integer> mCnToPage = new Vector<Integer>();

    // For saving candidates from application
    protected CompletionInfo[] mAppCompletions;

    /**
     * Last mFixedLen seen by isOnSelection.
     */
    private int mOldFixedLen;
    /**
     * True when no unfixed spelling remains after a search, or after a prediction has been chosen;
     * chooseAndUpdate uses it to commit or switch to composing, and updateDecInfoForSearch skips
     * loading candidates while it is set.
     */
    private boolean mFinishSelection;

    // For spelling string
    private String mComposingStrDisplay;
    /**
     * Copy of mComposingStr taken by the highlight accessors; updateComposingText hands it to the
     * composing view for key highlighting on the QWERTY layout.
     */
    private String mHighlightKeyComposingStr = "";

    /**
     * Fixed Chinese characters followed by the spelling not yet converted, built in
     * updateDecInfoForSearch, or the whole chosen prediction.
     */
    private String mComposingStr;
    /**
     * Length of the part of mComposingStr the decoder handled, that is its full length minus the
     * undecoded spelling tail; getComposingStrActivePart cuts at this length.
     */
    private int mActiveCmpsLen;
    /**
     * Length of the decoded part of mComposingStrDisplay, measured before the raw undecoded tail
     * is appended.
     */
    private int mActiveCmpsDisplayLen;
    /**
     * Decoder's top-ranked sentence, choice 0; its first mFixedLen characters are the ones already
     * fixed.
     */
    private String mFullSent;
    protected int mFixedLen;
    /**
     * Insertion point as an index into mSurface, kept between 0 and its length.
     */
    private int mCursorPos;
    protected IPinyinDecoderService mIPinyinDecoderService;
    /**
     * Fetched from SoundManager the first time a warning has to play.
     */
    private SoundManager mSoundManagerWarning;
    /**
     * Position chosen for the next deletion by prepareDeleteBeforeCursor; -1 means none is
     * pending, and chooseDecodingCandidate sets it back to -1 after using it.
     */
    public int mPosDelSpl = -1;
    /**
     * Set true by processSurfaceChange for each Del that edits the spelling.
     */
    protected boolean mDelFlag = false;
    protected boolean mChooseFlag = false;    
    /**
     * Start index in mSurface of the first unfixed spelling, updated after each search.
     */
    public int mCurrentPos=-1;
    /**
     * Owning input method, cast to PinyinIMEBase to commit text and replay keys; set in onCreate
     * and cleared in resetOnDestroyForGC.
     */
    private InputMethodService mService;

	/**
	 * Set when a search follows a delete so the next updateDecInfoForSearch does not play the
	 * undecodable-input warning; that method clears it again.
	 */
	private boolean delete_key_press = false;

    /**
     * Returns the decoding state to empty for the idle state, including the candidate cache;
     * mSplStart and mPosDelSpl are not touched.
     */
    public void reset() {
      mSurface.delete(0, mSurface.length());
      mPinyinFixedStr.delete(0, mPinyinFixedStr.length());
      mSurfaceDecodedLen = 0;
      mCursorPos = 0; 
      mFullSent = "";
      mFixedLen = 0;
      mOldFixedLen = 0;
      mFinishSelection = false;
      mComposingStr = "";
      mComposingStrDisplay = "";
      mHighlightKeyComposingStr = "";

      mActiveCmpsLen = 0;
      mActiveCmpsDisplayLen = 0;
      resetCandidates();
    }
    /**
     * Sets pinyin_fixed_from_silderbar to the index of the first digit at or after the start of
     * the first unfixed spelling. When delChar is true the start of the last spelling is stored
     * first as the fallback for when no digit is found; otherwise the fallback is 0. Example: with
     * mFixedLen 0, mSplStart[1] 0 and surface "ni43", the scan stops at index 2. mSplStart must be
     * set whenever the surface is not empty.
     */
    public void resetPinyinFixedFromSilderbar(boolean delChar){
	 pinyin_fixed_from_silderbar=0;
	 if (mSurface==null||mSurface.length()==0)return;
	
	if (delChar)pinyin_fixed_from_silderbar = mSplStart[mSplStart.length-2];
	for (int i = mSplStart[mFixedLen+1]; i < mSurface.length(); i++) {
			if (mSurface.charAt(i) >= '0' && mSurface.charAt(i) <= '9') {
				pinyin_fixed_from_silderbar=i;
				return;
				}
		}	
    }
    public boolean isCandidatesListEmpty() {
      return mCandidatesList.size() == 0;
    }

    /**
     * Plays the warning sound and returns true when the spelling cannot take another character: it
     * already has PY_WITH_SPLIT_STRING_MAX characters in total, or PY_STRING_MAX_NORMAL of them
     * are not apostrophes. Example: 28 letters with 3 separators is 31 characters, under the total
     * limit, but full because of the letter count.
     */
    public boolean isSplStrFull(){
       boolean handled = false;
       if (null == mSoundManagerWarning) {
           mSoundManagerWarning = SoundManager.getInstance(null);
       }

       if (mSurface.length() >= PY_WITH_SPLIT_STRING_MAX) {
        mSoundManagerWarning.playWarning();
        handled = true;
       } else {
        //  count actual pinyin count
        int length = mSurface.length();
        int pinyin_count_in_mSurface = 0;
        for (int i=0; i < length; i++) {
          if (mSurface.charAt(i) != '\'') {
            pinyin_count_in_mSurface++;
          }
        }
        if (pinyin_count_in_mSurface >= PY_STRING_MAX_NORMAL) {
              mSoundManagerWarning.playWarning();
              handled = true;
        }
       }       
       return  handled;
    }

    /**
     * Inserts one typed character at the cursor and advances it. If the decoder is not in
     * key-mapping mode the raw character goes through addSplCharAfterGesture; if the mode query
     * fails, the key-mapping path runs. In key-mapping mode char_to_key first turns the character
     * into its keypad digit, so 'h' is stored as '4', and a character it does not map is stored as
     * char 0. With reset true the spelling and the decoder's search are cleared first.
     */
    public void addSplChar(char ch, boolean reset){
      // Get key mapping mode
      try {
        if (!mIPinyinDecoderService.imGetKeymappingMode()) {
          addSplCharAfterGesture(ch,reset);
          return;
        }
      } catch (RemoteException ex) {
      }      
      if (reset) {
        mSurface.delete(0, mSurface.length());
        mPinyinFixedStr.delete(0, mPinyinFixedStr.length());                
        mSurfaceDecodedLen = 0;
        mCursorPos = 0;
        try {
          mIPinyinDecoderService.imResetSearch();
        } catch (RemoteException ex) {
        }
      }
	 	char char_to_key = char_to_key(ch);
      mSurface.insert(mCursorPos, char_to_key);
      // The fixed spelling prefix may not reach past an edit point, so inserting inside it drops
      // its part from the cursor onward.
      if (mCursorPos < mPinyinFixedStr.length()) {
        mPinyinFixedStr.delete(mCursorPos, mPinyinFixedStr.length()); 
      }
      mCursorPos++; 
    }
    /**
     * Inserts ch at the cursor exactly as given, with no keypad mapping and without trimming
     * mPinyinFixedStr; reset clears the spelling and the decoder's search first.
     */
    public void addSplCharAfterGesture(char ch, boolean reset){
      if (reset) {
        mSurface.delete(0, mSurface.length());
        mSurfaceDecodedLen = 0;
        mCursorPos = 0;
        try {
          mIPinyinDecoderService.imResetSearch();
        } catch (RemoteException ex) {
        }
      }

      mSurface.insert(mCursorPos, ch);
      mCursorPos++;
    }
    
	

    /**
     * Chooses what the next search deletes and moves the cursor there; nothing happens at cursor
     * 0. If the cursor lies inside or at the end of fixed spelling i, with mSplStart[i+1] < cursor
     * <= mSplStart[i+2], that whole spelling is marked and mIsPosInSpl set; otherwise the
     * character before the cursor is marked. Example: with mFixedLen 1 and mSplStart {2,0,2,4},
     * cursor 2 marks spelling 0 and moves to 0, while cursor 3 marks character 2. The character
     * fallback runs only while mPosDelSpl is still negative.
     */
    public void prepareDeleteBeforeCursor() {
      if (0 == mCursorPos) {
        return;
      }
      int i = 0;
      for (i = 0; i < mFixedLen; i++) {
        if (mSplStart[i + 2] >= mCursorPos && mSplStart[i + 1] < mCursorPos) {
          mPosDelSpl = i;
          mCursorPos = mSplStart[i + 1];
          mIsPosInSpl = true;
          break;
        }
      }

      if (mPosDelSpl < 0) {
        mPosDelSpl = mCursorPos - 1;
        mCursorPos--;
        mIsPosInSpl = false;
      }
    }

    // Functions below for user input spelling string.
    public int length() {
      return mSurface.length();
    }

    public char charAt(int index) {
      return mSurface.charAt(index);
    }

    /**
     * Returns the live buffer, not a copy; processKey appends to it directly, so writes through it
     * change the decoding state.
     */
    public StringBuffer getOrigianlSplStr() {
      return mSurface;
    }

    public int getSplStrDecodedLen() {
      return mSurfaceDecodedLen;
    }

    // Functions below for spelling(Pinyin) string
    public String getComposingStr() {
      return mComposingStr;      
    }

    /**
     * Composing string up to the end of what the decoder handled; the assert states that
     * mActiveCmpsLen stays within its length.
     */
    public String getComposingStrActivePart() {
      assert(mActiveCmpsLen <= mComposingStr.length());
      return mComposingStr.substring(0, mActiveCmpsLen);
    }

    public int getActiveCmpsLen() {
      return mActiveCmpsLen;
    }

    public String getComposingStrForDisplay() {
      return mComposingStrDisplay;
    }

    // For display
    public int getActiveCmpsDisplayLen() {
      return mActiveCmpsDisplayLen;
    }

    // Functions below for Chinese string.
    public String getFullSent() {
      return mFullSent;
    }

    /**
     * Builds the text to commit for a candidate: the first mFixedLen characters of mFullSent
     * followed by that candidate, or only the fixed prefix when the position is outside the cached
     * list. Example: with 1 fixed character and a two-character candidate at position 0, the
     * result has three characters.
     */
    public String getCurrentFullSent(int activeCandPos) {
      String retStr;
      retStr = mFullSent.substring(0, mFixedLen);

      if (activeCandPos >= 0 && activeCandPos < mCandidatesList.size()) {
        retStr += mCandidatesList.get(activeCandPos);
      }

      return retStr;
    }

    /**
     * Empties the candidate cache and leaves page 0 starting at index 0, so preparePage(0) always
     * finds a start for the first page.
     */
    public void resetCandidates() {
      mCandidatesList.clear();
      mTotalChoicesNum = 0;

      mPageStart.clear();
      mPageStart.add(0);

      mCnToPage.clear();
      mCnToPage.add(0);
    }

    public boolean candidatesFromApp() {
      return ImeState.STATE_APP_COMPLETION == mImeState;
    }

    /**
     * True when every character of the composing string is fixed Chinese, so no spelling is left
     * and a prediction can follow.
     */
    public boolean canDoPrediction() {
      return mComposingStr.length() == mFixedLen;
    }

    // If it is true, means user has finished a word selection
    public boolean selectionFinished() {
      return mFinishSelection;
    }

    public void setImeService(InputMethodService service) {
      mService = service;
    }

    /**
     * Handles Enter when some characters are fixed: commits the fixed part of the display string,
     * then replays the not-yet-selected spelling so it is decoded again on its own. Spaces are
     * removed first, since the display puts them between spellings. Each unselected position i
     * reads the surface character the same distance from the end; for a 10-character surface and 4
     * unselected characters, i=0 reads index 6.
     */
    protected void resetDecodingCandidateAfterEnterKey() {
      String cmpsStrDis = getComposingStrForDisplay();
      String commitText = cmpsStrDis.substring(0, mFixedLen);
      String tmpStr = cmpsStrDis.replaceAll(" ", "");
      String NotSelectedStr = tmpStr.substring(mFixedLen, tmpStr.length());

      int[] keyChars = new int[NotSelectedStr.length()];
      // Characters up to and including the last separator are replayed as stored; those after it
      // are turned into keypad digits with char_to_key.
      if (NotSelectedStr.contains("\'")) {
          for (int i=0; i <= NotSelectedStr.lastIndexOf("\'"); i++) {
            int indexTmp = mSurface.length() - (NotSelectedStr.length() - i);
            keyChars[i] = mSurface.charAt(indexTmp);
            
          }
          for (int i=NotSelectedStr.lastIndexOf("\'")+1; i<NotSelectedStr.length(); i++) {
            int indexTmp = mSurface.length() - (NotSelectedStr.length() - i);
            char char_to_key = char_to_key(mSurface.charAt(indexTmp));
            keyChars[i] = char_to_key;
          }

      } else {
          for (int i = 0; i< NotSelectedStr.length(); i++) {
            int indexTmp = mSurface.length() - (NotSelectedStr.length() - i);
            keyChars[i] = mSurface.charAt(indexTmp);
          }
      }

      ((PinyinIMEBase)mService).commitResultText(commitText);
      ((PinyinIMEBase)mService).resetToIdleState(false);

      // The key codes were copied into keyChars before the commit and the reset to idle, which
      // empty mSurface; each is now fed back through the normal spelling path.
      int i = 0;
      while (i < NotSelectedStr.length()) {
          ((PinyinIMEBase)mService).processSurfaceChangeAfterGesture(
                                                                keyChars[i] );
          i++;
      }
      /* reset pinyin_from_silder_bar feature after commit some text*/
      resetPinyinFixedFromSilderbar(false);
    }

    /**
     * Commits the fixed characters plus a partly selected candidate, then replays the spelling the
     * selection did not cover. The decoder's spelling starts for the candidate give how much
     * unselected spelling SelectedStr uses: with mFixedLen 0, a two-character selection and
     * splstart {3,0,2,5,7}, the cut is splstart[3] - splstart[1] = 5 characters. With no
     * unselected spelling the partial-selection handler takes over; when the selection uses all of
     * it, the candidate is chosen the usual way.
     */
    protected void resetDecodingCandidate(int candId, String SelectedStr) {
      String cmpsStrDis = mComposingStr;
      String fullSelectedHanzi = cmpsStrDis.substring(0, mFixedLen) + SelectedStr;

      int[] splstart = null;
      try {
          splstart = mIPinyinDecoderService.imGetChoiceSplStart(candId);
      } catch (RemoteException ex) {
          Log.e(TAG, "PinyinDecoderService died", ex);
          return;
      }
      String notSelectedPinyin = cmpsStrDis.substring(mFixedLen, cmpsStrDis.length()).replaceAll(" ", "");
      

      if (notSelectedPinyin == null || notSelectedPinyin.length() <= 0)
      {
        onChoiceTouchedPartialSelected(candId, SelectedStr);
        resetPinyinFixedFromSilderbar(false);
        return;
      }
      String remainNotSelectedPinyin = notSelectedPinyin.substring(
                        splstart[mFixedLen + SelectedStr.length()+1] - splstart[mFixedLen+1], notSelectedPinyin.length());
      
      if (remainNotSelectedPinyin == null || remainNotSelectedPinyin.length() <= 0) {
          onChoiceTouched(candId);
          /* reset pinyin_from_silder_bar feature after commit some text*/
          resetPinyinFixedFromSilderbar(false);
          return;
      }
      
      // Copies the remaining spelling from the end of mSurface before the commit and reset clear
      // it.
      int[] keyChars = new int[remainNotSelectedPinyin.length()];
      for (int i=0; i< remainNotSelectedPinyin.length(); i++) {
          int indexTmp = mSurface.length() - (remainNotSelectedPinyin.length() - i);
          keyChars[i] = mSurface.charAt(indexTmp);
      }

      ((PinyinIMEBase)mService).commitResultText(fullSelectedHanzi);
      ((PinyinIMEBase)mService).resetToIdleState(false);

      for (int i=0; i< remainNotSelectedPinyin.length(); i++) {
          ((PinyinIMEBase)mService).processSurfaceChangeAfterGesture(
                                                                   keyChars[i] );
      }
      /* reset pinyin_from_silder_bar feature after commit some text*/
	resetPinyinFixedFromSilderbar(false);      
    }

        /**
         * Runs one decoder step and refreshes the state from it; prediction state is left
         * untouched. A negative candId means search again from the spelling, or run a delete
         * search when prepareDeleteBeforeCursor marked a position; a candId of 0 or more fixes
         * that candidate with imChoose. On RemoteException the count stays 0 and any pending
         * delete is dropped.
         */
        protected void chooseDecodingCandidate(int candId) {
            if (ImeState.STATE_PREDICT == mImeState) return;
            resetCandidates();
            
            int totalChoicesNum = 0;
            try {
              if(candId < 0){        
                if (length() == 0) {
                  totalChoicesNum = 0;
                } else {
                // One extra byte so the terminating zero fits after at most
                // PY_WITH_SPLIT_STRING_MAX copied characters; j ends at the terminator's index.
                mPyBuf = new byte[PY_WITH_SPLIT_STRING_MAX + 1];
                int j = 0;
                for (j=0; j<length() && j<PY_WITH_SPLIT_STRING_MAX; j++) {
                  mPyBuf[j] = (byte) charAt(j);
                }
                
                mPyBuf[j] = 0;
                Log.v(TAG, "the str input to engine:" + mSurface.toString());
                Log.v(TAG, "the str of fixed pinyin:" + mPinyinFixedStr.toString());
                
               
                // Passing the fixed spelling length keeps the already chosen characters fixed in
                // the new search.
                if (mPosDelSpl < 0) {
                	totalChoicesNum = mIPinyinDecoderService.imSearchLockFixed(
                          mPyBuf, length(), mPinyinFixedStr.length());
                } else {
                    // Shifts the buffer left over the deleted position, terminator included, to
                    // match the deleteCharAt on mSurface below.
                    for(int k = mPosDelSpl + 1; k <= j; k++){
                      mPyBuf[k-1] = mPyBuf[k];
                    }
                    mSurface.deleteCharAt(mPosDelSpl);
                   boolean clear_fixed_this_step = true;
                   delete_key_press = true;
                   // In composing state the fixed characters survive the delete; in other states
                   // imDelSearch is told to clear them.
                   if (ImeState.STATE_COMPOSING == mImeState) {
                          clear_fixed_this_step = false;
                   }

                    String pyStr = mIPinyinDecoderService.imGetPyStr(false);
                    // On the bell pad, deleting a separator searches again with the
                    // last spelling converted back to key digits
                    if (pyStr.charAt(mPosDelSpl) == '\'' &&
                        Environment.getInstance().getPinyinImeSkbState() ==
                        Environment.PinyinImeSkbState.Pinyin_IME_BELL) {
                      // Drops the separator and everything after it, then turns the last remaining
                      // spelling back into key digits. Example: pyStr "ni'hao'" with the separator
                      // at 6 becomes "ni'hao" and is searched as "ni'426".
                      pyStr = pyStr.substring(0, mPosDelSpl);
                      String strNeedtoSearch = pyStr.substring(pyStr.lastIndexOf("\'") + 1, pyStr.length());
                      byte[] newArray = new byte[pyStr.length()];
                      for (int i = 0; i < pyStr.length() - strNeedtoSearch.length(); i++) {
                        newArray[i] = (byte) pyStr.charAt(i);
                      }
                      for (int i = 0; i < strNeedtoSearch.length(); i++) {
                        newArray[pyStr.length() + i - strNeedtoSearch.length()] =
                            (byte) char_to_key(strNeedtoSearch.charAt(i));
                      }
                      totalChoicesNum = mIPinyinDecoderService.imSearchLockFixed(
                          newArray, newArray.length, mPinyinFixedStr.length());
                    } else {
                      // Lets the decoder delete the marked spelling or character and search again.
                      totalChoicesNum = mIPinyinDecoderService.imDelSearch(mPosDelSpl, mIsPosInSpl, clear_fixed_this_step);
                    }
                    // Clears the marker so the next call searches normally.
                    mPosDelSpl = -1;
                }
                }
              } else {
                  totalChoicesNum = mIPinyinDecoderService.imChoose(candId);
              }
            } catch (RemoteException ex) {
              Log.w(TAG, "PinyinDecoderService died", ex);
              mPosDelSpl = -1;
            }
            // Also runs after a failure, with a count of 0.
            updateDecInfoForSearch(totalChoicesNum);
            Log.v(TAG, "fixed pinyin string aft updateDecInfoForSearch:" + mPinyinFixedStr.toString());
        }

        /**
         * Both highlight accessors copy mComposingStr; the getter refreshes the copy before
         * returning it.
         */
        public void setHighlightKeyComposingStr(){
          mHighlightKeyComposingStr = mComposingStr;
        }
        public String getHighlightKeyComposingStr(){
          mHighlightKeyComposingStr = mComposingStr;
          return mHighlightKeyComposingStr;
        }
        /**
         * Finds the longest prefix of CandidateSpl whose decoder search lists Candidate, trying
         * lengths from the whole string down to 1, and returns that prefix, or an empty string
         * when no length lists it. Each try replaces the decoder's current search, and the first
         * entry of each fetched list is swapped for imGetChoice(0). Setting i to 0 ends the outer
         * loop after a match.
         */
        private String getPinyinFormCandidate(String Candidate, String CandidateSpl){
            String retCandidateSpl;
            byte[] newArray = new byte[CandidateSpl.length()];
            int pos=0;
            for (int i=0; i < CandidateSpl.length(); i++) {
                newArray[i] = (byte)CandidateSpl.charAt(i);
            }
            int i=0;

            for (i = newArray.length; i > 0; i--)
            {
                int totalNumber =0;
                List<String> newList = null;
                byte[] inputArray= new byte[i];
                for (int k=0; k<i; k++)
                {
                    inputArray[k] = newArray[k];
                }
              try {
                    totalNumber = mIPinyinDecoderService.imSearch(inputArray, i);
                   newList = mIPinyinDecoderService.imGetChoiceList(0, totalNumber, mFixedLen);
        	    newList.remove(0);
        	    newList.add(0, mIPinyinDecoderService.imGetChoice(0));
              } catch (RemoteException ex) {
              }
                for (int j=0; j<totalNumber; j++)
                {
                    String tmp = newList.get(j);
                    if (tmp!=null && tmp.compareTo(Candidate) == 0)
                    {
                        pos = i;
                        i=0;
                        break;
                    }
                }
            }
            retCandidateSpl = CandidateSpl.substring(0, pos);
            return retCandidateSpl;
        }

        /**
         * Runs a search for the given spelling and fetches its choice list without keeping it, so
         * its only effect is the decoder's new search state.
         */
        private void getCandidateFromPinyin(String Piyin)
        {
           byte[] newArray = new byte[Piyin.length()];
            for (int i=0; i < Piyin.length(); i++) {
                newArray[i] = (byte)Piyin.charAt(i);
            }
            try {
                int totalNumber = mIPinyinDecoderService.imSearch(newArray, newArray.length);
               mIPinyinDecoderService.imGetChoiceList(0, totalNumber, mFixedLen);
            } catch (RemoteException ex) {
            }
        }

	/**
	 * Rejects a spelling whose first letter is 'v', 'i' or 'u', letters no standard pinyin
	 * syllable begins with; its caller checks that the string is not empty first.
	 */
	private boolean isValidPinyinStr(String pyStr){
		boolean validPinyin=true;
	       if (pyStr.charAt(0) == 'v' ||
	                pyStr.charAt(0) == 'i' ||
	                pyStr.charAt(0) == 'u') {
	               validPinyin = false;
	       }
	       return validPinyin;
	}
        /**
         * Refreshes every derived field from the decoder after a search; a negative count leaves
         * mTotalChoicesNum at 0 and changes nothing else. Otherwise it reads the spelling starts
         * and spelling string, rebuilds mSurface, the fixed prefix, the composing and display
         * strings and the active lengths, sets mFinishSelection, loads the first candidate page
         * while choices are still needed, and recomputes the slider-bar position. mSplStart holds
         * the spelling count, then each spelling start, and its last entry ends the final
         * spelling.
         */
        private void updateDecInfoForSearch(int totalChoicesNum) {
            mTotalChoicesNum = totalChoicesNum;
            if (mTotalChoicesNum < 0) {
              mTotalChoicesNum = 0;
              return;
            } else {
              try {
                mSplStart = mIPinyinDecoderService.imGetSplStart();
                String pyStr = mIPinyinDecoderService.imGetPyStr(false);
                // No spelling was parsed from a valid pinyin string, so search again from scratch
                if (mSplStart[0] <= 0 && pyStr.length() > 0 && isValidPinyinStr(pyStr)) {
                  mIPinyinDecoderService.imResetSearch();
                  // Repeats the search from scratch on the saved byte buffer.
                  mTotalChoicesNum = mIPinyinDecoderService.imSearch(mPyBuf, length());
                  if (mTotalChoicesNum < 0) {
                    mTotalChoicesNum = 0;
                    return;
                  }
                  mSplStart = mIPinyinDecoderService.imGetSplStart();
                  pyStr = mIPinyinDecoderService.imGetPyStr(false);
                }
                mSurfaceDecodedLen = mIPinyinDecoderService.imGetPyStrLen(true);
                assert(mSurfaceDecodedLen <= pyStr.length());

			// Part of the spelling could not be decoded, so the warning plays, except for the
			// search that directly follows a delete.
			if( mSurfaceDecodedLen<mSurface.length()&&!delete_key_press){
				if (null == mSoundManagerWarning) {
				mSoundManagerWarning = SoundManager.getInstance(null);
	           			}
	
				mSoundManagerWarning.playWarning();
				}
		delete_key_press=false;
                
                mFullSent = mIPinyinDecoderService.imGetChoice(0);
                mFixedLen = mIPinyinDecoderService.imGetFixedLen();
                Log.v(TAG, "mFullSent = " + mFullSent);
                Log.v(TAG,"mFixedLen = " + mFixedLen);
           		// mSurface takes the decoder's spelling string so its indices line up with
           		// mSplStart.
           		mSurface.replace(0, mSurface.length(), pyStr);
                // Keeps the spelling prefix covered by the fixed characters, up to the start of
                // the first unfixed spelling; the bound check makes mSplStart[mFixedLen+1] a valid
                // index. Example: mFixedLen 1 and mSplStart {2,0,2,5} keep the first 2 characters.
                // With nothing fixed the prefix is cleared.
                if ((mFixedLen > 0) && (mFixedLen < mSplStart.length-1)) {
                  mPinyinFixedStr.replace(0, mPinyinFixedStr.length(), pyStr);
                  mPinyinFixedStr.delete(mSplStart[mFixedLen+1],mPinyinFixedStr.length());
                } else {
                  mPinyinFixedStr.delete(0, mPinyinFixedStr.length());                 
                }


                // The new spelling can be shorter, so the cursor is clamped to its end.
                if(mCursorPos > mSurface.length()){
                  mCursorPos = mSurface.length();
                }                

                // Example: with surface "nihao", mSplStart {2,0,2,5} and mFixedLen 1, the
                // composing string is the first character of mFullSent followed by "hao".
                mComposingStr = mFullSent.substring(0, mFixedLen) + 
                                mSurface.substring(mSplStart[mFixedLen + 1]);
                mCurrentPos=mSplStart[mFixedLen+1];

                // On the bell pad the unfixed key digits are sent to imGetPinyin; the alternatives
                // it returns are split, deduplicated in reverse order, and given to every
                // indicator view.
                if( Environment.getInstance().getPinyinImeSkbState()==
                Environment.PinyinImeSkbState.Pinyin_IME_BELL
                ){
                    byte[] newArray = new byte[pyStr.length()];
                    String pyStrWithoutFixed="";
                    int begin = mSplStart[mFixedLen + 1];
                    int pyStrBeforeEndSplitLength = length() - begin;
                    for (int i=0; i < pyStrBeforeEndSplitLength; i++) {
                        newArray[i] = (byte)charAt(i+begin);
                        pyStrWithoutFixed+=charAt(i+begin);

                    }
                    String rst = mIPinyinDecoderService.imGetPinyin(newArray, length());
                    List<String> rstList = new ArrayList<String>();
                    if (rst != null && rst.length() > 0) {
                        String[] rstArray = rst.split(PINYIN_SEPERATOR);
                        if(rstArray!=null && rstArray.length > 0)
                        {
                            for(int i = rstArray.length - 1;i >= 0;i --)
                            {
                                if(!rstList.contains(rstArray[i]))
                                    rstList.add(rstArray[i]);
                            }
                        }
                    }
		    
                    if(mSkbContainer != null && mSkbContainer.getIndicatorFlipper() != null){
                        for(int i = 0; i < mSkbContainer.getIndicatorFlipper().getChildCount(); i++){
                            PinyinIndicatorView iv = (PinyinIndicatorView)mSkbContainer.getIndicatorFlipper().getChildAt(i);
                            if(iv != null)
                                iv.setSuggestions(rstList);
                        }
                    }

                }
                  
                // Example: composing length 6, surface length 7 and decoded length 5 give 6 - 2 =
                // 4 active characters.
                mActiveCmpsLen = mComposingStr.length();
                if (mSurfaceDecodedLen > 0) {
                  mActiveCmpsLen -= (mSurface.length() - mSurfaceDecodedLen);
                }

                // Prepare for display string
                String strCandidate = mIPinyinDecoderService.imGetPinyinCandidate();
                // The display string is rebuilt from the decoder's lowercased pinyin only when the
                // decoder returns some; otherwise the display fields keep their earlier values.
                if ((strCandidate != null) && (strCandidate.length() > 0)) {
                  strCandidate = strCandidate.toLowerCase();
                  
                // When something was decoded and spellings exist, the display is the fixed
                // characters, each unfixed spelling with a space after every one that ends before
                // the decoded length, and then the raw undecoded tail; otherwise the composing
                // string is shown as it is.
                if(mSurfaceDecodedLen != 0&& (mSplStart.length <=0 || mSplStart[0] > 0)) {
                  mComposingStrDisplay = mFullSent.substring(0, mFixedLen);
                  Log.v(TAG,"mComposingStrDisplay = "+ mComposingStrDisplay);
                  for (int pos=mFixedLen+1; pos<mSplStart.length-1; pos++) {
                      // Stops at a spelling start past the end of the pinyin string instead of
                      // reading out of range.
                      if (mSplStart[pos] > strCandidate.length() ||
                          mSplStart[pos+1] > strCandidate.length()) {
                        Log.e(TAG, "Invalid spl start position!!!");
                       break;
                      }
                      String str = strCandidate.substring(mSplStart[pos],
                      mSplStart[pos+1]);
                      Log.v(TAG,"display str= "+ str);
                      mComposingStrDisplay += str;
                      if (mSplStart[pos+1] < mSurfaceDecodedLen) {
                        mComposingStrDisplay += " ";
                      }
                  }
                  mActiveCmpsDisplayLen = mComposingStrDisplay.length();
                  if (mSurfaceDecodedLen < mSurface.length()) {
                      mComposingStrDisplay += mSurface.substring(mSurfaceDecodedLen);
                  }
                }else{
		mComposingStrDisplay = mComposingStr;
                  mActiveCmpsDisplayLen = mComposingStr.length();
                }
                }
                
                // All spellings are fixed when mSplStart holds only the count, one start per fixed
                // character and the end. Example: {2,0,2,5} has length 4 and is finished once
                // mFixedLen reaches 2.
                if (mSplStart.length == mFixedLen + 2) {
                  mFinishSelection = true;
                } else {
                  mFinishSelection = false;
                }
              } catch (RemoteException ex) {
                Log.w(TAG, "PinyinDecoderService died", ex);
              }

              // Candidates are fetched only while a choice is still needed.
              if (!mFinishSelection) {
                preparePage(0);
              }
              /* reset pinyin_from_silder_bar feature after update some info */
              resetPinyinFixedFromSilderbar(false);
            }
          }

        /**
         * Makes the chosen prediction, or selectedStr when it differs, the only candidate and
         * marks it fully fixed with an empty spelling, so chooseAndUpdatePartialSelected then
         * treats it as finished. Ignored outside prediction state or for an id outside the choice
         * count. The chosen text must not be null, since its length is read.
         */
        protected void choosePredictChoicePartialSelected(int choiceId, String selectedStr) {
            if (ImeState.STATE_PREDICT != mImeState || choiceId < 0 || choiceId >= mTotalChoicesNum)
              return;
            String tmp = mCandidatesList.get(choiceId);
            
            if (tmp != null && selectedStr != null && tmp.compareTo(selectedStr) != 0)
            	tmp = selectedStr;
            resetCandidates();

            mCandidatesList.add(tmp);
            mTotalChoicesNum = 1;
            mSurface.replace(0, mSurface.length(), "");
            mCursorPos = 0;
            mFullSent = tmp;
            mFixedLen = tmp.length();
            mComposingStr = mFullSent;
            mActiveCmpsLen = mFixedLen;
            mFinishSelection = true;
          }


        /**
         * Same as the partial version but keeps the cached prediction text; it also rejects ids
         * beyond the fetched list, and a null entry leaves mFixedLen unchanged.
         */
        protected void choosePredictChoice(int choiceId) {
          if (ImeState.STATE_PREDICT != mImeState ||
              choiceId < 0 || choiceId >= mTotalChoicesNum || mCandidatesList == null ||
              choiceId >= mCandidatesList.size())
            return;
          String tmp = mCandidatesList.get(choiceId);

          resetCandidates();

          mCandidatesList.add(tmp);
          mTotalChoicesNum = 1;
          mSurface.replace(0, mSurface.length(), "");
          mCursorPos = 0;
          mFullSent = tmp;
          if (tmp!=null)
            mFixedLen = tmp.length();
          mComposingStr = mFullSent;
          mActiveCmpsLen = mFixedLen;
          mFinishSelection = true;
        }

        /**
         * Returns null for any id not yet in the cache, including ids below the total count that
         * have not been fetched.
         */
        public String getCandidate(int candId) {
          return (candId >= 0 && candId < mCandidatesList.size()) ?
              mCandidatesList.get(candId) : null;
        }

        /**
         * Fetches the next batch after the cached candidates, at most MAX_PAGE_SIZE_DISPLAY, from
         * the source matching the state: decoder choices, decoder predictions, or editor
         * completions. Example: with 95 choices and 40 cached it fetches positions 40 to 79, and a
         * later call fetches the last 15. Only the cache grows; page starts are not changed here.
         */
        private void getCandiagtesForCache() {
          int fetchStart = mCandidatesList.size();
          int fetchSize = mTotalChoicesNum - fetchStart;

          if (fetchSize > MAX_PAGE_SIZE_DISPLAY)
            fetchSize = MAX_PAGE_SIZE_DISPLAY;

          List<String> newList = null;
          try {
            if (ImeState.STATE_INPUT == mImeState || ImeState.STATE_IDLE == mImeState || ImeState.STATE_COMPOSING == mImeState) {
              newList = mIPinyinDecoderService.imGetChoiceList(
                  fetchStart, fetchSize, mFixedLen);
            } else if (ImeState.STATE_PREDICT == mImeState) {
              newList = mIPinyinDecoderService.imGetPredictList(
                  fetchStart, fetchSize);
            } else if (ImeState.STATE_APP_COMPLETION == mImeState) {
              // Prepare some mappings
              newList = new ArrayList<String>();
              // Completion entries that are null or have null text are skipped, so the batch can
              // be shorter than fetchSize.
              if (null != mAppCompletions) {
                for (int pos = fetchStart; pos < fetchStart + fetchSize; pos++) {
                  CompletionInfo ci = mAppCompletions[pos];
                  if (null != ci) {
                    CharSequence s = ci.getText();
                    if (null != s && null != newList) {
                      newList.add(s.toString());
                    }
                  }
                }
              }
            }
            mCandidatesList.addAll(newList);
          } catch (RemoteException ex) {
            Log.w(TAG, "PinyinDecoderService died", ex);
          }
        }

        /**
         * True when the start of the following page is recorded, which means this page's extent is
         * known.
         */
        public boolean pageReady(int pageNo) {
          if (pageNo < 0)
            return false;

          if (mPageStart.size() > pageNo + 1) {
            return true;
          }

          return false;
        }

        /**
         * Makes sure the cache holds candidates for page pageNo and reports whether the page has
         * any. It fails when no start is recorded for the page, succeeds at once when the page is
         * already bounded or a full page is cached, and otherwise fetches one batch. Example: for
         * page 0 with nothing cached and 10 choices, 10 are fetched and it returns true; with 0
         * choices nothing is fetched and it returns false.
         */
        public boolean preparePage(int pageNo) {
          if (pageNo < 0)
            return false;

          if (mPageStart.size() <= pageNo)
            return false;

          // If this page has already been prepared
          if (mPageStart.size() > pageNo + 1) {
            return true;
          }

          // Enough candidates are cached for a full page
          if (mCandidatesList.size() - mPageStart.elementAt(pageNo) >=
                MAX_PAGE_SIZE_DISPLAY) {
            return true;
          }

          getCandiagtesForCache();

          // If there is no more items for the requested page.
          if (mPageStart.elementAt(pageNo) >= mCandidatesList.size()) {
            return false;
          }
          return true;
        }

        /**
         * Loads predictions for the text before the cursor when the environment wants them. With
         * prediction turned off in the settings the count stays 0, so page 0 loads nothing; a
         * failed query returns before any page is prepared. A null history leaves the cache as it
         * was.
         */
        public void preparePredicts(CharSequence history) {
            if (null == history)
              return;
            resetCandidates();
            if (Environment.getInstance().getNeedPrediction()) {
              if (Settings.getPrediction()) {
                String preEdit = history.toString();
                if (preEdit != null) {
                  try {
                    mTotalChoicesNum = mIPinyinDecoderService.imGetPredictsNum(preEdit);
                  } catch (RemoteException ex) {
                    return;
                  }
                }
              }
              preparePage(0);
              mFinishSelection = false;
            }
        }

        /**
         * Caches the editor's completions as candidates; completions must not be null, since its
         * length is read.
         */
        protected void prepareAppCompletions(CompletionInfo[] completions) {
          resetCandidates();
          mAppCompletions = completions;
          mTotalChoicesNum = completions.length;
          preparePage(0);
          mFinishSelection = false;
        }

        /**
         * Example: with mPageStart {0,8,15}, page 1 has 7 candidates; a page whose end is not
         * recorded has size 0.
         */
        public int getCurrentPageSize(int currentPage) {
          if (mPageStart.size() <= currentPage + 1) return 0;
          else return mPageStart.elementAt(currentPage + 1)
              - mPageStart.elementAt(currentPage);
        }

        /**
         * For a page with no recorded start it returns the total count, which puts every position
         * on it past the last candidate.
         */
        public int getCurrentPageStart(int currentPage) {
          if (mPageStart.size() < currentPage + 1)
            return mTotalChoicesNum;
          return mPageStart.elementAt(currentPage);
        }

        /**
         * True when the next page starts before the total count, that is, candidates remain after
         * this page.
         */
        public boolean pageForwardable(int currentPage) {
          return (mPageStart.size() <= currentPage + 1) ? false :
              (mPageStart.elementAt(currentPage + 1) < mTotalChoicesNum);
        }

        public boolean pageBackwardable(int currentPage) {
          return currentPage > 0 ? true : false;
        }
        /**
         * True when the character just before the cursor is an apostrophe; the key handlers use it
         * to refuse a second separator in a row.
         */
        public boolean charBeforeCursorIsSeparator() {
          int len = mSurface.length();
          if (mCursorPos > len || mCursorPos <= 0) {
            return false;
          }
          if (mSurface.charAt(mCursorPos - 1) == '\'') return true;
          return false;
        }

        public int getCursorPos() {
          return mCursorPos;
        }

        /**
         * Maps the surface cursor to the composing string, where each fixed spelling is shown as
         * one Chinese character: for every fixed spelling ending at or before the cursor, its
         * length is removed and 1 added. Example: surface "nihao", mSplStart {2,0,2,5}, mFixedLen
         * 1 and cursor 4 give 4 - 2 + 1 = 3.
         */
        public int getCursorPosInCmps() {
          int cursorPos = mCursorPos;
          for (int hzPos = 0; hzPos < mFixedLen; hzPos++) {
            if (mCursorPos >= mSplStart[hzPos + 2]) {
              cursorPos -= (mSplStart[hzPos + 2] - mSplStart[hzPos + 1]);
              cursorPos++;
            }
          }

          return cursorPos;
        }

        /**
         * Adds one position for each space the display puts between unfixed spellings before the
         * cursor, counting the unfixed spelling starts after the first that lie before it.
         * Example: surface "nihaoma", mSplStart {3,0,2,5,7}, nothing fixed and cursor 6 give 6
         * plus 2 spaces, 8.
         */
        public int getCursorPosInCmpsDisplay() {
          int cursorPos = getCursorPosInCmps();
          int pos = mFixedLen + 2;
          for (; pos < mSplStart.length - 1; pos++) {
            if (mCursorPos > mSplStart[pos])
              cursorPos++;
            else break;
          }
          return cursorPos;
        }

        public void moveCursorToEdge(boolean left) {
          if (left)
            mCursorPos = 0;
          else
            mCursorPos = mSurface.length();
        }

        /**
         * Moves the cursor one place left or right, jumping over a whole fixed spelling when it
         * stands on that spelling's boundary; offsets other than -1, 0 and 1 are ignored. Example:
         * mSplStart {2,0,2,5}, mFixedLen 1 and cursor 2 moving left match at hzPos 1 and jump by
         * -2 to 0. The result is clamped to the spelling.
         */
        public void moveCursor(int offset) {
          if (offset > 1 || offset < -1) {
            return;
          }

          if (0 != offset) {
            int hzPos = 0;
            for (; hzPos <= mFixedLen; hzPos++) {
              if (mCursorPos == mSplStart[hzPos + 1]) {
                if (offset < 0) {
                  if (hzPos > 0) {
                    offset = mSplStart[hzPos] - mSplStart[hzPos + 1];
                  }
                } else {
                  if (hzPos < mFixedLen) {
                    offset = mSplStart[hzPos + 2] - mSplStart[hzPos + 1];
                  }
                }
                break;
              }
            }
          }
          mCursorPos += offset;
          if (mCursorPos < 0) {
            mCursorPos = 0;
          } else if (mCursorPos > mSurface.length()) {
            mCursorPos = mSurface.length();
          }
        }

        /**
         * Number of spellings from the last search; mSplStart must already be set.
         */
        public int getSplNum() {
          return mSplStart[0];
        }

        public int getFixedLen() {
          return mFixedLen;
        }
  }

  /**
   * Created with the service and set to null in resetOnDestroyForGC, after which a late decoder
   * connection is dropped.
   */
  protected DecodingInfo mDecInfo = new DecodingInfo();
  protected boolean mbSound = true;
  protected boolean mbVibrate = true;
  protected boolean mbDynamicFreq = true;

  /**
   * Fuzzy pinyin setting forwarded to the decoder by updateSettings.
   */
  protected int mFuzzyCfg = 0;
  
  /**
   * Whether the key being processed came from a hardware keyboard, and that event; both are set at
   * the start of key handling and cleared on every later return in onKeyDown, so handlers can
   * forward the original Enter event.
   */
  protected boolean mIsHardKeyEvent = false;
  protected KeyEvent mHardKeyEvent = null;
  /**
   * Set when a state handler has used Back to reset and hide, so processFunctionKeys also consumes
   * the matching key-up after the view is gone; each onKeyDown clears it first.
   */
  protected boolean mNeedIgnoreBackKey = false;

  /**
   * Refreshes the sound manager's ringer mode whenever the ringer mode changes; registered in
   * onCreate and unregistered in onDestroy.
   */
  protected BroadcastReceiver mReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      SoundManager.getInstance(context).updateRingerMode();
    }
  };

  /**
   * Sets up shared objects before input starts. mDecInfo gets this service because DecodingInfo
   * commits text and replays keys through it, and checkNavigation records whether D-pad style
   * navigation exists for candidate highlighting.
   */
  @Override
  public void onCreate() {

    mEnvironment = Environment.getInstance();
    if (mEnvironment.needDebug()) {
      Log.d(TAG, "onCreate.");
    }
    super.onCreate();

    mImEn = new EnglishInputProcessor();

    Settings.getInstance(PreferenceManager.getDefaultSharedPreferences(
        getBaseContext()));

    mInputModeSwitcher = new InputModeSwitcher(this);
    mEnvironment.onConfigurationChanged(getResources().getConfiguration(), this);
    mEnvironment.setVibrateDuration(getImeCfgInt(SETTINGS.VIBRATE_DURATION));
    mEnvironment.setHapticSupportState(supportHapticFeedback());
    // prepare for the global variables
    mDecInfo.setImeService(this);

    // if CandyBar is supported in UI 
    if ( supportCandybar() ) {
      mEnvironment.setCandybarState();
    }

    checkNavigation();
    registerReceiver(mReceiver, new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION));
  }

  /**
   * Displays taller than the max_height_for_fullscreen dimension never use fullscreen; shorter
   * ones use it only in landscape.
   */
  @Override
  public boolean onEvaluateFullscreenMode () {
    Resources r = getResources();
    DisplayMetrics dm = r.getDisplayMetrics();
    float displayHeight = dm.heightPixels;
    float dimen = r.getDimension(R.dimen.max_height_for_fullscreen);
    if (displayHeight > dimen) {
      return false;
    } else {
      return Environment.getInstance().isLandscapeMode();
    }
  }

  /**
   * onFinishInput runs first so the state is reset and windows closed while every field is still
   * set; resetOnDestroyForGC must come last, because it clears mDecInfo, which onFinishInput still
   * uses.
   */
  @Override
  public void onDestroy() {
    if (mEnvironment.needDebug()) {
      Log.d(TAG, "onDestroy.");
    }
    onFinishInput();

    unregisterReceiver(mReceiver);
    Settings.releaseInstance();
    super.onDestroy();
    resetOnDestroyForGC();
  }

  /**
   * The environment is updated before anything is redrawn, then popups and candidate windows are
   * closed, the keyboard is reset and unshifted, and the state goes back to idle without
   * committing the spelling.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    Environment env = Environment.getInstance();
    if (mEnvironment.needDebug()) {
      Log.d(TAG, "onConfigurationChanged");
      Log.d(TAG, "--last config: "  + env.getConfiguration().toString());
      Log.d(TAG, "---new config: " + newConfig.toString());
    }

    env.onConfigurationChanged(newConfig, this);

    dismissPopups();

    resetCandidateWindow();
    dismissCandidateWindow();

    if (mSkbContainer != null) {
      mSkbContainer.onResetKeyboard();
      if (mSkbContainer.isShifted())
        mSkbContainer.setShifted(false);
    }
    super.onConfigurationChanged(newConfig);
    resetToIdleState(false);
  }


  /**
   * Keys are left unhandled until the decoder service is connected. An event without
   * FLAG_SOFT_KEYBOARD counts as hardware. With no editor, or a hardware key for an editor whose
   * input type is 0, the default handling runs instead.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    mNeedIgnoreBackKey = false;
    if (mDecInfo.getDecoderService() == null) {
      return false;
    }

    int flag = event.getFlags();
    
    mIsHardKeyEvent = (flag & KeyEvent.FLAG_SOFT_KEYBOARD) == 0;
    if (mIsHardKeyEvent) {
      mHardKeyEvent = event;
    } else {
      mHardKeyEvent = null;
    }
    EditorInfo ei = getCurrentInputEditorInfo();
    if ( ei == null ) {
      mIsHardKeyEvent = false;
      mHardKeyEvent = null;
      return super.onKeyDown(keyCode, event);
    } else {
      if ( ei.inputType == 0 && mIsHardKeyEvent) {
        mIsHardKeyEvent = false;
        mHardKeyEvent = null;
        return super.onKeyDown(keyCode, event);
      }
    }
    // A repeating key is run through processKey once for each repeat event; the count in the event
    // includes the repeats already delivered.
    int repeatcnt = event.getRepeatCount();
    if (repeatcnt == 0) {
      if (processKey(event, true)) {
        mIsHardKeyEvent = false;
        mHardKeyEvent = null;
        return true;
      }
    } else {
      boolean handle= false;
      if (repeatcnt > 0) {
        handle |= processKey(event, true);
      }
      if (handle) {
        mIsHardKeyEvent = false;
        mHardKeyEvent = null;
        return true;
      }
    }

    mIsHardKeyEvent = false;
    mHardKeyEvent = null;
    return super.onKeyDown(keyCode, event);
  }

  /**
   * Key-up goes through processKey with realAction false, so a handler can claim the key-up of a
   * key it acted on at key-down and keep it from the application. Without the decoder it returns
   * false rather than calling the default handling.
   */
  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    if (mDecInfo.getDecoderService() != null) {
      int flag = event.getFlags();
      mIsHardKeyEvent = (flag & KeyEvent.FLAG_SOFT_KEYBOARD) == 0;

      EditorInfo ei = getCurrentInputEditorInfo();
      if ( ei == null ) {
        return super.onKeyUp(keyCode, event);
      } else {
        if ( ei.inputType == 0 && mIsHardKeyEvent) {
          return super.onKeyUp(keyCode, event);
        }
      }

      if (mIsHardKeyEvent) {
        mHardKeyEvent = event;
      } else {
        mHardKeyEvent = null;
      }
      if (processKey(event, false)) {
        mIsHardKeyEvent = false;
        mHardKeyEvent = null;
        return true;
      }
      mIsHardKeyEvent = false;
      mHardKeyEvent = null;
      return super.onKeyUp(keyCode, event);
    }
    return false;
  }
  
  /**
   * Arrows, Del, Enter, Space and the center key; processKey keeps the symbol list open for these.
   */
  public boolean isPadDirectionKey(int keyCode) {
    if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
      keyCode == KeyEvent.KEYCODE_DPAD_UP ||
      keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
      keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
      keyCode == KeyEvent.KEYCODE_DEL ||
      keyCode == KeyEvent.KEYCODE_ENTER ||
      keyCode == KeyEvent.KEYCODE_SPACE ||
      keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
      return true; 
    } else {
      return false;
    }
  }

    /**
     * Central key dispatcher. In order it ignores keys in bypass state, closes the symbol list for
     * other keys, leaves English hardware typing to the application, tries function keys,
     * normalizes the character, and then hands the key to the English processor, the handler for
     * the current state, or a direct commit in other modes. realAction is false for key-up.
     */
    protected boolean processKey(KeyEvent event, boolean realAction) {

      boolean result = false;
      if (ImeState.STATE_BYPASS == mImeState) {
        return false;
      }
      int keyCode = event.getKeyCode();
      if (mSymbolState &&
          !isPadDirectionKey(keyCode)) {
        mSymbolState = false;
        resetToIdleState(true);
      }

      if (mInputModeSwitcher.isEnglishWithHkb()) 
        return false;

      if (processFunctionKeys(keyCode, realAction)) {
        return true;
      }
      int keyChar = event.getUnicodeChar();
      // A dead-key character carries the combining-accent flag; masking keeps only the accent
      // character itself.
      if ((keyChar&KeyCharacterMap.COMBINING_ACCENT)!=0) keyChar&=KeyCharacterMap.COMBINING_ACCENT_MASK;
      if ((keyChar >= 'a' && keyChar <= 'z') || 
          (keyChar >= 'A' && keyChar <= 'Z')||
          (keyChar >= '0' && keyChar <= '9') || 
          keyChar == ',' || keyChar == '.') {
        // Letters, digits, comma and period need no preprocessing.
      } else if (keyCode==KeyEvent.KEYCODE_SPACE){
        // On key-up Space is consumed without an action. On key-down in symbol state it commits
        // the highlighted symbol alone.
        if (!realAction) return true;
        if (mSymbolState){
          mSymbolState = false;
		      CandidateView cv = (CandidateView) mCandidatesContainer.getCandidateViewFlipper().getCurrentView();
		      String choosedChar=cv.getActivatedSymbol();
          commitResultText(choosedChar);
          resetToIdleState(false);
          mCandidatesContainer.invalidate();
          mCandidatesContainer.showArrow(mCandidatesContainer.getLeftArrowBtn(), false);
          mCandidatesContainer.showArrow(mCandidatesContainer.getRightArrowBtn(), false);
          return true;
        }   else
            keyChar=' ';
      } else if (keyChar=='\'') {
      } else if (keyCode == KEYCODE_SEPERATOR){
        // The separator key is appended to the spelling and searched on key-down only; the event
        // then still goes on to the state handlers below.
        if(realAction){
          mDecInfo.mSurface.append(CHAR_SEPERATOR);
          chooseAndUpdate(-1);
        }
      }

      // English soft-keyboard input is handled entirely by the English processor.
      if (mInputModeSwitcher.isEnglishWithSkb())
        return mImEn.processKey(getCurrentInputConnection(), event,
                                mInputModeSwitcher.isEnglishUpperCaseWithSkb(), realAction);

      if (mInputModeSwitcher.isChineseText()) {
        if (mImeState == ImeState.STATE_IDLE)
          return processStateIdle(keyChar, keyCode, event, realAction);
        else if (mImeState == ImeState.STATE_APP_COMPLETION)
          return processStateAppCompletion(keyChar, keyCode, event, realAction);
        else if (mImeState == ImeState.STATE_INPUT)
          return processStateInput(keyChar, keyCode, event, realAction);
        else if (mImeState == ImeState.STATE_PREDICT)
          return processStatePredict(keyChar, keyCode, event, realAction);
        else if (mImeState == ImeState.STATE_COMPOSING)
          return processStateEditComposing(keyChar, keyCode, event, realAction);
      } else {
        // Outside Chinese text, any printable character other than tab is committed on key-down.
        if (keyChar != 0 && keyChar != '\t' && realAction) {
          commitResultText(String.valueOf((char)keyChar));
          return true;
        }
      }

      return result;
    }

  // Active when there are user activities (except system-level operations) in the
  // candidate container;
  protected boolean processFunctionKeys(int keyCode, boolean realAction) {
    // Back closes the shown keyboard when the container handles it, or is swallowed while
    // mNeedIgnoreBackKey is set. In Chinese text nothing else is handled here. In other modes,
    // with candidates shown, the center key, arrows and Del act on the list; without candidates,
    // Del, Enter and Space go to the application.
    boolean processed = false;
    if (KeyEvent.KEYCODE_BACK == keyCode &&
        (isInputViewShown() || mNeedIgnoreBackKey )){
      if (mSkbContainer.handleBack(realAction) || mNeedIgnoreBackKey ) {
        return true;
      }
    }

    if (mInputModeSwitcher.isChineseText()) 
    {
      return false;
    }

    if (mCandidatesContainer != null &&
            mCandidatesContainer.isShown() &&
            !mDecInfo.isCandidatesListEmpty()) {
      if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
          processed = true;
          if (realAction) {
            chooseCandidate(-1);
          }
      } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
        processed = true;
        if (realAction) {
          mCandidatesContainer.activeCurseBackward();
        }
      } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
        processed = true;
        if (realAction) {
          mCandidatesContainer.activeCurseForward();
        }
      } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
        processed = true;
        if (realAction) {
          mCandidatesContainer.pageBackward(false,
              getActiveHighlightFlag());
        }
      } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
        processed = true;
         if (realAction) {
          mCandidatesContainer.pageForward(false,
          getActiveHighlightFlag());
        }
      } else if (keyCode == KeyEvent.KEYCODE_DEL) {
        if (ImeState.STATE_PREDICT == mImeState) {
          processed = true;
          if (realAction) {
            resetToIdleState(false);
          }
        } else if (ImeState.STATE_APP_COMPLETION == mImeState) {
          processed = true;
          if (realAction) {
            // Send this key event to application.
            simulateKeyEventDownUp(keyCode);
          }
        }
      }
    } else {
      if (keyCode == KeyEvent.KEYCODE_DEL) {
        processed = true;
        if (realAction) {
          simulateKeyEventDownUp(keyCode);
        }
      } else if (keyCode == KeyEvent.KEYCODE_ENTER) {
        processed = true;
        if (realAction) {
        // A hardware Enter in an editor with no enter action is forwarded as the original event;
        // otherwise sendKeyChar('\n') lets the service run the editor action or insert a newline.
        if (mIsHardKeyEvent  && mHardKeyEvent != null
            && hasEnterAction() == false) {
          InputConnection ic = getCurrentInputConnection();
          if (ic != null) {
            ic.sendKeyEvent(mHardKeyEvent);
          }
          return processed;
        }
        sendKeyChar('\n');
        }
      } else if (keyCode == KeyEvent.KEYCODE_SPACE) {
        processed = true;
        if (realAction) {
          sendKeyChar(' ');
        }
      }
    }

        return processed;
    }

  /**
   * While editor completions are shown, arrows move the highlight or page, Enter chooses the
   * highlighted completion and also sends Enter, and center or Space choose it. Any other key, or
   * any key when there are no completions, ends completion state and is handled as in idle state.
   */
  protected boolean processStateAppCompletion(int keyChar, int keyCode, KeyEvent event, boolean realAction) {
    boolean processed = false;
    if ( (null != mDecInfo.mAppCompletions) &&
        mDecInfo.mAppCompletions.length >0) {
      if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
        return !realAction || mCandidatesContainer.activeCurseBackward();
      } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
        return !realAction || mCandidatesContainer.activeCurseForward();
      } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
        return !realAction || mCandidatesContainer.pageBackward(false,
            getActiveHighlightFlag());
      } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
        return !realAction || mCandidatesContainer.pageForward(false,
            getActiveHighlightFlag());
      } else if (keyCode == KeyEvent.KEYCODE_ENTER) {
        processed = true;
        chooseCandidate(-1);
        if (mIsHardKeyEvent  && mHardKeyEvent != null
            && hasEnterAction() == false) {
          InputConnection ic = getCurrentInputConnection();
          if (ic != null) {
            ic.sendKeyEvent(mHardKeyEvent);
          }
          return processed;
        }
        sendKeyChar('\n');
        return processed;
      } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                 keyCode == KeyEvent.KEYCODE_SPACE) {
        chooseCandidate(-1);
        return true;
      }
    }

    // The app-given candidates should be valid only once, so any
    // other keys press will be treated in STATE_IDLE state.
    mImeState = ImeState.STATE_IDLE;
    processed = processStateIdle(keyChar, keyCode, event, realAction);

    return processed;
  }

  /**
   * Idle-state keys: a lowercase letter starts a new spelling and search, Del closes the symbol
   * list or goes to the application, Enter and center commit the activated symbol or send Enter,
   * arrows move through an open symbol list, and Alt or Shift alone are consumed. With Alt held,
   * only characters that have a Chinese symbol are handled. Other printable characters commit
   * their Chinese symbol, or the raw character in e-mail and URI fields, where symbol mapping is
   * skipped.
   */
  protected boolean processStateIdle(int keyChar, int keyCode, KeyEvent event,
      boolean realAction) {
    if (keyChar >= 'a' && keyChar <= 'z') {
      if (!realAction) return true;
      mDecInfo.addSplChar((char)keyChar, true);
      chooseAndUpdate(-1);
      return true;
    } else if (keyCode == KeyEvent.KEYCODE_DEL) {
      if (!realAction) return true;
      if (mSymbolState) {
        mSymbolState = false;
        resetToIdleState(false);
        mCandidatesContainer.invalidate();
        mCandidatesContainer.showArrow(mCandidatesContainer.getLeftArrowBtn(), false);
        mCandidatesContainer.showArrow(mCandidatesContainer.getRightArrowBtn(), false);
      } else {
        simulateKeyEventDownUp(keyCode);
      }
      return true;
    } else if (keyCode== KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
      // On key-up, Enter is consumed to match its key-down but the center key is left to the
      // application.
      if (!realAction) return keyCode == KeyEvent.KEYCODE_ENTER? true:false;
      if (mSymbolState){
        mSymbolState = false;
		    CandidateView cv = (CandidateView) mCandidatesContainer.getCandidateViewFlipper().getCurrentView();
        String choosedChar=cv.getActivatedSymbol();
        commitResultText(choosedChar);
        resetToIdleState(false);
        mCandidatesContainer.invalidate();
        mCandidatesContainer.showArrow(mCandidatesContainer.getLeftArrowBtn(), false);
        mCandidatesContainer.showArrow(mCandidatesContainer.getRightArrowBtn(), false);
      } else {
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
          if (mIsHardKeyEvent  && mHardKeyEvent != null
            && hasEnterAction() == false) {
            InputConnection ic = getCurrentInputConnection();
            if (ic != null) {
              ic.sendKeyEvent(mHardKeyEvent);
            }
          } else {
            sendKeyChar('\n');
          }
        } else {
          // The center key with no symbol list open is not handled, so the application receives
          // it.
          return false;
        }
      }
      return true;
    } else if (mSymbolState && (keyCode==KeyEvent.KEYCODE_DPAD_UP||keyCode==KeyEvent.KEYCODE_DPAD_DOWN||
           keyCode==KeyEvent.KEYCODE_DPAD_LEFT||keyCode==KeyEvent.KEYCODE_DPAD_RIGHT)) {
            if (keyCode==KeyEvent.KEYCODE_DPAD_LEFT&&realAction) 
              mCandidatesContainer.activeCurseBackward();
            if (keyCode==KeyEvent.KEYCODE_DPAD_RIGHT&&realAction) 
              mCandidatesContainer.activeCurseForward();
            if (keyCode==KeyEvent.KEYCODE_DPAD_UP&&realAction) 
              mCandidatesContainer.pageBackward(false, getActiveHighlightFlag());
            if (keyCode==KeyEvent.KEYCODE_DPAD_DOWN&&realAction) 
              mCandidatesContainer.pageForward(false, getActiveHighlightFlag());
            return true;
    } else if (keyCode==KeyEvent.KEYCODE_ALT_LEFT||keyCode==KeyEvent.KEYCODE_ALT_RIGHT||
        keyCode==KeyEvent.KEYCODE_SHIFT_LEFT||keyCode==KeyEvent.KEYCODE_SHIFT_RIGHT){
      return true;        
    } else if (event.isAltPressed()) {
      char fullwidth_char = ChineseSymbolMap.getChinesesSymbol(keyChar);
      if (fullwidth_char != 0) {
        if (realAction) {
          commitResultText(String.valueOf(fullwidth_char));
        }
        return true;
      }
    } else if (keyChar != 0 && keyChar != '\t') {
      if (realAction)
      {
        char symbol = 0;
        if(isEmailMode() == false && isUriMode() == false)
          symbol = ChineseSymbolMap.getChinesesSymbol(keyChar);
        if (symbol != 0) {
          inputChineseSymbol("", symbol, false, ImeState.STATE_IDLE);
        } else if (keyChar != 0) {
            commitResultText(String.valueOf((char)keyChar));
        }
      }
      return true;
    }
    return false;
  }

    /**
     * Keys while a spelling and its candidates are shown. Letters, a non-repeated apostrophe and
     * Del edit the spelling on key-down; an uppercase letter chooses the highlighted candidate,
     * resets, and returns false so the letter gets default handling. Symbols commit the current
     * sentence plus the symbol, arrows move or page the highlight, digits choose on the current
     * page, Enter commits by mode, center and Space choose, and Back resets and hides.
     */
    protected boolean processStateInput(int keyChar, int keyCode, KeyEvent event,
                                        boolean realAction)
    {
        if ((keyChar >= 'a' && keyChar <= 'z') ||
           (keyChar == '\'' &&
            !mDecInfo.charBeforeCursorIsSeparator()) ||
           (keyCode == KeyEvent.KEYCODE_DEL)) {
          if (realAction) {
            return processSurfaceChange(keyChar, keyCode);
          }
        } else if (keyChar >= 'A' && keyChar <= 'Z') {
          chooseCandidate(-1);
          // Then parse as usual input.
          resetToIdleState(false);
          return false;
        } else {
          char symbol = ChineseSymbolMap.getChinesesSymbol(keyChar);
          if (symbol != 0) {
            if (realAction) {
              inputChineseSymbol(mDecInfo.getCurrentFullSent(mCandidatesContainer.getActiveCandiatePos()), symbol, true, ImeState.STATE_IDLE);
            }
          } else if (keyCode== KeyEvent.KEYCODE_DPAD_UP||keyCode==KeyEvent.KEYCODE_DPAD_DOWN||
                     keyCode==KeyEvent.KEYCODE_DPAD_LEFT||keyCode==KeyEvent.KEYCODE_DPAD_RIGHT){
            if (realAction) {
              if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                mCandidatesContainer.activeCurseBackward();
              } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                mCandidatesContainer.activeCurseForward();
              } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            	 // Up on the first page has nowhere to go, so on the QWERTY layout it switches to
            	 // editing the spelling in the composing view.
            	 if(!mCandidatesContainer.pageBackward(false, getActiveHighlightFlag())){
            	   if(Environment.getInstance().getPinyinImeSkbState() == Environment.PinyinImeSkbState.Pinyin_IME_QWERTY){
            	     mCandidatesContainer.enableActiveHighlight(false);
            	     changeToStateComposing(true);
                     updateComposingText(true);
            	   }
            	 }
              } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            	  mCandidatesContainer.pageForward(false, getActiveHighlightFlag());
              }
            }            
          } else if ((keyChar >= '0' && keyChar <= '9')){
            if (realAction) {
							int current_page = mCandidatesContainer.getCurrentPage();
              // Digits 1 to 9 select positions 0 to 8 on the current page and 0 selects position
              // 9. Example: '3' on a page starting at 20 chooses candidate 22, if the page has at
              // least 3 entries.
              int posInPage = ('0' == keyChar ) ?
								9 : (keyChar - '1');
              if (posInPage < mDecInfo.getCurrentPageSize(current_page)) {
                int activePos = posInPage + mDecInfo.getCurrentPageStart(current_page);
                if (activePos >= 0) {
                  chooseAndUpdate(activePos);
                }
              }
            }
          } else {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
              if (realAction) {
                // In normal-Enter state with nothing fixed, the bell pad chooses the highlighted
                // candidate and the QWERTY layout commits the raw spelling; with characters fixed,
                // both commit those and replay the rest. Otherwise the current sentence is
                // committed and Enter is sent.
                if (mInputModeSwitcher.isEnterNoramlState()) {
                   if (Environment.getInstance().getPinyinImeSkbState()==Environment.PinyinImeSkbState.Pinyin_IME_BELL) {
                    if(mDecInfo.mFixedLen==0)
                      chooseCandidate(-1);
                    else mDecInfo.resetDecodingCandidateAfterEnterKey();
                  } else {
                    if (mDecInfo.mFixedLen == 0) {
                      String commitText = mDecInfo.mSurface.toString();
                      commitResultText(commitText);
                      resetToIdleState(true);
                      }
                    else {
                       mDecInfo.resetDecodingCandidateAfterEnterKey();
                    }
                  }
                } else {
                String commitText = mDecInfo.getCurrentFullSent(mCandidatesContainer.getActiveCandiatePos());                
                commitResultText(commitText);
                if (mIsHardKeyEvent  && mHardKeyEvent != null
                    && hasEnterAction() == false) {
                  InputConnection ic = getCurrentInputConnection();
                  if (ic != null) {
                    ic.sendKeyEvent(mHardKeyEvent);
                  }
                } else {
                  sendKeyChar('\n');
                }
                resetToIdleState(true);
               }
              }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                keyCode == KeyEvent.KEYCODE_SPACE) {
              if (realAction) {
                chooseCandidate(-1);
              }
            } else if (keyCode == KeyEvent.KEYCODE_BACK) {
              if (realAction) {
                mNeedIgnoreBackKey = true;
                resetToIdleState(true);
                requestHideSelf(0);
              }
            } else {
              return false;
            }
          }
        }
        return true;
    }

  /**
   * Keys while predictions follow a commit; on key-up the keys it acts on are consumed and others
   * are not. A lowercase letter starts a new spelling, an uppercase letter resets and is left
   * unhandled, symbols commit, arrows move, Del resets, Back resets and hides, digits choose on
   * the page, Enter is sent before resetting, and Space sends a space unless a prediction is
   * highlighted.
   */
  protected boolean processStatePredict(int keyChar, int keyCode, KeyEvent event,
      boolean realAction) {
    boolean processed = false;
    if (keyCode == KeyEvent.KEYCODE_MENU) {
      return processed;
    } else {
      if (!realAction) {
        if ((keyChar >= 'a' && keyChar <= 'z') ||
             ChineseSymbolMap.getChinesesSymbol(keyChar) != 0) {
          return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP ||
            keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
            keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
            keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
            keyCode == KeyEvent.KEYCODE_DEL ||
            keyCode == KeyEvent.KEYCODE_BACK ||
            ((keyChar >= '1' && keyChar <= '9')) ||
            keyCode == KeyEvent.KEYCODE_ENTER ||
            keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
            keyCode == KeyEvent.KEYCODE_SPACE ) {
          return true;
        } else {
          return processed;
        }
      }
    }

    if (keyChar >= 'a' && keyChar <= 'z') {
      processed = true;
      // The state changes to input first so chooseAndUpdate runs a decoder search instead of
      // choosing a prediction.
      changeToStateInput(true);
      mDecInfo.addSplChar((char)keyChar, true);
      chooseAndUpdate(-1);
    } else if (keyChar >= 'A' && keyChar <= 'Z') {
      processed = false;
      resetToIdleState(false);
    } else {
      char symbol = ChineseSymbolMap.getChinesesSymbol(keyChar);
      if (symbol != 0) {
        processed = true;
        inputChineseSymbol("", symbol, true, ImeState.STATE_IDLE);
      } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP ||
                 keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
                 keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
                 keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ){
        processed = true;
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
          mCandidatesContainer.activeCurseBackward();
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
          mCandidatesContainer.activeCurseForward();
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
          mCandidatesContainer.pageBackward(false, getActiveHighlightFlag());
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
          mCandidatesContainer.pageForward(false, getActiveHighlightFlag());
        }
      } else if (keyCode == KeyEvent.KEYCODE_DEL){
        processed = true;
        resetToIdleState(false);
      } else if (keyCode == KeyEvent.KEYCODE_BACK){
        processed = true;
        mNeedIgnoreBackKey = true;
        resetToIdleState(false);
        requestHideSelf(0);
      } else if ((keyChar >= '0' && keyChar <= '9')) {
         processed = true;
         int posInPage = ('0' == keyChar) ?
							9 : (keyChar - '1');

         int current_page = mCandidatesContainer.getCurrentPage();
         if (posInPage < mDecInfo.getCurrentPageSize(current_page)) {
        	 int activePos = posInPage + mDecInfo.getCurrentPageStart(current_page);
             if (activePos >= 0) {
            	 chooseAndUpdate(activePos);
             }
           }
      } else if (keyCode== KeyEvent.KEYCODE_ENTER) {
          // Send key event to application
          processed = true;
          if (mIsHardKeyEvent  && mHardKeyEvent != null
              && hasEnterAction() == false) {
            InputConnection ic = getCurrentInputConnection();
            if (ic != null) {
              ic.sendKeyEvent(mHardKeyEvent);
            }
          } else {
            sendKeyChar('\n');
          }
          resetToIdleState(false);
      } else if (keyCode == KeyEvent.KEYCODE_SPACE &&
              !mCandidatesContainer.isActiveHighlighted()) {
          // Send key event to application
          processed = true;
          if (mIsHardKeyEvent  && mHardKeyEvent != null
              && hasEnterAction() == false) {
            InputConnection ic = getCurrentInputConnection();
            if (ic != null) {
              ic.sendKeyEvent(mHardKeyEvent);
            }
          } else {
            sendKeyChar(' ');
          }
          resetToIdleState(false);
      } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                 keyCode == KeyEvent.KEYCODE_SPACE ||
                 keyCode == KeyEvent.KEYCODE_ENTER) {
        // Choose a candidate
        processed = true;
		    // Enter and unhighlighted Space are caught above, so only center or Space with a
		    // highlighted prediction reaches here.
		    chooseCandidate(-1);
      }
    }
    return processed;
  }

  /**
   * Keys while editing the spelling in the composing view. Down returns to candidate input unless
   * the selection is finished, left and right move the composing cursor, normal Enter, center or
   * Space commit the text matching the view's status, application Enter commits and also sends
   * Enter, Back resets and hides, and other keys edit the spelling.
   */
  protected boolean processStateEditComposing(int keyChar, int keyCode, KeyEvent event,
      boolean realAction) {
    boolean processed = false;
    if (keyCode == KeyEvent.KEYCODE_MENU) {
      return processed;
    } else {
      if (!realAction) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
            keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
            keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
            (keyCode == KeyEvent.KEYCODE_ENTER &&
                 mInputModeSwitcher.isEnterNoramlState()) ||
            keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
            keyCode == KeyEvent.KEYCODE_SPACE ||
            (keyCode == KeyEvent.KEYCODE_ENTER &&
                !mInputModeSwitcher.isEnterNoramlState()) ||
            keyCode == KeyEvent.KEYCODE_BACK) {
          return true;
        } else {
          return processed;
        }
      }
    }

    if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
      processed = true;
      if (!mDecInfo.selectionFinished()) {
        changeToStateInput(true);
      }
    } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
        keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
      processed = true;
      mComposingView.moveCursor(keyCode);
    } else if ((keyCode == KeyEvent.KEYCODE_ENTER &&
                mInputModeSwitcher.isEnterNoramlState()) ||
        keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
        keyCode == KeyEvent.KEYCODE_SPACE) {
      processed = true;
      ComposingView.ComposingStatus cmpsvStatus = mComposingView.getComposingStatus();
      // The raw and pinyin views commit their text unless it is a unicode command; any other view
      // commits the composing string directly.
      if (cmpsvStatus == ComposingView.ComposingStatus.SHOW_STRING_LOWERCASE) {
        String str = mDecInfo.mSurface.toString();
        if (!tryInputRawUnicode(str))
          commitResultText(str);
      } else if (cmpsvStatus == ComposingView.ComposingStatus.EDIT_PINYIN) {
        String str = mDecInfo.getComposingStr();
        if (!tryInputRawUnicode(str))
          commitResultText(str);
      } else {
        commitResultText(mDecInfo.getComposingStr());
      }

      resetToIdleState(false);
    } else if ( (keyCode == KeyEvent.KEYCODE_ENTER &&
                 !mInputModeSwitcher.isEnterNoramlState())) {
      // Application dependent Mode.

      String retStr;
      if (!mDecInfo.isCandidatesListEmpty()) {
        retStr = mDecInfo.getCurrentFullSent(mCandidatesContainer.getActiveCandiatePos());
      } else {
        retStr = mDecInfo.getComposingStr();
      }

      commitResultText(retStr);
      if (mIsHardKeyEvent  && mHardKeyEvent != null
          && hasEnterAction() == false) {
        InputConnection ic = getCurrentInputConnection();
        if (ic != null) {
          ic.sendKeyEvent(mHardKeyEvent);
        }
      } else {
        sendKeyChar('\n');
      }
      resetToIdleState(false);
      return true;
   } else if (keyCode == KeyEvent.KEYCODE_BACK) {
      resetToIdleState(false);
      requestHideSelf(0);
      mNeedIgnoreBackKey = true;
      return true;
    } else {
      processed = processSurfaceChange(keyChar, keyCode);
      return processed;
    }

    return processed;
  }

  /**
   * Treats text longer than seven characters as a command. "unicode" followed by a decimal or
   * 0x-prefixed hexadecimal number commits that code point, so "unicode65" commits "A"; a value of
   * 0 or less commits nothing but still counts as handled, and an unparsable or invalid number
   * returns false. Text ending in "unicode" instead commits the hexadecimal codes of the preceding
   * characters, so "abunicode" gives "0x61 0x62".
   */
  protected boolean tryInputRawUnicode(String str) {
    // Input unicode
    if (str.length() > 7) {
      if (str.substring(0, 7).compareTo("unicode") == 0) {
        try {
          String digitStr = str.substring(7);
          int start = 0;
          int radix = 10;
          if (digitStr.length() > 2 && digitStr.charAt(0) == '0' && digitStr.charAt(1) == 'x') {
            start = 2;
            radix = 16;
          }
          int unicode = Integer.parseInt(digitStr.substring(start), radix);
          if (unicode > 0) {
            commitResultText(new String(Character.toChars(unicode)));
          }
          return true;
        } catch(IllegalArgumentException nfe) {
          return false;
        }
      } else if (str.substring(str.length() - 7, str.length()).compareTo("unicode") == 0) {
        String resultStr = "";
        for (int pos = 0; pos < str.length() - 7; pos++) {
          if (pos > 0)
            resultStr = resultStr + " ";
          resultStr = resultStr + "0x" + Integer.toHexString(str.charAt(pos));
        }
        commitResultText(resultStr);
        return true;
      }
    }
    return false;
  }

  /**
   * Applies one key to the spelling and searches again; when the spelling is full every key but
   * Del is consumed without effect. Letters and a non-repeated apostrophe are always added, digits
   * and spaces only while composing. In composing state a letter key whose character is not a
   * letter is taken from its key code, so KEYCODE_C gives 'c'. Del marks a deletion and, when the
   * marked character is a separator, recomputes the slider-bar position before searching.
   */
  protected boolean processSurfaceChange(int keyChar, int keyCode) {
    boolean processed = true;
    if (mDecInfo.isSplStrFull() && KeyEvent.KEYCODE_DEL != keyCode) {
      return processed;
    }

    if ((keyChar >= 'a' && keyChar <= 'z') ||
          (keyChar == '\'' &&
            !mDecInfo.charBeforeCursorIsSeparator()) ||
            (((keyChar >= '0' && keyChar <= '9') ||
              keyChar == ' ') &&
              ImeState.STATE_COMPOSING == mImeState)) {
      mDecInfo.addSplChar((char)keyChar, false);
      chooseAndUpdate(-1);
    } else if ((mImeState == ImeState.STATE_COMPOSING) && (keyCode >= KeyEvent.KEYCODE_A) && (keyCode <= KeyEvent.KEYCODE_Z)){
      char altChar = (char)(keyCode +'a'-KeyEvent.KEYCODE_A);
      mDecInfo.addSplChar(altChar, false);
      chooseAndUpdate(-1);
    } else if (keyCode == KeyEvent.KEYCODE_DEL) {
      mDecInfo.prepareDeleteBeforeCursor();
      String delChar="";
      if((mDecInfo.mPosDelSpl >= 0)&&(mDecInfo.mPosDelSpl < mDecInfo.mSurface.length()))delChar+=mDecInfo.mSurface.charAt(mDecInfo.mPosDelSpl);
      if( delChar.compareTo("\'")==0){
          mDecInfo.resetPinyinFixedFromSilderbar(true);
        }
      mDecInfo.mDelFlag=true;
      chooseAndUpdate(-1);
    } else {
      processed = false;
    }

    return processed;
  }

  /**
   * Feeds one replayed key code into the spelling without keypad mapping and searches again.
   * Letters in either case, digits, spaces and a non-repeated apostrophe are inserted; any other
   * value, including an apostrophe right after a separator, deletes before the cursor. A full
   * spelling swallows the key.
   */
  public boolean processSurfaceChangeAfterGesture(int keyChar) {
    if (mDecInfo.isSplStrFull()) {
      return true;
    }

    if ((keyChar >= 'a' && keyChar <= 'z') ||
        (keyChar >= 'A' && keyChar <= 'Z') ||
          (keyChar == '\'' &&
            !mDecInfo.charBeforeCursorIsSeparator()) ||
            ((keyChar >= '0' && keyChar <= '9') ||
              keyChar == ' ') ) {
      mDecInfo.addSplCharAfterGesture((char)keyChar, false);
      chooseAndUpdate(-1);
    } else {
      mDecInfo.prepareDeleteBeforeCursor();
      chooseAndUpdate(-1);
    }

    return true;
  }

  /**
   * Only the state and the keyboard's candidate mode change; the candidate window is left as it
   * is.
   */
  protected void changeToStateComposing(boolean updateUi) {
    mImeState = ImeState.STATE_COMPOSING;
    if (updateUi && mSkbContainer != null && mSkbContainer.isShown())
      mSkbContainer.toggleCandidateMode(true);
  }

  /**
   * With updateUi set, also shows the candidate window together with the composing view.
   */
  protected void changeToStateInput(boolean updateUi) {
    mImeState = ImeState.STATE_INPUT;
    if (updateUi){
      if (mSkbContainer != null && mSkbContainer.isShown())
        mSkbContainer.toggleCandidateMode(true);
      showCandidateWindow(true);
    }
  }

    // To simulate key events by software. This is usually used in STATE_IDLE
    // state.
  protected void simulateKeyEventDownUp(int keyCode) {
    InputConnection ic = getCurrentInputConnection();
    if(ic == null) return;
    ic.sendKeyEvent(
        new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    ic.sendKeyEvent(
        new KeyEvent(KeyEvent.ACTION_UP, keyCode));
  }

  /**
   * Editors with input type 0 receive the text one character at a time; others get it in one
   * commit. The composing view is then hidden, which needs mSkbContainer whenever the composing
   * view exists.
   */
  public void commitResultText(String resultText) {
    InputConnection ic = getCurrentInputConnection();
    if (null != ic) {
	 	EditorInfo ei = getCurrentInputEditorInfo();
	 	if ( ei != null && ei.inputType != 0) {
	 		ic.commitText(resultText, 1);
	 	} else {
	 		for ( int i = 0; i < resultText.length(); i++) {
	 			CharSequence singleChar = resultText.subSequence(i, i+1);
	 			ic.commitText(singleChar, 1);
	 		}
	 	}
    }
    if (null != mComposingView) {
      mComposingView.setVisibility(View.INVISIBLE);
      mComposingView.invalidate();
      mSkbContainer.toggleEnterKey(false);
    }
  }

  /**
   * Shows or hides the composing view, keeping QWERTY key highlighting in step with the composing
   * string; both the composing view and the keyboard container must exist.
   */
  protected void  updateComposingText(boolean visible) {
    if( !visible ){
      mComposingView.setVisibility(View.INVISIBLE);
      if (Environment.getInstance().getPinyinImeSkbState()==Environment.PinyinImeSkbState.Pinyin_IME_QWERTY) {
          mComposingView.setHighlightKeysNull();
      }
      mSkbContainer.toggleEnterKey(false);
    } else {
      if (Environment.getInstance().getPinyinImeSkbState()==Environment.PinyinImeSkbState.Pinyin_IME_QWERTY) {
        mComposingView.addHighlightKey(mDecInfo.getHighlightKeyComposingStr());
      }
      mComposingView.setDecodingInfo(mDecInfo, mImeState);
      mComposingView.setVisibility(View.VISIBLE);
      mSkbContainer.toggleEnterKey(true);
    }
    mComposingView.invalidate();
  }

  /**
   * Commits preEdit followed by a full-width comma or ideographic full stop; any other key does
   * nothing at all, state included.
   */
  protected void inputCommaPeriod(String preEdit, int keyChar, boolean dismissCandWindow, ImeState nextState) {
    String finalStr;
    if (keyChar == ',') {
      finalStr = preEdit + "，";
    } else if (keyChar == '.') {
      finalStr = preEdit + "。";
    } else {
      return;
    }

    commitResultText(finalStr);
    if (dismissCandWindow)
      resetCandidateWindow();

    mImeState = nextState;
  }

  /**
   * A zero symbol commits nothing and keeps the state.
   */
  protected void inputChineseSymbol(String preEdit, char symbol, boolean dismissCandWindow,  ImeState nextState) {
    if (symbol != 0) {
      commitResultText(preEdit + symbol);
      if (dismissCandWindow)
        resetCandidateWindow();

      mImeState = nextState;
    }
  }

  /**
   * Does nothing when already idle, even with resetInlineText set. Otherwise clears the decoding
   * state and composing view, optionally commits an empty string, empties the candidate window,
   * and on the bell pad clears the indicator suggestions.
   */
  protected void resetToIdleState(boolean resetInlineText) {
    if (ImeState.STATE_IDLE != mImeState) {
      mImeState = ImeState.STATE_IDLE;
      mDecInfo.reset();
      if (null != mComposingView) {
        mComposingView.reset();
      }

      if (resetInlineText){
        commitResultText("");
      }

      resetCandidateWindow();
      if (Environment.getInstance().getPinyinImeSkbState()==Environment.PinyinImeSkbState.Pinyin_IME_BELL){
        if(mSkbContainer != null && mSkbContainer.getIndicatorFlipper() != null){
          for(int i = 0; i < mSkbContainer.getIndicatorFlipper().getChildCount() ;i ++){
            PinyinIndicatorView iv = (PinyinIndicatorView)mSkbContainer.getIndicatorFlipper().getChildAt(i);
            if(iv != null)
              iv.setSuggestions(null);
          }
        }
      }
    }
  }

    /**
     * Turns a position on the displayed page into a candidate id by adding that page's start, so
     * item 3 on a page starting at 40 is id 43, and passes it with the selected text to
     * resetDecodingCandidate.
     */
    protected void chooseAndAllUpdateByGesture(int clickedItem,String SelectedStr) {
      if (mCandidatesContainer != null) {
        int pageNo = mCandidatesContainer.getCurrentViewinDis().mPageNo;
        int candId= clickedItem + mDecInfo.mPageStart.get(pageNo);
        mDecInfo.resetDecodingCandidate(candId, SelectedStr);
      }
    }

    /**
     * Variant of chooseAndUpdate for a partly selected candidate: prediction state uses the
     * selected text, there is no completion-state branch, and a finished selection switches to
     * composing instead of committing.
     */
    protected void chooseAndUpdatePartialSelected(int candId, String selectedStr) {
    if (!mInputModeSwitcher.isChineseText()) {
      String choice = mDecInfo.getCandidate(candId);
      if (null != choice) {
        commitResultText(choice);
      }
      resetToIdleState(false);
    } else {
      if (ImeState.STATE_PREDICT != mImeState) {
          mDecInfo.chooseDecodingCandidate(candId);
      } else {
        mDecInfo.choosePredictChoicePartialSelected(candId, selectedStr);
      }

      if (mDecInfo.getComposingStr().length() > 0) {
        String resultStr = mDecInfo.getComposingStrActivePart();
        if ( (candId >= 0) && mDecInfo.canDoPrediction()) {
          commitResultText(resultStr);
          mImeState = ImeState.STATE_PREDICT;
          if (mSkbContainer != null && mSkbContainer.isShown())
            mSkbContainer.toggleCandidateMode(false);
          if (Settings.getPrediction()) {
            // get prediction list
            InputConnection ic = getCurrentInputConnection();
            if (ic != null) {
              CharSequence cs = ic.getTextBeforeCursor(6, 0);
              if (null != cs){
                mDecInfo.preparePredicts(cs);
              }
            }
          } else {
            mDecInfo.resetCandidates();
          }
          if (mDecInfo.mCandidatesList.size() > 0) {
              showCandidateWindow(false);
          } else {
            // no prediction choice
            resetToIdleState(false);
          }
        } else {
          if (ImeState.STATE_IDLE == mImeState) {
            if (mDecInfo.getSplStrDecodedLen() == 0){
              changeToStateComposing(true);
            } else {
              changeToStateInput(true);
            }
          } else if (mDecInfo.selectionFinished()) {
            changeToStateComposing(true);
          }
          showCandidateWindow(true);
        }
      } else {
        resetToIdleState(false);
      }
    }
  }  
  /**
   * Applies a choice or a new search and moves the state machine. In completion state it commits
   * the completion; outside Chinese text it commits the candidate and resets. Otherwise the
   * decoder or prediction step runs; an empty composing string means idle, an explicit choice that
   * fixes everything is committed and followed by predictions or a reset, and a plain search goes
   * from idle to composing when nothing decoded or to input otherwise.
   */
  protected void chooseAndUpdate(int candId) {
    if (ImeState.STATE_APP_COMPLETION == mImeState) {
      chooseAppCompletion(candId);
    } else if (!mInputModeSwitcher.isChineseText()) {
      String choice = mDecInfo.getCandidate(candId);
      if (null != choice) {
        commitResultText(choice);
      }
      resetToIdleState(false);
    } else {
      if (ImeState.STATE_PREDICT != mImeState) {
        mDecInfo.chooseDecodingCandidate(candId);
      } else {
        mDecInfo.choosePredictChoice(candId);
      }

      if (mDecInfo.getComposingStr().length() > 0) {
        String resultStr = mDecInfo.getComposingStrActivePart();
        // Predictions follow only an explicit choice, not a search with candId -1.
        if ( (candId >= 0) && mDecInfo.canDoPrediction()) {
          commitResultText(resultStr);
          mImeState = ImeState.STATE_PREDICT;
          if (mSkbContainer != null && mSkbContainer.isShown()) {
            mSkbContainer.toggleCandidateMode(false);
          }

          if (Settings.getPrediction()) {
            // get prediction list
            InputConnection ic = getCurrentInputConnection();
            if (ic != null) {
              // Up to six characters before the cursor are the context for the prediction query.
              CharSequence cs = ic.getTextBeforeCursor(6, 0);
              if (null != cs){
                mDecInfo.preparePredicts(cs);
              }
            }
          } else {
            mDecInfo.resetCandidates();
          }

          if (mDecInfo.mCandidatesList.size() > 0) {
 
          showCandidateWindow(false);
          } else {
            // no prediction choice
            resetToIdleState(false);
          }
        } else {
          boolean showComposingView = true;
          if (ImeState.STATE_IDLE == mImeState) {
            if (mDecInfo.getSplStrDecodedLen() == 0){
              changeToStateComposing(true);
            } else {
              changeToStateInput(true);
            }
          } else if (mDecInfo.selectionFinished()) {
            mDecInfo.resetCandidates();
            if (ImeState.STATE_INPUT == mImeState) {
              // In input state a finished selection with fixed characters is committed and the
              // state reset; without fixed characters it switches to composing to edit the
              // spelling.
              if (mDecInfo.getFixedLen() > 0) {
                commitResultText(mDecInfo.getComposingStr());
                resetToIdleState(true);
                showComposingView = false;
              } else {
                changeToStateComposing(true);
              }
            }
          }
          showCandidateWindow(showComposingView);
        }
      } else {
        resetToIdleState(false);
      }
    }
  }
 
  /**
   * -1 means the highlighted candidate; when none is highlighted nothing is chosen.
   */
  protected void chooseCandidate(int activeCandNo) {
    if (activeCandNo < 0) {
      activeCandNo = mCandidatesContainer.getActiveCandiatePos();
    }
    if (activeCandNo >= 0) {
      chooseAndUpdate(activeCandNo);
    }
  }

  public CandidatesContainer getCandidatesContainer() {
    return mCandidatesContainer;
  }

  public CandidateView getCurrentViewinDis()
  {
    return mCandidatesContainer.getCurrentViewinDis();
  }

  
  /**
   * Switch keys change the input method, except that the language switch is ignored on the bell
   * pad; Shift toggles, the symbol key reports what symbolSwitch returns, and other codes are left
   * unhandled.
   */
  protected boolean processSwitchKey(int keyCode, boolean realAction) {
    boolean processed = true;
    if (keyCode == KEYCODE_SWITCH) {
      switchInputMethod(IMID.NEXTLAYOUT);
    } else if (keyCode == SWITCHLANG_KEY) {
      if ( Environment.getInstance().getPinyinImeSkbState() != 
           Environment.PinyinImeSkbState.Pinyin_IME_BELL ) 
      switchInputMethod(IMID.NEXTLANGUAGE);
    } else if (keyCode == SWITCH_ITAP) {
      switchInputMethod(IMID.BELLPAD_ITAP);              
    } else if (keyCode == SWITCH_TAP) {
      switchInputMethod(IMID.BELLPAD_TAP);      
    } else if (keyCode == SWITCH_NUM) {
      switchInputMethod(IMID.NUMERIC);                
    } else if (keyCode == KEYCODE_SHIFT) {
      handleShift();
    } else if (keyCode == KEYCODE_SYMBOL) {
      processed = symbolSwitch();
    } else {
      processed = false;
    }
    return processed;
  }
  
  /**
   * Toggles the global lock state on KEYCODE_LOCK; any other code is not handled.
   */
  protected boolean processLockKey(int keyCode, boolean realAction) {
    boolean processed = true;
    if (keyCode == KEYCODE_LOCK) {      
      if (Environment.getInstance().getLockState() == true) {
        Environment.getInstance().setLockState(false);
      } else {
        Environment.getInstance().setLockState(true);
      }
    } else {
      processed = false;
    }
    return processed;
  }
  
  /**
   * True when the editor is a text field with an e-mail or web e-mail variation.
   */
  private boolean isEmailMode() {
    boolean yes = false;
    EditorInfo ei = getCurrentInputEditorInfo();

    if (ei != null) {
      final int variation = ei.inputType & InputType.TYPE_MASK_VARIATION;
      final int clazz = ei.inputType & InputType.TYPE_MASK_CLASS;


      if ((variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS ||
            variation == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS) &&
            clazz == InputType.TYPE_CLASS_TEXT) {
        yes = true;
      }
    }
    return yes;
  }

  /**
   * True when the editor is a text field with the URI variation.
   */
  private boolean isUriMode() {
    boolean yes = false;
    EditorInfo ei = getCurrentInputEditorInfo();

    if (ei != null) {
      final int variation = ei.inputType & InputType.TYPE_MASK_VARIATION;
      final int clazz = ei.inputType & InputType.TYPE_MASK_CLASS;
      if (variation == InputType.TYPE_TEXT_VARIATION_URI &&
          clazz == InputType.TYPE_CLASS_TEXT) {
        yes = true;
      }
    }
    return yes;
  }
  // Input a Chinese comma or period, or '.' and '@' in email fields
  protected void inputCommaSymbol(int keyChar){
    // The pending sentence is committed before the punctuation unless it is null or already
    // entirely fixed. A period first deletes the character before the cursor, which after a comma
    // press within the toggle window is that comma. The edit is batched so the editor sees one
    // change, and the state returns to idle even without a connection.
    String finalStr;
    String preEdit = mDecInfo.getFullSent();
    String s0,s2;

    if(isEmailMode()){
      s0 = ".";
    } else {
      s0 = "，";
    }
    if(isEmailMode()){
      s2 = "@" ;
    } else {
      s2 = "。";
    }
  
    if(preEdit == null || mDecInfo.getFullSent().length() == mDecInfo.getFixedLen() ) {
      preEdit = "";
    }

    InputConnection ic = getCurrentInputConnection();
    if (ic != null) {
    ic.beginBatchEdit();

    if (keyChar == ',') {
        finalStr = preEdit + s0;
      } else if (keyChar == '.'){
        finalStr = preEdit + s2;
        ic.deleteSurroundingText(1, 0);
      } else {
        finalStr = preEdit;
      }
    ic.commitText(finalStr, finalStr.length());
    ic.endBatchEdit();
    }
    resetToIdleState(false);
  }
  
  /**
   * Trace: the time-out flag starts false, so the first press takes the toggle branch with ',' and
   * commits a comma, then arms '.'. A second press within 800 ms commits a period in place of the
   * comma and arms ','. Once 800 ms pass without a press, the next press starts again from a
   * comma. Any other key resets to ',' and cancels the timer.
   */
  protected boolean processCommaKey(int keyCode, boolean realAction) {
    boolean processed = true;
    if (keyCode == KEYCODE_COMMA) {
    	if (!mCommaChangeTimer.isTimeOut()) {
        inputCommaSymbol(mCurrentKeyChar);               
        if (mCurrentKeyChar == ',') {
    		  mCurrentKeyChar = '.';
    	  } else {
    		  mCurrentKeyChar = ',';
    	  }                    
        mCommaChangeTimer.startTimer();    		  
    	} else {
    		mCurrentKeyChar = ',';
    		inputCommaSymbol(mCurrentKeyChar);               		
    		mCurrentKeyChar = '.';        
    		mCommaChangeTimer.startTimer();
    	}      
    } else {
    	mCurrentKeyChar = ',';
    	mCommaChangeTimer.removeTimer();
    	processed = false;
    }
    return processed;
  }

  /**
   * Flips the keyboard's shift state; nothing happens without a keyboard container.
   */
  private void handleShift() {
    if ( mSkbContainer != null )
      mSkbContainer.setShifted( !mSkbContainer.isShifted() );
  }
  
  /**
   * Calls switchHintOn on the keyboard and returns true only when isSymbolKeyboardSwitchNeeded is
   * false; without a keyboard container it returns false.
   */
  private boolean symbolSwitch() {
    boolean processed = false;
    if (mSkbContainer != null) {
      mSkbContainer.switchHintOn();
      if (mSkbContainer.isSymbolKeyboardSwitchNeeded() == false) {
        processed = true;
      }
    }
    return processed;
  }
    
  public void responseSoftKeyEvent(SoftKey sKey) {
  }

  /**
   * Shows the candidates view and lays out the keyboard first; with no candidates container the
   * state drops to idle. Otherwise the composing text is updated, QWERTY highlighting is cleared
   * when there is nothing to show, the candidates are drawn with the current highlight rule, and
   * the floating window is posted to be placed on a later pass of the message loop.
   */
  protected void showCandidateWindow(boolean showComposingView) {
    if (mEnvironment.needDebug()) {
      Log.d(TAG, "Candidates window is shown. Parent = "
          + mCandidatesContainer);
    }
    setCandidatesViewShown(true);
    if (null != mSkbContainer) {
      mSkbContainer.updateChSkbLayout(showComposingView);
      mSkbContainer.requestLayout();

    }
      
    if (null == mCandidatesContainer) {
      resetToIdleState(false);
    } else {
      updateComposingText(showComposingView);
      if (Environment.getInstance().getPinyinImeSkbState()==Environment.PinyinImeSkbState.Pinyin_IME_QWERTY && 
                             mDecInfo.isCandidatesListEmpty() &&  
                             (null == mDecInfo.mComposingStrDisplay||
                             mDecInfo.mComposingStrDisplay.length()==0))
      {
        mComposingView.setHighlightKeysNull(); 
      }

      mCandidatesContainer.showCandidates(mDecInfo, getActiveHighlightFlag());
      mFloatingWindowTimer.postShowFloatingWindow();
    }
  }

  /**
   * Failures while closing the floating window are logged and ignored so the rest still runs; the
   * balloon hint is closed and its timer removed, then the candidates view is hidden.
   */
  protected void dismissCandidateWindow() {
    if (mEnvironment.needDebug()) {
      Log.d(TAG, "Candidates window is to be dismissed");
    }
    if (null != mCandidatesContainer) {
      try {
        mFloatingWindowTimer.cancelShowing();
        mFloatingWindow.dismiss();
      } catch (Exception ex) {
        Log.e(TAG, "Fail to show the PopupWindow.");
      }
      if (mCandidatesContainer.getCurrentCV() != null &&
         mCandidatesContainer.getCurrentCV().getBalloonHint()!=null) {
        mCandidatesContainer.getCurrentCV().getBalloonHint().dismiss();
        mCandidatesContainer.getCurrentCV().getBalloonHint().removeTimer();      }
      setCandidatesViewShown(false);
      if (null != mSkbContainer && mSkbContainer.isShown())
        mSkbContainer.toggleCandidateMode(false);
    }
  }
  
  /**
   * Clears the cached candidates and, if the container is still shown, redraws it empty; unlike
   * dismissCandidateWindow it does not hide the view.
   */
  protected void resetCandidateWindow() {
    if(mEnvironment.needDebug()){
      Log.d(TAG, "Candidates window is to be reset");
    }
    if (null != mCandidatesContainer) {
      try {
        mFloatingWindowTimer.cancelShowing();
        mFloatingWindow.dismiss();
      } catch (Exception ex) {
        Log.e(TAG, "Fail to show the PopupWindow.");
      }
      if (null != mSkbContainer && mSkbContainer.isShown()){
        mSkbContainer.toggleCandidateMode(false);
      }

      mDecInfo.resetCandidates();
      if (mCandidatesContainer != null && mCandidatesContainer.isShown()) {
        showCandidateWindow(false);
      }
    }
  }

  /**
   * Hides the icon for a non-positive id, or when there is no editor or its input type is 0.
   */
  protected void updateIcon(int iconId) {
    EditorInfo ei = getCurrentInputEditorInfo();
    boolean isNullEditor = false;
    if (ei == null || ei.inputType == 0) {
      isNullEditor = true;
    }
    if ( iconId <= 0 || isNullEditor) {
      hideStatusIcon();
    } else {
      showStatusIcon(iconId);
    }
  }
  /**
   * Reads sound, vibration and fuzzy settings, pushes fuzzy spelling and dynamic word frequency to
   * the decoder when it is connected, and passes sound and vibration to the keyboard.
   */
  protected void updateSettings() {
    mbSound = getImeCfgBool(SETTINGS.KEY_SOUND);
    mbVibrate = getImeCfgBool(SETTINGS.KEY_VIBRATE);
    mFuzzyCfg = getImeCfgInt(SETTINGS.FUZZY_PINYIN);
    try {
      if (mDecInfo != null && mDecInfo.mIPinyinDecoderService != null) {
        mDecInfo.mIPinyinDecoderService.imSetFuzzySpellingSettings(mFuzzyCfg);
        mDecInfo.mIPinyinDecoderService.imEnableDynamicWordFreq(mbDynamicFreq);
        if (mEnvironment.needDebug()) {
          Log.d(TAG, "[PPY] feature 'dynamic word freq' is enabled: " + mbDynamicFreq);
        }
      }
    } catch (RemoteException ex) {
      Log.w(TAG, "PinyinDecoderService died", ex);
    }
    if (mSkbContainer != null)
      mSkbContainer.updateSkbSettings(mbVibrate, mbSound);
  }

  /**
   * Re-checks navigation for each new input and closes the candidate window when there is no
   * editor or its input type is 0.
   */
  @Override
  public void onStartInput(EditorInfo editorInfo, boolean restarting) {
      checkNavigation();

    if (editorInfo == null || editorInfo.inputType == 0) {
      dismissCandidateWindow();
    }
  }

  /**
   * The input mode is chosen from the editor first, then the state is reset and the keyboard
   * updated; mSkbContainer must exist by now.
   */
  @Override
  public void onStartInputView(EditorInfo editorInfo, boolean restarting) {
    if (mEnvironment.needDebug()) {
      Log.d(TAG, "onStartInputView "
          + " contentType: " + String.valueOf(editorInfo.inputType)
          + " Restarting:" + String.valueOf(restarting));
    }
    updateIcon(mInputModeSwitcher.requestInputWithSkb(editorInfo));
    resetToIdleState(false);
    mSkbContainer.updateInputMode();
    mSkbContainer.updateSkbSettings(mbVibrate, mbSound);
    setCandidatesViewShown(false);
    mIsLeftQuote = true;

    checkNavigation();
  }

  /**
   * Closes popups and resets the keyboard, then drops the spelling without committing it.
   */
  @Override
  public void onFinishInputView(boolean finishingInput) {
    if (mEnvironment.needDebug()) {
      Log.d(TAG, "onFinishInputView.");
    }
    dismissPopups();
    if (mSkbContainer != null) {
      mSkbContainer.onResetKeyboard();
      if (mSkbContainer.isShifted())
        mSkbContainer.setShifted(false);
      mSkbContainer.updateChSkbLayout(false);
    }

    resetToIdleState(false);

    super.onFinishInputView(finishingInput);
  }
  /**
   * Closes keyboard popups, resets the pinyin indicator, and closes the candidates balloon with
   * its timer.
   */
  void dismissPopups() {
    if (mSkbContainer != null) {
      mSkbContainer.dismissPopups();
      mSkbContainer.resetPinyinIndicatorView();
    }
    if (mCandidatesBalloon != null) {
      mCandidatesBalloon.dismiss();
      mCandidatesBalloon.removeTimer();
    }
  }

  /**
   * Unlike onFinishInputView, this commits an empty string when leaving a non-idle state, then
   * clears and hides the candidate window.
   */
  @Override
  public void onFinishInput() {
    if (mEnvironment.needDebug()) {
      Log.d(TAG, "onFinishInput.");
    }
    if (null != mSkbContainer) {
      mSkbContainer.onResetKeyboard();
      if (mSkbContainer.isShifted())
        mSkbContainer.setShifted(false);
    }
    updateIcon(0);
    resetToIdleState(true);
    resetCandidateWindow();
    dismissCandidateWindow();
    super.onFinishInput();
  }
  /**
   * Outside fullscreen the content inset is set to the visible inset, so the application's content
   * is resized around the whole visible input area.
   */
  @Override
  public void onComputeInsets(InputMethodService.Insets outInsets) {
    super.onComputeInsets(outInsets);
    if (!isFullscreenMode()) {
      outInsets.contentTopInsets = outInsets.visibleTopInsets;
    }
  }

  @Override
  public void onFinishCandidatesView(boolean finishingInput) {
    if (mEnvironment.needDebug()) {
      Log.d(TAG, "onFinishCandidateView.");
    }
    resetToIdleState(false);
    super.onFinishCandidatesView(finishingInput);
  }

  /**
   * Acts only in fullscreen with the keyboard shown. Completions replace the candidates outside
   * Chinese text or when idle or predicting, never over a spelling being typed; an empty or null
   * list clears the candidates in those states or in completion state.
   */
  @Override
  public void onDisplayCompletions(CompletionInfo[] completions) {
    if (isFullscreenMode() && mSkbContainer != null && mSkbContainer.isShown()) {
      if (null != completions && completions.length > 0) {
        if (!mInputModeSwitcher.isChineseText() ||
            ImeState.STATE_IDLE == mImeState ||
            ImeState.STATE_PREDICT == mImeState) {
          mImeState = ImeState.STATE_APP_COMPLETION;
          mDecInfo.prepareAppCompletions(completions);
          showCandidateWindow(false);
        }
      } else {
        if (!mInputModeSwitcher.isChineseText() ||
            ImeState.STATE_IDLE == mImeState ||
            ImeState.STATE_APP_COMPLETION == mImeState) {
          mImeState = ImeState.STATE_IDLE;
          mDecInfo.resetCandidates();
          showCandidateWindow(false);
        }
      }
    }
  }

  /**
   * Touch after partial selection: in composing state it returns to candidate input, in input or
   * prediction state it chooses the given or highlighted candidate with the selected text, and in
   * completion state it commits that completion and resets.
   */
  protected void onChoiceTouchedPartialSelected(int activeCandNo, String selectedStr) {
      if(mImeState == ImeState.STATE_COMPOSING){
        changeToStateInput(true);
      } else if(mImeState == ImeState.STATE_INPUT || mImeState == ImeState.STATE_PREDICT) {
        if (activeCandNo < 0) {
          activeCandNo = mCandidatesContainer.getActiveCandiatePos();
        }

        if (activeCandNo >= 0) {
          chooseAndUpdatePartialSelected(activeCandNo, selectedStr);
        }
      } else if (mImeState == ImeState.STATE_APP_COMPLETION) {
        if (null != mDecInfo.mAppCompletions &&
            activeCandNo >= 0 &&
            activeCandNo < mDecInfo.mAppCompletions.length) {
          CompletionInfo ci = mDecInfo.mAppCompletions[activeCandNo];
          if (null != ci) {
            InputConnection ic = getCurrentInputConnection();
            if (null != ic) {
              ic.commitCompletion(ci);
            }
          }
        }
        resetToIdleState(false);
      }
    }

  /**
   * A touch in composing state returns to candidate input instead of choosing.
   */
  protected void onChoiceTouched(int activeCandNo) {
    if(mImeState == ImeState.STATE_COMPOSING){
      changeToStateInput(true);
    } else if(mImeState == ImeState.STATE_INPUT ||
        mImeState == ImeState.STATE_PREDICT ||
        mImeState == ImeState.STATE_APP_COMPLETION) {
      chooseCandidate(activeCandNo);
    }
  }

  /**
   * Binds the decoder service: on connection it stores the interface in mDecInfo, sets the
   * key-mapping mode that addSplChar checks, and pushes the settings. Key events are ignored until
   * this has run.
   */
  public class PinyinDecoderServiceConnection implements ServiceConnection {
    private boolean mKeyMappingMode = false;

    PinyinDecoderServiceConnection() {
      mKeyMappingMode = false;
    }

    PinyinDecoderServiceConnection(boolean keymapping) {
      mKeyMappingMode = keymapping;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // After onDestroy mDecInfo is null, so a late connection is dropped.
      if (mDecInfo == null) {
        Log.w(TAG, "mDecInfo is null, the service must be already destroyed!");
        return;
      }
      mDecInfo.mIPinyinDecoderService = IPinyinDecoderService.Stub.asInterface(service);
      if (mDecInfo.mIPinyinDecoderService != null) {
        try {
          if (mDecInfo != null && mDecInfo.mIPinyinDecoderService != null) {
            mDecInfo.mIPinyinDecoderService.imSetKeymappingMode(mKeyMappingMode);
          }
        } catch (RemoteException ex) {
          Log.w(TAG, "PinyinDecoderService died", ex);
        }
      }
      updateSettings();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
  }

  /**
   * Places the floating window above the candidates container. postShowFloatingWindow sizes the
   * window to its measured content and posts run, which reads the container's position and shows
   * the window there, or moves it when it is already shown. Example: a container at y 500 and a
   * window 60 high put the window's top at 440.
   */
  protected class PopupTimer extends Handler implements Runnable {
    private int mParentLocation[] = new int[2];

    void postShowFloatingWindow() {
      mFloatingContainer.measure(LayoutParams.WRAP_CONTENT,
        LayoutParams.WRAP_CONTENT);
      mFloatingWindow
        .setWidth(mFloatingContainer.getMeasuredWidth());
      mFloatingWindow.setHeight(mFloatingContainer
        .getMeasuredHeight());
      post(this);
    }

    /**
     * Closes the window and drops a pending run so a posted show cannot reopen it.
     */
    void cancelShowing() {
      if (mFloatingWindow.isShowing()) {
        mFloatingWindow.dismiss();
      }

      removeCallbacks(this);
    }

    @Override
    public void run() {
      mCandidatesContainer.getLocationInWindow(mParentLocation);
      // Without a window token the container is not attached, so the window is not shown.
      if (!mFloatingWindow.isShowing()) {
        if ( mCandidatesContainer == null ||
          mCandidatesContainer.getWindowToken() == null ) {
          return;
        }
        mFloatingWindow.showAtLocation(mCandidatesContainer,
          Gravity.LEFT | Gravity.TOP, mParentLocation[0],
          mParentLocation[1] - mFloatingWindow.getHeight());
      } else {
        mFloatingWindow.update(mParentLocation[0],
            mParentLocation[1] - mFloatingWindow.getHeight(),
            mFloatingWindow.getWidth(),
            mFloatingWindow.getHeight());
      }
    }
  }

  /**
   * Marks, 800 ms after startTimer, that the comma key's toggle window has passed. startTimer and
   * removeTimer both clear the flag and cancel a pending run, so isTimeOut is true only after a
   * full delay with no restart.
   */
  protected class commaChangeTimer extends Handler implements Runnable {
    private static final long TIMEOUT = 800L;
    private boolean mbTimeOut = false;

    public commaChangeTimer() {
    }

    public void startTimer() {
      removeTimer();
      postDelayed(this, TIMEOUT);
    }

    public boolean isTimeOut() {
      return mbTimeOut;
    }

    public void removeTimer() {
      mbTimeOut = false;
      removeCallbacks(this);
    }

    @Override
    public void run() {
      mbTimeOut = true;
    }
  }

  /**
   * Candidate windows and popups are closed before the window is hidden.
   */
  @Override
  public void requestHideSelf(int flags) {
    if (mEnvironment.needDebug()) {
      Log.d(TAG, "DimissSoftInput.");
    }
    dismissCandidateWindow();
    dismissPopups();
    super.requestHideSelf(flags);
  }

  /**
   * Commits the editor's completion at index when it is valid, and resets to idle in every case.
   */
  private void chooseAppCompletion(int index) {
    if (ImeState.STATE_APP_COMPLETION == mImeState &&
        null != mDecInfo.mAppCompletions &&
        index >= 0 &&
        index < mDecInfo.mAppCompletions.length) {
      CompletionInfo ci = mDecInfo.mAppCompletions[index];
      if (null != ci) {
        InputConnection ic = getCurrentInputConnection();
        if (null != ic) {
          ic.commitCompletion(ci);
        }
      }
    }
    resetToIdleState(false);
  }

  /**
   * FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context.
   */
  protected void launchSettings() {
    Intent intent = new Intent();
    intent.setClass(PinyinIMEBase.this, SettingsActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(intent);
  }
  /**
   * Maps a letter of either case to its telephone keypad digit, for example 'h' to '4' and 'S' to
   * '7'; digits 2 to 9 and the apostrophe come back unchanged, and any other character gives 0.
   */
  char char_to_key(char ch) {
    char key = 0;
    if(ch >= '2' && ch <= '9') {
        key =ch;
    }

    switch (ch) {
        case 'a':
        case 'b':
        case 'c':
        case 'A':
        case 'B':
        case 'C':
            key = '2';
            break;
        case 'd':
        case 'e':
        case 'f':
        case 'D':
        case 'E':
        case 'F':
            key = '3';
            break;

        case 'g':
        case 'h':
        case 'i':
        case 'G':
        case 'H':
        case 'I':
            key = '4';
            break;

        case 'j':
        case 'k':
        case 'l':
        case 'J':
        case 'K':
        case 'L':
            key = '5';
            break;

        case 'm':
        case 'n':
        case 'o':
        case 'M':
        case 'N':
        case 'O':
            key = '6';
            break;
        case 'p':
        case 'q':
        case 'r':
        case 's':
        case 'P':
        case 'Q':
        case 'R':
        case 'S':
            key = '7';
            break;

        case 't':
        case 'u':
        case 'v':
        case 'T':
        case 'U':
        case 'V':
            key = '8';
            break;
        case 'w':
        case 'x':
        case 'y':
        case 'z':
        case 'W':
        case 'X':
        case 'Y':
        case 'Z':
            key = '9';
            break;
        case CHAR_SEPERATOR:
            key = CHAR_SEPERATOR;
            break;
    }
    return key;
  }
  
  /**
   * Drops references held by the service so nothing keeps it alive after destroy; from here on
   * mDecInfo is null.
   */
  private void resetOnDestroyForGC() {
    //prepare for GC
    if (mDecInfo != null) {
      mDecInfo.setImeService(null);
    }
    if (mInputModeSwitcher != null) {
      mInputModeSwitcher.resetServiceForGC();
    }
    mFloatingWindowTimer = null;
    mCommaChangeTimer = null;
    mDecInfo = null;
    mReceiver = null;
  }

  /**
   * True when the editor defines an action and does not set IME_FLAG_NO_ENTER_ACTION; the Enter
   * handlers forward a raw hardware Enter only when this is false.
   */
  public boolean hasEnterAction() {
    boolean action = false;
    EditorInfo ei = getCurrentInputEditorInfo();
    if ( ei != null ) {
      if ( (ei.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) == 0) {
        if ( (ei.imeOptions & EditorInfo.IME_MASK_ACTION) != EditorInfo.IME_ACTION_NONE ) {
          action = true;
        }
      }
    }
    return action;
  }

  /**
   * Records whether key navigation is available: a D-pad, trackball or wheel is required, and a
   * D-pad on a device with a QWERTY or 12-key keyboard counts only while that keyboard is not
   * hidden. Example: a hidden QWERTY keyboard with D-pad navigation gives false; the same with a
   * trackball gives true.
   */
  protected boolean checkNavigation() {
    Configuration config = this.getResources().getConfiguration();
    if (config == null) {
      navigationAvailable = false;
      return false;
    } else {
      boolean hkbAvailable = 
        config.keyboard == Configuration.KEYBOARD_QWERTY 
        || config.keyboard == Configuration.KEYBOARD_12KEY;

      boolean hkbHidden = 
        config.hardKeyboardHidden ==  Configuration.HARDKEYBOARDHIDDEN_YES;

      boolean navAvailable = 
        config.navigation == Configuration.NAVIGATION_DPAD
        || config.navigation == Configuration.NAVIGATION_TRACKBALL
        || config.navigation == Configuration.NAVIGATION_WHEEL;

      boolean navHkbType = config.navigation == Configuration.NAVIGATION_DPAD;
      if (navAvailable) {
        if (!hkbAvailable) {
          navigationAvailable = true;
        } else if (!navHkbType) {
          navigationAvailable = true;
        } else if (hkbAvailable && !hkbHidden) {
          navigationAvailable = true;
        } else {
          navigationAvailable = false;
        }
      } else {
        navigationAvailable = false;
      }
      return navigationAvailable;
    }
  }
  /**
   * Result of the last checkNavigation call, read by getActiveHighlightFlag.
   */
  boolean navigationAvailable = false;
  /**
   * True when the key being handled is a hardware D-pad direction or center key.
   */
  private boolean isNavigateKey() {
    boolean handled = false;
    if (mIsHardKeyEvent && 
        mHardKeyEvent != null) {
      int keyCode = mHardKeyEvent.getKeyCode();
      if (keyCode == KeyEvent.KEYCODE_DPAD_UP ||
          keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
          keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
          keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
          keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
        handled = true;
      }
    }
    return handled;
  }

  /**
   * Decides whether the active candidate is highlighted: never while composing, in prediction only
   * when navigation exists and the current key is a hardware D-pad key, and in every other state
   * always.
   */
  public boolean getActiveHighlightFlag() {
    boolean flag = true;
    if (ImeState.STATE_COMPOSING == mImeState) {
      flag = false;
    } else if (ImeState.STATE_PREDICT == mImeState) {
      if (!navigationAvailable || !isNavigateKey()) {
        flag = false;
      }
    }
    return flag;
  }
  
}
