/*
 * Holds one shared set of screen-dependent sizes and input-method state, reached through
 * getInstance. onConfigurationChanged is the only method that sets the size fields. It chooses key
 * height, text sizes, candidate-area height and balloon sizes from one of four screen classes,
 * picked by pixel area or density, and the getters hand those numbers to other code. getSkbHeight
 * runs a similar screen test at call time against the stored orientation and the current keyboard
 * state. Until onConfigurationChanged has run once, the size fields stay zero.
 */
package com.motorola.inputmethod.gpinyin;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

/**
 * This singleton holds configuration and states of IME and current soft keyboard. 
 *
 */
public class Environment {    

    private static final float NORMAL_KEY_TEXT_SIZE_RATIO = 0.06f;
    private static final float FUNCTION_KEY_TEXT_SIZE_RATIO = 0.055f;
    private static final float NORMAL_BALLOON_TEXT_SIZE_RATIO = 0.14f;
    private static final float FUNCTION_BALLOON_TEXT_SIZE_RATIO = 0.085f;
    private static final float CANDIDATES_AREA_HEIGHT_RATIO_PORTRAIT = 0.125f;
    private static final float CANDIDATES_AREA_HEIGHT_RATIO_LANDSCAPE = 0.1875f;
    private static final float KEY_HEIGHT_RATIO_PORTRAIT = 0.114583f;
    private static final float KEY_HEIGHT_RATIO_LANDSCAPE = 0.114583f;
    private static final float KEY_BALLOON_WIDTH_PLUS_RATIO = 0.08f;
    private static final float KEY_BALLOON_HEIGHT_PLUS_RATIO = 0.07f;

    private static final float CANDIDATES_AREA_HEIGHT_RATIO_PORTRAIT_1 = 0.088993f;
    private static final float CANDIDATES_AREA_HEIGHT_RATIO_LANDSCAPE_1 = 0.158333f;
    private static final float KEY_HEIGHT_RATIO_PORTRAIT_1 = 0.0819672f;
    private static final float KEY_BOARD_HEIGHT_RATIO_LANDSCAPE_1 = 0.515625f;
    private static final float KEY_BOARD_HEIGHT_RATIO_LANDSCAPE_2 = 0.515625f;
    private static final float KEY_BOARD_HEIGHT_RATIO_LANDSCAPE_3 = 0.65625f;
    private static final float KEY_BOARD_HEIGHT_RATIO_LANDSCAPE_4 = 0.65625f;

    /**
     * Which symbol pad is showing, if any; starts as NO_SYMBOL.
     */
    public enum SymbolPadState {
        SYMBOL_CN, SYMBOL_EN, NO_SYMBOL
    }

    /**
     * getSkbHeight gives a non-zero landscape height, below the largest screen class, only for the
     * two non-idle values.
     */
    public enum PinyinImeSkbState {
        IME_IDLE, Pinyin_IME_QWERTY, Pinyin_IME_BELL,
    }
    
    /**
     * Starts as Other until setKeyPadState is called.
     */
    public enum KeyPadState {
        Qwerty, Bell,Number,Url,Smiley,Symbol, Other
    };
    
    /**
     * These size fields are set together by onConfigurationChanged and read through the getters
     * below.
     */
    private int mNormalKeyTextSize;

    private int mFunctionKeyTextSize;

    private int mNormalBalloonTextSize;

    private int mFunctionBalloonTextSize;

    private int mCandidatesAreaHeight;
    
    private int mKeyBalloonWidthPlus;
    
    private int mKeyBalloonHeightPlus;
    
    private int mBalloonOffset;
    
    private int mPinyinItemCount;
    
    /**
     * The one fractional size, for example -5.5 in the low portrait class.
     */
    private float mLabelYOffset;
    
    private int mKeyHeight;
    
    /**
     * Read from the default display in onConfigurationChanged; their product is the pixel area
     * that selects the size class here and in getSkbHeight.
     */
    protected int mScreenWidth;
    
    protected int mScreenHeight;
    
    private int mUrlTextSize;
    
    /**
     * Stays DEFAULT until onConfigurationChanged picks one. A height greater than width gives
     * PORTRAIT; anything else, including a square display, gives LANDSCAPE.
     */
    public static enum ImeOrentation {
        DEFAULT, PORTRAIT, LANDSCAPE
    }
    
    public void 
    setKeyPadState(KeyPadState keyPadState){
    	mKeyPadState = keyPadState;
    }
    
    public KeyPadState 
    getKeyPadState(){
    	return mKeyPadState;
    }
    
    /**
     * This only sets the flag to true; nothing in this class sets it back to false.
     */
    public void setCandybarState(){
    	mCandybarState = true;
    }

    public boolean getCandybarState(){
    	return mCandybarState;
    }
    
    public void setChineseSymbolPad(SymbolPadState symbolPadState) {
		mSymbolPadState = symbolPadState;
	}

    public SymbolPadState getChineseSymbolPad() {
		return mSymbolPadState;
	}
    
    public void setNeedPrediction(boolean needPrediction) {
    	mNeedPrediction = needPrediction;
    }
    
    public boolean getNeedPrediction() {
        return mNeedPrediction;
    }
    
    public boolean getNeedQwertyHlPrediction() {
        return mNeedQwertyHlPrediction;
    }

    public void setPinyinImeSkbState(PinyinImeSkbState pinyinImeSkbState) {
        mPinyinImeSkbState = pinyinImeSkbState;
    }

    public PinyinImeSkbState getPinyinImeSkbState() {
        return mPinyinImeSkbState;
    }

    public void setImeOrentation(ImeOrentation ime_orentation) {
        mImeOrentation = ime_orentation;
    }

    public ImeOrentation getImeOrentation() {
        return mImeOrentation;
    }
    
    /**
     * DEFAULT counts as not landscape, so this is false before the first orientation change.
     */
    public boolean isLandscapeMode() {
    	return mImeOrentation == ImeOrentation.LANDSCAPE;
    }

    public boolean getLockState() {
        return mLockState;
    }

    public void setLockState(boolean lockState) {
        mLockState = lockState;
    }

    /**
     * Holds the last configuration passed in. Its orientation is compared with each new one to
     * decide whether sizes must be recomputed. getSkbHeight, getKeyYMarginFactor and
     * hasHardKeyboard also read it.
     */
    private Configuration mConfig = new Configuration();

    /**
     * Creates the instance on the first call. Every later call returns that same object, so state
     * set through it is seen by all callers.
     */
    public static Environment getInstance() {
        if (mInstance == null) {
            mInstance = new Environment();
        }
        return mInstance;
    }

    /**
     * Sizes are recomputed only when the orientation differs from the stored configuration. The
     * first stored one is freshly constructed with an undefined orientation, so the first portrait
     * or landscape configuration triggers the work.
     */
    public void onConfigurationChanged(Configuration newConfig, Context context) {
        if (mConfig.orientation != newConfig.orientation) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);   
            Display display = wm.getDefaultDisplay();
            // Refreshes the shared metrics so the density tests below see the current display.
            display.getMetrics(mMetrics);
            mScreenWidth = display.getWidth();
            mScreenHeight = display.getHeight();
            // Kept so getSkbHeight can re-read the display metrics later.
            mContext = context;
            mLabelYOffset = 0;
            // Branch order matters. An area of at least 962560 takes the first class whatever the
            // density; otherwise an exact area or the density decides, tested low, then medium,
            // then high. For example, a high-density display whose area is 76800 lands in the low
            // class because that test runs first.
            if (mScreenWidth *mScreenHeight >= 962560) {
            	if (mScreenHeight > mScreenWidth) {
                    setImeOrentation(ImeOrentation.PORTRAIT);
                    mCandidatesAreaHeight = 62;
                    mKeyHeight = 75;
                    mKeyBalloonWidthPlus = 80;
                    mKeyBalloonHeightPlus = 90;
                    mPinyinItemCount = 4;
                    mUrlTextSize = 26;
                    mNormalKeyTextSize = 36;
                    mFunctionKeyTextSize = 26; 
                    mNormalBalloonTextSize = 60;
                    mFunctionBalloonTextSize = 60;
                    mBalloonOffset = -22;
                    mLabelYOffset = 0;
                } else {
                    // Not taller than wide, so a square display also ends up here.
                    setImeOrentation(ImeOrentation.LANDSCAPE);
                    mCandidatesAreaHeight = 62;
                    mKeyHeight = 75;
                    mKeyBalloonWidthPlus = 90;
                    mKeyBalloonHeightPlus = 80; 
                    mPinyinItemCount = 4;
                    mUrlTextSize = 26;
                    mNormalKeyTextSize = 36;
                    mFunctionKeyTextSize = 26; 
                    mNormalBalloonTextSize = 60;
                    mFunctionBalloonTextSize = 60;
                    mBalloonOffset = -22;
                    mLabelYOffset = 0.5f;
                }
			} else if (mScreenWidth *mScreenHeight == 76800 || mScreenWidth *mScreenHeight == 96000 || mMetrics.densityDpi == DisplayMetrics.DENSITY_LOW) {
                if (mScreenHeight > mScreenWidth) {
                    setImeOrentation(ImeOrentation.PORTRAIT);
                    mCandidatesAreaHeight = 38;
                    mKeyHeight = 38;
                    mKeyBalloonWidthPlus = 55;
                    mKeyBalloonHeightPlus = 55;
                    mPinyinItemCount = 3;
                    mUrlTextSize = 12;
                    mNormalKeyTextSize = 18;
                    mFunctionKeyTextSize = 13; 
                    mNormalBalloonTextSize = 32;
                    mFunctionBalloonTextSize = 32;
                    mBalloonOffset = -8;
                    mLabelYOffset = -5.5f;
                } else {
                    setImeOrentation(ImeOrentation.LANDSCAPE);
                    mCandidatesAreaHeight = 30;
                    mKeyBalloonWidthPlus = 55;
                    mKeyBalloonHeightPlus = 55; 
                    mPinyinItemCount = 4;
                    mUrlTextSize = 12;
                    mNormalKeyTextSize = 18;
                    mFunctionKeyTextSize = 13; 
                    mNormalBalloonTextSize = 32;
                    mFunctionBalloonTextSize = 32;
                    mBalloonOffset = -8;
                    mLabelYOffset = -6.0f;
                }
            } else if (mScreenWidth *mScreenHeight == 153600 || mMetrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
                if (mScreenHeight > mScreenWidth) {
                    setImeOrentation(ImeOrentation.PORTRAIT);
                    mCandidatesAreaHeight = 60;
                    mKeyHeight = 55;
                    mKeyBalloonWidthPlus = 80;
                    mKeyBalloonHeightPlus = 70;
                    mPinyinItemCount = 3;
                    mUrlTextSize = 15;
                    mNormalKeyTextSize = 24;
                    mFunctionKeyTextSize = 17; 
                    mNormalBalloonTextSize = 48;
                    mFunctionBalloonTextSize = 48;
                    mBalloonOffset = -13;
                    mLabelYOffset = -3.0f;
                } else {
                    setImeOrentation(ImeOrentation.LANDSCAPE);
                    mCandidatesAreaHeight = 55;
                    mKeyBalloonWidthPlus = 80;
                    mKeyBalloonHeightPlus = 70; 
                    mPinyinItemCount = 3;
                    mUrlTextSize = 15;
                    mNormalKeyTextSize = 24;
                    mFunctionKeyTextSize = 22; 
                    mNormalBalloonTextSize = 48;
                    mFunctionBalloonTextSize = 48;
                    mBalloonOffset = -13;
                    mLabelYOffset = -3;
                }
            } else if (mScreenWidth *mScreenHeight == 409920 || mMetrics.densityDpi >= DisplayMetrics.DENSITY_HIGH) {
                 if (mScreenHeight > mScreenWidth) {
                    setImeOrentation(ImeOrentation.PORTRAIT);
                    mCandidatesAreaHeight = 80;
                    mKeyHeight = 90;
                    mKeyBalloonWidthPlus = 80;
                    mKeyBalloonHeightPlus = 90;
                    mPinyinItemCount = 4;
                    mNormalKeyTextSize = 44;
                    mFunctionKeyTextSize = 26; 
                    mNormalBalloonTextSize = 60;
                    mFunctionBalloonTextSize = 60;
                    mBalloonOffset = -22;
                    mUrlTextSize = 22;
                    mLabelYOffset = 0;
                 } else {
                    setImeOrentation(ImeOrentation.LANDSCAPE);
                    mCandidatesAreaHeight = 75;
                    mKeyBalloonWidthPlus = 90;
                    mKeyBalloonHeightPlus = 80; 
                    mPinyinItemCount = 4;
                    mUrlTextSize = 26;
                    mNormalKeyTextSize = 44;
                    mFunctionKeyTextSize = 26; 
                    mNormalBalloonTextSize = 60;
                    mFunctionBalloonTextSize = 60;
                    mBalloonOffset = -22;
                    mLabelYOffset = 0.5f;
                 }
               
            }
        }

        // This runs whether or not sizes were recomputed, and it must follow the orientation test
        // above. Without it, every later call would recompute. When no class matched, sizes and
        // orientation stay as they were.
        mConfig.updateFrom(newConfig);
    }

    public Configuration getConfiguration() {
        return mConfig;
    }
    
    public int getPinyinItemCount() {
    	return mPinyinItemCount;
    }
    
    public float getLabelYOffset(){
    	return mLabelYOffset;
    }
    
    public int getScreenWidth() {
        return mScreenWidth;
    }
    
    public int getScreenHeight() {
        return mScreenHeight;
    }
    
    public int getHeightForCandidates() {
        return mCandidatesAreaHeight;
    }

    /**
     * Always 1, unlike the Y factor below.
     */
    public float getKeyXMarginFactor() {
        return  1.0f;
    }

    /**
     * 0.7 when the stored configuration is landscape; 1 otherwise, including before any
     * configuration is stored.
     */
    public float getKeyYMarginFactor() {
        return Configuration.ORIENTATION_LANDSCAPE == mConfig.orientation ? 0.7f : 1.0f;
    }

    public int getKeyHeight() {
        return mKeyHeight;
    }
    
    public int getKeyBalloonWidthPlus() {
    	return mKeyBalloonWidthPlus;
    }
    
    public int getKeyBalloonHeightPlus() {
    	return mKeyBalloonHeightPlus;
    }
    
    public int getKeyBalloonOffset(){
    	return mBalloonOffset;
    }

    /**
     * Starts from 334 and chooses a height from the stored orientation and the screen class. In
     * portrait, high density is tested before low, the reverse of onConfigurationChanged. Example:
     * a medium-density portrait screen reaches the last branch, giving 4 × 55 = 220.
     */
    public int getSkbHeight() {
        int skbHeight = 334;
        
        // mContext is set only by onConfigurationChanged; until then the stored metrics are used
        // as they are.
        if (mContext != null) {
            WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);   
            Display display = wm.getDefaultDisplay();
            display.getMetrics(mMetrics);
        }
        if (Configuration.ORIENTATION_PORTRAIT == mConfig.orientation) {
        	if (mScreenWidth * mScreenHeight >= 962560) {
				// large screens keep the default height
			} else if (mScreenWidth *mScreenHeight == 409920 || mMetrics.densityDpi >= DisplayMetrics.DENSITY_HIGH) {
				skbHeight = 360;
			}  else if (mScreenWidth *mScreenHeight == 76800|| mScreenWidth *mScreenHeight == 96000 || mMetrics.densityDpi == DisplayMetrics.DENSITY_LOW) {
				skbHeight = 152;
		    } else {
			    skbHeight = mKeyHeight * 4;
			}
        } else {
            // Landscape returns 334 for the largest screens. Otherwise it returns 120, 180 or 270
            // for the low, medium and high classes, but only when the keyboard state is QWERTY or
            // BELL; an idle state or an unmatched class falls through to 0.
            if (Configuration.ORIENTATION_LANDSCAPE == mConfig.orientation) {
                if (mScreenWidth * mScreenHeight >= 962560) {
                    return skbHeight;
                } else if (mScreenWidth *mScreenHeight == 76800|| mScreenWidth *mScreenHeight == 96000 || mMetrics.densityDpi == DisplayMetrics.DENSITY_LOW) {
                    if (mPinyinImeSkbState == PinyinImeSkbState.Pinyin_IME_QWERTY) {
                        return 120;
                    } else if (mPinyinImeSkbState == PinyinImeSkbState.Pinyin_IME_BELL) {
                        return 120;
                    } 
                } else if (mScreenWidth *mScreenHeight == 153600 || mMetrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
                    if (mPinyinImeSkbState == PinyinImeSkbState.Pinyin_IME_QWERTY) {
                        return 180;
                    } else if (mPinyinImeSkbState == PinyinImeSkbState.Pinyin_IME_BELL) {
                        return 180;
                    } 
                } else if (mScreenWidth *mScreenHeight == 409920 || mMetrics.densityDpi >= DisplayMetrics.DENSITY_HIGH) {
                    if (mPinyinImeSkbState == PinyinImeSkbState.Pinyin_IME_QWERTY) {
                        return 270;
                    } else if (mPinyinImeSkbState == PinyinImeSkbState.Pinyin_IME_BELL) {
                        return 270;
                    } 
                }
            }
		    
            // Also reached when the orientation is neither portrait nor landscape, so before any
            // configuration arrives the height is 0.
            skbHeight = 0;
		}

        return skbHeight;
    }

    public int getKeyTextSize(boolean isFunctionKey) {
        return isFunctionKey ? mFunctionKeyTextSize : mNormalKeyTextSize;
    }
    
    public int getUrlTextSize(){
    	return mUrlTextSize;
    }

    public int getBalloonTextSize(boolean isFunctionKey) {
        return isFunctionKey ? mFunctionBalloonTextSize : mNormalBalloonTextSize;
    }

    /**
     * Both tests read mConfig, so the answer follows the last configuration handed to
     * onConfigurationChanged.
     */
    public boolean hasHardKeyboard() {
        return mConfig.keyboard != Configuration.KEYBOARD_NOKEYS
                && mConfig.hardKeyboardHidden != Configuration.HARDKEYBOARDHIDDEN_YES;
    }

    public boolean needDebug() {
        return mDebug;
    }
    
    public void setVibrateDuration(int nVibrateDuration) {
    	mVibrateDuration = nVibrateDuration;
	}

    public int getVibrateDuration(){
    	return mVibrateDuration;
    }
    
	public void setHapticSupportState(boolean state) {
		mSupportHapticFeedback = state;
	}
    
	public boolean getHapticSupportState() {
		return mSupportHapticFeedback;
	} 

    /**
     * Private, so getInstance is the only way to obtain an Environment.
     */
    private Environment() {
    }

    private static Environment mInstance;

    private boolean mDebug = false;

    // state machine related states begin
    private PinyinImeSkbState mPinyinImeSkbState = PinyinImeSkbState.IME_IDLE;
    
    private SymbolPadState mSymbolPadState = SymbolPadState.NO_SYMBOL;
    
    private KeyPadState mKeyPadState = KeyPadState.Other;
    
    private ImeOrentation mImeOrentation = ImeOrentation.DEFAULT;

    // state machine related states end

    private boolean mLockState = false;
    
    private boolean mCandybarState = false;
    
    /**
     * Prediction counts as wanted until setNeedPrediction turns it off.
     */
    private boolean mNeedPrediction = true;
    
    private boolean mNeedQwertyHlPrediction = false;
    
    /**
     * One reused buffer, filled by Display.getMetrics in both onConfigurationChanged and
     * getSkbHeight.
     */
    private DisplayMetrics mMetrics =new DisplayMetrics();
    
    private Context mContext = null;
    
    /**
     * Zero until setVibrateDuration is called.
     */
    private int mVibrateDuration = 0;
    
    /**
     * Haptic feedback counts as supported until setHapticSupportState says otherwise.
     */
    private boolean mSupportHapticFeedback = true;
}
