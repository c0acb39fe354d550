/*
 * A keyboard model for the pinyin input method that extends the base Keyboard with bit-flag
 * constants for keyboard variants, key-code constants and handles on special keys. As the XML
 * layout is parsed, createKeyFromXml wraps each key in a LatinKey. It also records the comma,
 * punctuation-toggle, switch, space, enter, pause, wait and itap keys, plus the a–z letter keys.
 * The set…Options and update methods later rewrite labels, icons and codes on those recorded keys.
 * Shift handling keeps its own three-state mShiftState once enableShiftLock has located the shift
 * key, and defers to the base class before that. Static helpers classify function keys and supply
 * neighbouring letters for a typed letter.
 */
package com.motorola.inputmethod.gpinyin;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.view.inputmethod.EditorInfo;

import java.util.ArrayList;
import java.util.List;

public class LatinKeyboard extends Keyboard {

	/**
	 * Bit-field constants for keyboard identifiers: the low byte holds bell variants, 0xf00 the
	 * alphabet layout, 0xf000 symbol flags and 0xf0000 phone styles. An identifier is tested by
	 * masking it with the matching MASK_ value.
	 */
	public class KEYBOARD {
		public static final int KEYBOARD_MAX 				= 0xfffff;
		public static final int MASK_BELL 					= 0x000ff; // answer bell
		public static final int MASK_BELL_SYMBOL 			= 0x00080; // for symbol page, for key width
		public static final int MASK_PHONE 					= 0xf0000; // for symbol page, style
		public static final int MASK_LAYOUT 				= 0x00f00; // alphabet keyboard
		public static final int MASK_SYMBOL					= 0x0f000; // symbol flags
		public static final int FLAG_QWERTY					= 0x00100;
		public static final int FLAG_SYM_TYPE_CH			= 0x02000; // symbol page, type
		public static final int INTERVAL_BELL_SYMBOL		= 0x00010; // answer bell
		public static final int BELL_TAP					= 0x00002; // answer bell
		public static final int BELL_ITAP					= 0x00001; // answer bell
		public static final int BELL_NUMBER					= 0x00004; // answer bell
		public static final int BELL_SYM_PAGE_1				= 0x00090; // symbol page, answer bell
		public static final int BELL_SYM_PAGE_2				= 0x000a0; // symbol page, answer bell
		public static final int BELL_SYM_PAGE_3				= 0x000b0; // symbol page, answer bell
		public static final int BELL_SYM_PAGE_4				= 0x000c0; // symbol page, answer bell
		public static final int FLAG_BELL_SYMBOL_PAGE_1		= 0x00010;
		public static final int FLAG_BELL_SYMBOL_PAGE_2		= 0x00020;
		public static final int FLAG_BELL_SYMBOL_PAGE_3		= 0x00030;
		public static final int FLAG_BELL_SYMBOL_PAGE_4		= 0x00040;
		public static final int FLAG_BELL					= 0x00200; // answer bell, flags
		public static final int MASK_BELL_ENGLISH			= 0x00003; // for bell keyboard, to check bell keyboard 
		public static final int FLAG_HANDWRITING			= 0x00400;
		public static final int FLAG_PHONE					= 0x00800; // phone keypad flag, flags
		public static final int FLAG_SYMBOL					= 0x01000; // symbol page, flags
		public static final int FLAG_SYM_SHIFT				= 0x04000; // symbol page, shift flags;
		public static final int PINYIN_KEYBOARD_BELL		= 0x00200;
		public static final int PINYIN_KEYBOARD_QWERTY		= 0x00100; // Pinyin keyboard, flags
		public static final int STROKE_KEYBOARD_BELL		= 0x00200; // stroke keyboard, bell
		public static final int FLAG_PHONE_NUMBER			= 0x10000;
		public static final int FLAG_PHONE_SYMBOL			= 0x20000;
		public static final int FLAG_EMOTION				= 0x08000;
		public static final int LATIN_KEYBOARD_INVALID  	= -1;
		public static final int LATIN_KEYBOARD_QWERTY  		= 0x100;
		public static final int LATIN_KEYBOARD_PHONE		= 0x10800;
		public static final int LATIN_KEYBOARD_PHONE_SYMBOL	= 0x20800;
		public static final int LATIN_KEYBOARD_SYM_URL 		= 0x5;
		public static final int LATIN_KEYBOARD_SYM_EMOTION	= 0x9000;
		
		/**
		 * Composite symbol-page identifiers; for example the Chinese shifted page is 0x1000 |
		 * 0x2000 | 0x4000 = 0x7000.
		 */
		public static final int LATIN_KEYBOARD_SYM_EN			= FLAG_SYMBOL;
		public static final int LATIN_KEYBOARD_SYM_EN_SHIFT 	= FLAG_SYMBOL | FLAG_SYM_SHIFT;
		public static final int LATIN_KEYBOARD_SYM_CH 			= FLAG_SYMBOL | FLAG_SYM_TYPE_CH;
		public static final int LATIN_KEYBOARD_SYM_CH_SHIFT 	= FLAG_SYMBOL | FLAG_SYM_TYPE_CH | FLAG_SYM_SHIFT;
		
		/**
		 * Bell identifiers OR the bell flag with a variant, e.g. symbol page 1 is 0x200 | 0x90 =
		 * 0x290, which masked with MASK_BELL gives back 0x90.
		 */
		public static final int LATIN_KEYBOARD_BELL_TAP			= FLAG_BELL | BELL_TAP;
		public static final int LATIN_KEYBOARD_BELL_ITAP		= FLAG_BELL | BELL_ITAP;
		public static final int LATIN_KEYBOARD_BELL_NUMBER		= FLAG_BELL | BELL_NUMBER;
		public static final int LATIN_KEYBOARD_BELL_SYMBOL_PAGE_1	= FLAG_BELL | BELL_SYM_PAGE_1;
		public static final int LATIN_KEYBOARD_BELL_SYMBOL_PAGE_2	= FLAG_BELL | BELL_SYM_PAGE_2;
		public static final int LATIN_KEYBOARD_BELL_SYMBOL_PAGE_3	= FLAG_BELL | BELL_SYM_PAGE_3;
		public static final int LATIN_KEYBOARD_BELL_SYMBOL_PAGE_4	= FLAG_BELL | BELL_SYM_PAGE_4;
		
	}
	/**
	 * Space-key modes passed to setSpaceKeyOptions.
	 */
	public class IMESPACE {
		
		//	keyboard spaces 
		public static final int  NORMAL    	= 0;
		public static final int	 EMAIL		= 1;
		public static final int	 URL		= 2;
	}
	public class RESID {
		public static final int INVALID_RES_ID = -1;
		
	}
	
	/**
	 * Key codes compared against key.codes[0]. Some share a value (SHIFT and ALT are both -1, EN
	 * and LANG_SWITCH both -290), so a single switch can list only one name of each pair.
	 */
	public class KEYCODE {
		public static final int LOCK			= -2001;
		public static final int SWITCH 			= -102;
		public static final int STROKE_SEPARATOR= 39;
		public static final int EN_SYMBOL 		= -2003;
		public static final int CN_SYMBOL 		= -2002;
		public static final int SPACE 			= 32;
		public static final int PAUSE 			= 44;
		public static final int WAIT 			= 59;
		public static final int URL 			= -2004;
		public static final int CN_BELL 		= -31;
		public static final int SHIFT 			= -1;
		public static final int CENTER 			= -100;
		public static final int PUNC_TOGGLE		= -2009;
		public static final int COMMA			= -2012;
		public static final int EN				= -290;
		public static final int EMOTION 		= -199;
		public static final int ALT 			= -1;
		public static final int RETURN 			= -280;
		public static final int TAP 			= -33;
		public static final int ITAP 			= -32;
		public static final int VOICE 			= -291;
		public static final int NUMBER 			= -34;
		public static final int BELL_SYMBOL 	= -35;
		public static final int BELL_SYMBOL_PAGE_UP 	= -36;
		public static final int BELL_SYMBOL_PAGE_DOWN 	= -37;
		public static final int BELL_EMOTION 	= -38;
		public static final int MIC				= 1000;
		public static final int INVALID			= -65535;
		public static final int DELETE 			= -5;
		public static final int LANG_SWITCH 	= -290;
		public static final int ENTER 			= 10;
		public static final int SYM_EMOTION		= -2005;
		public static final int SYMBOL 			= -2; // long press to show symbols
		public static final int LANG_SWITCH_LONG_PRESS 	= -114;
		public static final int CN_BELL_LONG_PRESS 	= -111;
		public static final int SHIFT_LONG_PRESS 	= -112;
		public static final int SWITCH_LONG_PRESS 	= -113;
	}

	/**
	 * Shift states held in mShiftState: off, on, and locked.
	 */
	private static final int SHIFT_OFF = 0;
	
	private static final int SHIFT_ON = 1;

	private static final int SHIFT_LOCKED = 2;
	
	/**
	 * Layout resource id this keyboard was built from; stays 0 when the keyboard is built from a
	 * character template.
	 */
	private int mXmlResId = 0;
	private Key mEnterKey;
	private Key mSpaceKey;
	private Key mCommaKey;
	private Key mCommaToggleKey;
	/**
	 * Set only by enableShiftLock; while it is null, setShifted and isShifted defer to the base
	 * class.
	 */
	private Key mShiftKey;
	private Key mSwitchKey;
	private Drawable mShiftLockIcon;
	private Drawable mShiftLockPreviewIcon;
	private Drawable mOldShiftIcon;
	private int mShiftState = SHIFT_OFF;
	/**
	 * Keys whose first code is a lowercase ASCII letter; their labels are rewritten when shift
	 * changes.
	 */
	private List<Key> mTextKeys;
	private Key mPauseKey;
	private Key mWaitKey;
	private Key mTapKey;
	/**
	 * False, the initial value, means itap mode and true means tap mode; see setTapState.
	 */
	private boolean mTapState;
	private Drawable mItapIcon;
	private Drawable mTapIcon;
	
	// For each letter a..z: the letter itself followed by its neighboring letters
	private static final int[][] NeighborArray = {
		{'a', 'q', 'w', 's', 'z', },
		{'b', 'v', 'h', 'n'},
		{'c', 'x', 'f', 'v'},
		{'d', 's', 'f'},
		{'e', 'w', 'r'},
		{'f', 'd', 'g'},
		{'g', 'f', 'h'},
		{'h', 'g', 'j'},
		{'i', 'u', 'o'},
		{'j', 'h', 'k'},
		{'k', 'j', 'l'},
		{'l', 'k'},
		{'m', 'n'},
		{'n', 'b', 'm'},
		{'o', 'i', 'p'},
		{'p', 'o'},
		{'q', 'w', 'a'},
		{'r', 'e', 't', 'd', 'f'},
		{'s', 'a', 'd'},
		{'t', 'r', 'y'},
		{'u', 'y', 'i'},
		{'v', 'c', 'b'},
		{'w', 'q', 'e'},
		{'x', 'z', 'c'},
		{'y', 't', 'u',},
		{'z', 's', 'x'},
	};

	/**
	 * Fills neighborCodes with the typed code followed by its neighbours from NeighborArray. The
	 * array is left untouched for non-letters and for letters outside a–z, such as accented
	 * letters, whose index falls out of range. The caller's array must hold at least five entries,
	 * the longest row, and slots past the row's length keep their old values. Example: 'R' gives
	 * index 'r' - 'a' = 17, which copies {'r','e','t','d','f'}; slot 0 is then overwritten with
	 * 'R', so the typed case is kept.
	 */
	public static void getNeighborKey(int primaryCode, int[] neighborCodes) {
		
		if (!Character.isLetter(primaryCode))
			return;
		
		int length = Character.toLowerCase(primaryCode) - 'a'; //0, 1, 2, ...
		
		if (length < 0 || length >= NeighborArray.length)
			return;
			
		int[] tempCodes =  NeighborArray[length];
		
		for (int i = 0; i < tempCodes.length; i++) {
			neighborCodes[i] = tempCodes[i];
		}
		neighborCodes[0] = primaryCode;
	}
		
	/**
	 * Returns true for the listed control keys. PUNC_TOGGLE counts only when
	 * InputMode.isPinyinQwerty() returns true, and any other code, including letters and SHIFT,
	 * gives false.
	 */
	public static boolean isFunctionKey(int keyCode){
		switch(keyCode){
		case LatinKeyboard.KEYCODE.PUNC_TOGGLE:
			return InputMode.isPinyinQwerty();
		case LatinKeyboard.KEYCODE.SYM_EMOTION:
		case LatinKeyboard.KEYCODE.URL:
		case LatinKeyboard.KEYCODE.EN_SYMBOL:
		case LatinKeyboard.KEYCODE.CN_SYMBOL:
		case LatinKeyboard.KEYCODE.VOICE:
		case LatinKeyboard.KEYCODE.LANG_SWITCH:
		case LatinKeyboard.KEYCODE.RETURN:
		case LatinKeyboard.KEYCODE.EMOTION:
		case LatinKeyboard.KEYCODE.SWITCH:
		case LatinKeyboard.KEYCODE.BELL_SYMBOL_PAGE_DOWN:
		case LatinKeyboard.KEYCODE.BELL_SYMBOL_PAGE_UP:
		case LatinKeyboard.KEYCODE.BELL_SYMBOL:
		case LatinKeyboard.KEYCODE.NUMBER:
		case LatinKeyboard.KEYCODE.TAP:
		case LatinKeyboard.KEYCODE.ITAP:
		case LatinKeyboard.KEYCODE.CN_BELL:
		case LatinKeyboard.KEYCODE.DELETE:
		case LatinKeyboard.KEYCODE.SYMBOL:
		case LatinKeyboard.KEYCODE.ENTER:
			return true;
		default:
			return false;
		}
	}

	public LatinKeyboard(Context context, int xmlLayoutResId) {
		// Delegates with mode 0.
		this(context, xmlLayoutResId, 0);
		mXmlResId = xmlLayoutResId;
	}
	
	/**
	 * Loads the shift, shift-lock, tap and itap drawables used later by the shift and tap-state
	 * methods.
	 */
	public LatinKeyboard(Context context, int xmlLayoutResId, int modeId) {
		super(context, xmlLayoutResId, modeId);
		Resources res = context.getResources();
		mShiftLockIcon = res.getDrawable(R.drawable.sym_keyboard_shift_locked);
		mOldShiftIcon = res.getDrawable(R.drawable.sym_keyboard_shift);
		mItapIcon = res.getDrawable(R.drawable.moto_itap_icon);
		mTapIcon = res.getDrawable(R.drawable.moto_tap_icon);
		mXmlResId = xmlLayoutResId;
	}

	/**
	 * Builds a keyboard from a character template; no drawables are loaded here and mXmlResId
	 * keeps its initial 0.
	 */
	public LatinKeyboard(Context context, int layoutTemplateResId,
			CharSequence characters, int columns, int horizontalPadding) {
		super(context, layoutTemplateResId, characters, columns, horizontalPadding);
	}
	
	public int getXmlResId() {
		return mXmlResId;
	}

	/**
	 * Makes each parsed key a LatinKey and remembers special keys by their first code; when two
	 * keys share a code, the later one wins. Wait and pause keys are remembered only when their
	 * label has more than one character, so single-character keys with those codes are never
	 * relabelled by updatePauseWaitStrings.
	 */
	@Override
	protected Key createKeyFromXml(Resources res, Row parent, int x, int y, 
			XmlResourceParser parser) {
		Key key = new LatinKey(res, parent, x, y, parser);
		switch (key.codes[0]) {
		case KEYCODE.COMMA:
			mCommaKey = key;
			break;
		case KEYCODE.PUNC_TOGGLE:
			mCommaToggleKey = key;
			break;
		case KEYCODE.SWITCH:
			mSwitchKey = key;
			break;
		case KEYCODE.SPACE:
			mSpaceKey = key;
			break;		
		case KEYCODE.WAIT:
			if (key.label != null && key.label.length() > 1) {
				mWaitKey = key;
			}
			break;
		case KEYCODE.PAUSE:
			if (key.label != null && key.label.length() > 1) {
				mPauseKey = key;
			}
			break;
		case KEYCODE.ENTER:
			mEnterKey = key; 
			break;
		case KEYCODE.ITAP:
			mTapKey = key;
			break;
		default:
			break;
		}
		
		if (mTextKeys == null)
			mTextKeys = new ArrayList<Key>();
		
		// Only lowercase a–z codes qualify, so keys coded as uppercase or non-ASCII letters are
		// not case-switched.
		if ((key.codes[0] >= 'a') && (key.codes[0] <= 'z'))
			mTextKeys.add(key);
		
		return key;
	}
	
	/**
	 * Rewrites each letter key's label in place to upper or lower case. Each key in mTextKeys
	 * needs a non-null label, and mTextKeys stays null until a key has been created.
	 */
	private void setTextKeysShifted(boolean shift) {
		int i;
		if (shift) {
			for (i = 0; i < mTextKeys.size(); i++) {
				mTextKeys.get(i).label = mTextKeys.get(i).label.toString().toUpperCase();
			}
		} else {
			for (i = 0; i < mTextKeys.size(); i++) {
				mTextKeys.get(i).label = mTextKeys.get(i).label.toString().toLowerCase();
			}			
		}
	}

	/**
	 * Acts only when the layout has a space key. It clears the enter key's popup and text, drops
	 * the space key's label and text, then gives the space key its icon and makes it auto-repeat.
	 * EMAIL and URL fall through to the default branch, so every mode ends the same way.
	 */
	void setSpaceKeyOptions(Resources res, int mode) {
		
		if (mSpaceKey != null) {
			if (mEnterKey != null) // leaven empty
			{
				mEnterKey.popupCharacters = null;
				mEnterKey.popupResId = 0;
				mEnterKey.text = null;
			}

			mSpaceKey.label = null; 
			mSpaceKey.text = null;
			
			switch (mode) {
				case IMESPACE.EMAIL :	
				case IMESPACE.URL :

				default:
					mSpaceKey.iconPreview = null;
					mSpaceKey.icon = res.getDrawable(R.drawable.moto_space_icon);
					mSpaceKey.repeatable = true;
					break;
			}
		}
	}
	/**
	 * With voice input, the comma key becomes the VOICE key with a recorder icon, and the toggle
	 * key becomes PUNC_TOGGLE with its label string. Without voice input, both become plain
	 * punctuation whose code equals the displayed character: U+FF0C, the full-width comma, and
	 * U+3002, the ideographic full stop. Nothing happens when the layout had no comma key.
	 */
	void setVoiceOptions(Resources res, boolean needVoiceInput) {
		if (mCommaKey != null) {
			mCommaKey.text = null;
			mCommaKey.icon = null;
			mCommaToggleKey.text = null;
			mCommaToggleKey.icon = null;
			if (needVoiceInput) {
				mCommaKey.label = null;
				mCommaKey.codes[0] = KEYCODE.VOICE;
				mCommaKey.icon = res.getDrawable(R.drawable.moto_recorder_icon);			
				mCommaToggleKey.label = res.getText(R.string.label_comma_toggle_normal);
				mCommaToggleKey.codes[0] = KEYCODE.PUNC_TOGGLE;
			} else {
				mCommaKey.label = String.valueOf('，');
				mCommaKey.codes[0] = 0xFF0C;
				mCommaToggleKey.label = String.valueOf('。');
				mCommaToggleKey.codes[0] = 0x3002;
			}
		}
	}
	
	/**
	 * Gives the switch key the close icon and its pressed preview; does nothing without a switch
	 * key or resources.
	 */
	void setCandybarIcon(Resources res) {
		if (mSwitchKey != null && res != null) {
			mSwitchKey.icon = res.getDrawable(R.drawable.ime_close_normal);
			mSwitchKey.iconPreview = res.getDrawable(R.drawable.ime_close_pressed);
		}
	}
	
	/**
	 * Resets the enter key's popup, text and preview, then chooses its label or icon from the
	 * editor's action.
	 */
	void setImeOptions(Resources res, int options) {
		if (mEnterKey != null) {
			mEnterKey.popupCharacters = null; 
			mEnterKey.popupResId = 0; //leaven empty
			mEnterKey.text = null;
			mEnterKey.iconPreview = null;
			// re-initializing 
			switch((EditorInfo.IME_FLAG_NO_ENTER_ACTION | EditorInfo.IME_MASK_ACTION) & options) {
						
				case EditorInfo.IME_ACTION_GO:
					mEnterKey.icon = null;
					mEnterKey.label = res.getText(R.string.label_go_key);
					break;					
				case EditorInfo.IME_ACTION_NEXT:
					mEnterKey.icon = null;
					mEnterKey.label = res.getText(R.string.label_next_key);
					break;
				case EditorInfo.IME_ACTION_DONE:
					mEnterKey.icon = null;
					mEnterKey.label = res.getText(R.string.label_done_key);
					break;
				case EditorInfo.IME_ACTION_SEARCH:
					mEnterKey.icon = res.getDrawable(R.drawable.sym_keyboard_search);
					mEnterKey.label = null;
					break;
				case EditorInfo.IME_ACTION_SEND:									
					mEnterKey.icon = null;
					mEnterKey.label = res.getText(R.string.label_send_key);
					break;
				default:
					mEnterKey.icon = res.getDrawable(R.drawable.moto_enter_icon); 
					mEnterKey.label = null;
					break;
			}
		}
	}
	/**
	 * Replaces labels only on the pause and wait keys remembered during parsing.
	 */
	public void updatePauseWaitStrings(Resources res) {
		if (mPauseKey != null) {
			mPauseKey.label = res.getString(R.string.label_pause);
		}
		if (mWaitKey != null) {
			mWaitKey.label = res.getString(R.string.label_wait);
		}
	}

	/**
	 * Finds the shift key through the base class's index, where a negative index means none, and
	 * stores it. Storing it switches setShifted and isShifted to this class's own state. Only a
	 * LatinKey gets the toggle-on-release behaviour.
	 */
	void enableShiftLock() {
		int index = getShiftKeyIndex();
		if (index >= 0) {
			mShiftKey = getKeys().get(index);
			if (mShiftKey instanceof LatinKey) {
				((LatinKey)mShiftKey).enableShiftLock();
			}
		}
	}

    public void setSymbolLocked(boolean locked) {
    }
    
    public boolean isSymbolLocked() {
    	return true;
    }
	
	/**
	 * Locking sets SHIFT_LOCKED and marks the key on. Unlocking goes to SHIFT_ON rather than
	 * SHIFT_OFF, so isShifted stays true until setShifted(false) is called. Nothing changes before
	 * enableShiftLock has found a shift key.
	 */
	void setShiftLocked(boolean shiftLocked) {
		if (mShiftKey != null) {
			if (shiftLocked) {
				mShiftKey.on = true;
				mShiftKey.icon = mShiftLockIcon;
				mShiftState = SHIFT_LOCKED;
			} else {
				mShiftKey.on = false;
				mShiftKey.icon = mShiftLockIcon;
				mShiftState = SHIFT_ON;
			}
		}
	}
	
	boolean isShiftLocked() {
		return mShiftState == SHIFT_LOCKED;
	}
	
	/**
	 * Returns whether the shift state changed. A false argument always moves to SHIFT_OFF,
	 * restores the plain icon and reports a change unless the state was already off. A true
	 * argument moves SHIFT_OFF to SHIFT_ON and returns true; a repeated true in ON or LOCKED
	 * changes nothing and returns false. Letter labels are rewritten on every call either way.
	 */
	@Override
	public boolean setShifted(boolean shiftState) {
		boolean shiftChanged = false;
		if (mShiftKey != null) {
			if (shiftState == false) {
				shiftChanged = mShiftState != SHIFT_OFF;
				mShiftState = SHIFT_OFF;
				mShiftKey.on = false;
				mShiftKey.icon = mOldShiftIcon;
			} else {
				if (mShiftState == SHIFT_OFF) {
					shiftChanged = mShiftState == SHIFT_OFF;
					mShiftState = SHIFT_ON;
					mShiftKey.icon = mShiftLockIcon;
				}
			}
			setTextKeysShifted(shiftState);
		} else {
			shiftChanged = super.setShifted(shiftState);
		}
		return shiftChanged;
	}

	/**
	 * Reports ON and LOCKED alike as shifted.
	 */
	@Override
	public boolean isShifted() {
		if (mShiftKey != null) {
			return mShiftState != SHIFT_OFF;
		} else {
			return super.isShifted();
		}
	}

	/**
	 * Key subclass that moves hit areas for some keys and can turn release into a press toggle.
	 */
	static class LatinKey extends Key {

		private boolean mShiftLockEnabled;

		public LatinKey(Resources res, Keyboard.Row parent, int x, int y,
				XmlResourceParser parser) {
			super(res, parent, x, y, parser);
			// An empty popup character list clears popupResId, so the key opens no popup.
			if (popupCharacters != null && popupCharacters.length() == 0) {
				// If there is a keyboard with no keys specified in popupCharacters
				popupResId = 0;
			}
		}
		
		void enableShiftLock() {
			mShiftLockEnabled = true;
		}

		/**
		 * Overriding this method so that we can reduce the target area for certain keys.
		 */
		@Override
		public boolean isInside(int x, int y) {
			// Bottom-edge, shift and delete keys test a moved point. Subtracting height/10 from y
			// moves the hit area down: with height 60, a touch must be 6 pixels lower to land on
			// the key. For shift, x += width/6 moves the area left, and for delete, x -= width/6
			// moves it right, by 15 pixels each at width 90.
			final boolean shouldAdjust = 
				(edgeFlags & EDGE_BOTTOM) != 0 || 
				codes[0] == KEYCODE.SHIFT || 
				codes[0] == KEYCODE.DELETE;
			if (shouldAdjust) {
				y -= height / 10;
			}
			if (codes[0] == KEYCODE.SHIFT) {
				x += width / 6;
			}
			if (codes[0] == KEYCODE.DELETE) {
				x -= width / 6;
			}
			return super.isInside(x, y);
		}

		/**
		 * Once shift lock is enabled, release flips pressed instead of running the base behaviour,
		 * so the key stays drawn pressed until the next tap.
		 */
		@Override
		public void onReleased(boolean inside) {
			if (!mShiftLockEnabled) {
				super.onReleased(inside);
			} else {
				pressed = !pressed;
			}
		}
		
		
	}
	
	/**
	 * Acts only when an itap key exists and the state actually changes; tap state shows the tap
	 * icon and itap state the itap icon.
	 */
	public void setTapState(boolean itap) {
		if (mTapKey != null && itap != mTapState) {
			mTapState = itap;
			mTapKey.icon = mTapState ? mTapIcon : mItapIcon; 
		}
	}
	
	/**
	 * True when an itap key exists and tap state is off, as it is before any setTapState(true).
	 */
	public boolean isItapInput() {
		return mTapKey != null && !mTapState;
	}
}
