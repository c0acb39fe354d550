/*
 * Adds a custom touch path to the base keyboard view. In input mode 514 it shows a balloon for a–z
 * keys, and a finger slide picks one of several characters on the pressed key. Every touch first
 * goes through a MultiTouchEventTranslator, with this view registered as its state callback.
 * onSingleTouchEvent then either hands the event to the base view or, in mode 514, records the key
 * pressed on down (mSoftKeyDown) and the last accepted point, and turns each later move into a
 * direction that steps that key's highlight index. The shared mShiftFreeze flag makes setShifted
 * keep the current shift state and gates the code -1 long-press branch.
 */
package com.motorola.inputmethod.gpinyin;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.motorola.inputmethod.base.MultiTouchEventTranslator;

import java.util.List;

public class LatinKeyboardView extends KeyboardBaseView implements View.OnTouchListener,
        MultiTouchEventTranslator.SkbStateCallback {
    private static final String TAG = "LKBV";

    private static final boolean DEBUG = false;

    private static final boolean POPUPWINDOW_FOR_PRESSED_UI = true;

    /** Indicate that the moving tolerance value. */
    private static final int MOVE_TOLERANCE = 20;

    /** Indicate that the move directions, left, right, up, down or invalid. */
    public enum MOVE_DIRECTIONS {
        MOVE_LEFT, MOVE_RIGHT, MOVE_UP, MOVE_DOWN, MOVE_INVALID
    };

    /**
     * Set through setInputMethodService; stays null until then. In the mode 514 down branch, a
     * null value here makes the press fall through into the move handling.
     */
    private PinyinIMEBase mService = null;

    /**
     * One balloon is created in onInit and reused for every press, move and release. Its size,
     * text and highlight are reconfigured each time onKeyPress runs.
     */
    private BalloonHint mBalloonPopup = null;

    private Drawable mBalloonBackground;

    private float mBalloonWidth;

    private float mBalloonHeight;

    private float mBalloonTextSize;

    /**
     * Extra upward shift, in pixels, that onKeyPress subtracts from the balloon's top so that it
     * sits above the key by this much.
     */
    private float mBalloonYCorrection;

    /**
     * Set only on ACTION_DOWN in mode 514, to whether the finger landed on an a–z key. It selects
     * the balloon path or the base-view path for the rest of that gesture.
     */
    private boolean mHoldTextKey;

    /**
     * Text colours handed to the balloon: black for the ordinary label text and white for the
     * highlighted character.
     */
    private static final int COLOR_BLACK = 0xff000000;
    private static final int COLOR_WHITE = 0xffffffff;

    private final int BALLOON_ADJUST_HEIGHT = 40;

    /**
     * Refreshed by every onKeyPress call from the pressed key's code. The ACTION_UP branch reads
     * it to decide whether to resolve the highlighted character.
     */
    private boolean mIsABCKey;

    /**
     * Snapshot of the key hit by the last non-move press, including its highlight index. It is
     * replaced only when onKeyPress runs with movePress false, so slides keep editing the same
     * key.
     */
    private SoftKey mSoftKeyDown;

    /**
     * Together with mYLast, holds the last point that passed the move tolerance, not the latest
     * event. Directions are therefore measured from that point.
     */
    private int mXLast;

    private int mYLast;

    /**
     * Reused output array holding the balloon position as x and y relative to the keyboard. It is
     * overwritten on every onKeyPress.
     */
    private int[] mHintLocationToSkbContainer = new int[2];

    /**
     * Both constructors call this after the super constructor, so the balloon and its dimensions
     * exist before any touch arrives.
     */
    private void onInit(Context context, AttributeSet attrs) {
        Resources r = context.getResources();
        mBalloonPopup = new BalloonHint(context, this, Integer.MIN_VALUE);

        mBalloonBackground = r.getDrawable(R.drawable.moto_normal_key_hl_bg);

        mBalloonWidth = r.getDimension(R.dimen.balloon_width);

        mBalloonHeight = r.getDimension(R.dimen.balloon_height);

        mBalloonTextSize = r.getDimension(R.dimen.balloon_text_size);

        mBalloonYCorrection = r.getDimension(R.dimen.balloon_y_correction);

        mHoldTextKey = false;
    }

    /**
     * Created once with the view. onTouchEvent registers this view as its callback on first use
     * and falls back to onSingleTouchEvent only if the field is null.
     */
    MultiTouchEventTranslator mMTETranslator = new MultiTouchEventTranslator();

    public LatinKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);

        onInit(context, attrs);
    }

    public LatinKeyboardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        onInit(context, attrs);
    }

    public void setInputMethodService(PinyinIMEBase service) {
        mService = service;
    }

    /**
     * Shows the balloon at the given position, or updates it if it is
     * already showing.
     *
     * @param balloon the balloon hint.
     * @param balloonLocationToSkb position relative to the soft keyboard.
     * @param movePress whether the press comes from a finger move.
     */
    private void showBalloon(BalloonHint balloon, int[] balloonLocationToSkb, boolean movePress) {
        long delay = (movePress) ? 0 : 0;
        // A pending forced dismissal is carried out immediately, before showing or updating.
        if (balloon.needForceDismiss()) {
            balloon.delayedDismiss(0);
        }
        // A hidden balloon is shown at the location; a visible one is moved there and keeps its
        // current width and height.
        if (!balloon.isShowing()) {
            balloon.delayedShow(delay, balloonLocationToSkb);
        } else {
            balloon.delayedUpdate(delay, balloonLocationToSkb, balloon.getWidth(), balloon.getHeight());
        }
        long schedulingTime = System.currentTimeMillis();
    }

    public void setPhoneKeyboard(Keyboard phoneKeyboard) {
    }

    public void dismissPopup() {
        if (mBalloonPopup.isShowing()) {
            mBalloonPopup.dismiss();
        }
    }

    /**
     * The event is not read. The result depends only on the current input keyboard, and preview is
     * off for modes 512, 513, 516 and 67584.
     */
    private boolean isPreviewNeeded(MotionEvent m) {
        final int inputKeyboard = InputMode.getInputKeyboard();
        return inputKeyboard != 513
                && inputKeyboard != 516
                && inputKeyboard != 67584
                && inputKeyboard != 512 ? true : false;
    }

    /**
     * True only when the key under the point has a first code in 'a'..'z'. A point on no key
     * yields mKeyCode 0, so false.
     */
    private boolean isTextKeys(int x, int y) {
        boolean isTextkey = false;
        SoftKey sk = new SoftKey();
        sk = mapToKey(x, y);

        if (sk.mKeyCode >= 'a' && sk.mKeyCode <= 'z') {
            isTextkey = true;
        }

        return isTextkey;
    }

    /**
     * Routes every event through the translator, which decides how it reaches this view. The
     * return value is whatever the translator reports.
     */
    @Override
    public boolean onTouchEvent(MotionEvent m) {
        boolean cont;
        if (mMTETranslator == null) {
            return onSingleTouchEvent(m);
        } else if (mMTETranslator.getSkbStateCallback() == null) {
            mMTETranslator.setSkbStateCallback(this);
        }
        cont = mMTETranslator.onTouchEvent(m);
        return cont;
    }

    /**
     * Mode 514 gets the balloon and slide handling below; every other mode uses the base view with
     * preview chosen by isPreviewNeeded. Both branches always return true.
     */
    public boolean onSingleTouchEvent(MotionEvent me) {
        // Any release clears the shift freeze, so a freeze cannot outlive the gesture even without
        // onShiftTouchUp.
        if (me.getAction() == MotionEvent.ACTION_UP) {
            mShiftFreeze = false;
        }
        if (InputMode.getInputKeyboard() != 514) {
            setPreviewEnabled(isPreviewNeeded(me));
            super.onTouchEvent(me);
            return true;
        } else {
            setPreviewEnabled(false);
            boolean handled = true;
            // X is shifted by getOffset so that hit tests match the key coordinates used by
            // mapToKey.
            int x = (int) me.getX() - getOffset();
            int y = (int) me.getY();

            // The text-key decision is made once per gesture, on down; later moves onto other keys
            // do not change the path.
            if (me.getAction() == MotionEvent.ACTION_DOWN) {
                mHoldTextKey = isTextKeys(x, y);
            }

            SoftKey sk = mapToKey(x, y);
            if (mHoldTextKey) {
                setPreviewEnabled(true);
                // Moves within 20 pixels of the last accepted point on both axes are ignored and
                // do not update mXLast or mYLast. For example, from (100,100) a move to (115,110)
                // is skipped, but one to (100,125) is handled.
                if (me.getAction() != MotionEvent.ACTION_MOVE
                        || Math.abs(x - mXLast) > MOVE_TOLERANCE
                            || Math.abs(y - mYLast) > MOVE_TOLERANCE) {
                    switch (me.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            onKeyPress(x, y, false, MOVE_DIRECTIONS.MOVE_INVALID);
                            if (mService != null && mSoftKeyDown != null) {
                                break;
                            }
                            // Otherwise the press is handled as a move as well.

                        case MotionEvent.ACTION_MOVE:
                            MOVE_DIRECTIONS direction = calculateMoveDirection(mXLast, mYLast, x, y);
                            onKeyMove(x, y, direction);
                            break;

                        // Both the key under the finger and the originally pressed key are redrawn
                        // as unpressed; the second is redrawn only when the two differ.
                        case MotionEvent.ACTION_UP:
                            mBalloonPopup.delayedDismiss(70);
                            if (sk.mKeyIndex != -1) {
                                invalidateUnpressedKey(sk.mKeyIndex, false);
                            }
                            if (mSoftKeyDown.mKeyIndex != -1
                                    && mSoftKeyDown.mKeyIndex != sk.mKeyIndex) {
                                invalidateUnpressedKey(mSoftKeyDown.mKeyIndex, false);
                            }
                            // For a–z keys, the character chosen by the slide, through
                            // mCurrentHlIndex, becomes mCurrentHlCharCode as its first code point.
                            if (mIsABCKey) {
                                String key = mSoftKeyDown.getHighlightKey();
                                mSoftKeyDown.mCurrentHlCharCode = key.codePointAt(0);
                            }

                            int codeInfo[] = new int[1];
                            codeInfo[0] = mSoftKeyDown.mCurrentHlCharCode;
                            if (mSoftKeyDown.mKeyIndex != -1 && mService != null) {
                            }
                            break;
                        default:
                            break;
                    }

                    // Only accepted events reach here, so the next move is measured against this
                    // point.
                    mXLast = x;
                    mYLast = y;
                }
            } else {
                // For non-text gestures, the preview and any leftover balloon are cleared before
                // the base view handles the event.
                setPreviewEnabled(false);
                dismissPopup();

                // A release that ends over an a–z key calls abortKeyup on the base view before the
                // base view receives the up event.
                if (me.getAction() == MotionEvent.ACTION_UP && isTextKeys(x, y)) {
                    super.abortKeyup();
                }

                super.onTouchEvent(me);
                mXLast = x;
                mYLast = y;
            }
            return handled;
        }
    }

    /**
     * The vertical test comes first. When the truncated ratio dy/dx is above 1, or the x values
     * are equal, the move is vertical. For example, (0,0) to (5,30) gives 30/5 = 6, so MOVE_DOWN.
     */
    private MOVE_DIRECTIONS calculateMoveDirection(int startX, int startY, int stopX, int stopY) {
        MOVE_DIRECTIONS direction = MOVE_DIRECTIONS.MOVE_INVALID;

        // The ratio uses integer division. From (0,0) to (10,15), 15/10 truncates to 1, so neither
        // branch matches and MOVE_INVALID is returned. A zero-length move also returns
        // MOVE_INVALID.
        if (stopX == startX || Math.abs((stopY - startY) / (stopX - startX)) > 1) {
            if (stopY > startY) {
                direction = MOVE_DIRECTIONS.MOVE_DOWN;
            } else if (stopY < startY) {
                direction = MOVE_DIRECTIONS.MOVE_UP;
            }
        } else if (stopY == startY || Math.abs((stopY - startY) / (stopX - startX)) < 1) {
            if (stopX > startX) {
                direction = MOVE_DIRECTIONS.MOVE_RIGHT;
            } else if (stopX < startX) {
                direction = MOVE_DIRECTIONS.MOVE_LEFT;
            }
        }

        return direction;
    }

    /**
     * Returns a fresh SoftKey every time. When no key contains the point, or no keyboard is set,
     * it keeps mKeyIndex -1 and an empty label.
     */
    private SoftKey mapToKey(int x, int y) {
        SoftKey sk = new SoftKey();
        if (getKeyboard() != null && getKeyboard().getKeys() != null) {
            List<Keyboard.Key> keys = getKeyboard().getKeys();
            int i = 0;
            // Linear search; the first key whose isInside accepts the point wins, and its list
            // index becomes mKeyIndex.
            for (; i < keys.size(); ++i) {
                Keyboard.Key key = keys.get(i);
                if (key.isInside(x, y)) {
                    sk.mHeight = key.height;
                    sk.mWidth = key.width;
                    sk.mX = key.x;
                    sk.mY = key.y;
                    sk.mKeyCode = key.codes[0];
                    sk.mCurrentHlCharCode = sk.mKeyCode;
                    sk.mKeyLabel = (String) key.label;
                    sk.mKeyIcon = key.icon;
                    sk.mKeyIndex = i;
                    sk.mNumberCode = key.indexCode;
                    break;
                }
            }

            // For labels of two or more characters, the default highlight is the second character,
            // for example "b" for "abc".
            if (sk.mKeyLabel != null && sk.mKeyLabel.length() > 1) {
                sk.mDefaultHlChar = sk.mKeyLabel.substring(1, 2);
            }

            // A new SoftKey starts with an empty mCurrentHlChar, so this always copies the default
            // computed above.
            if (sk.mCurrentHlChar == null || sk.mCurrentHlChar.length() == 0) {
                sk.mCurrentHlChar = sk.mDefaultHlChar;
            }
        }

        return sk;
    }

    /**
     * Re-runs onKeyPress as a slide on the held key when one was hit. Otherwise it retries as a
     * fresh press at the new point. Returns 0 when nothing was pressed yet.
     */
    private int onKeyMove(int x, int y, MOVE_DIRECTIONS direction) {
        if (mSoftKeyDown != null) {
            if (mSoftKeyDown.mKeyIndex != -1) {
                return onKeyPress(x, y, true, direction);
            } else {
                return onKeyPress(x, y, false, direction);
            }
        }
        return 0;
    }

    /**
     * The indices act like a cross: 0 above, 1 left, 2 centre, 3 right, 4 below. Each direction
     * moves one step, and from the left or right ends up or down jumps straight to 0 or 4. For
     * example, sliding right from 1 gives 2, then 3; sliding up from 4 gives 2.
     */
    private void CalculateCurrentHlChar(MOVE_DIRECTIONS direction) {
        if (direction != MOVE_DIRECTIONS.MOVE_INVALID) {
            switch (direction) {
                case MOVE_LEFT:
                    switch (mSoftKeyDown.mCurrentHlIndex) {
                        case 0:
                        case 4:
                            mSoftKeyDown.mCurrentHlIndex = 1;
                            break;
                        case 2:
                        case 3:
                            --mSoftKeyDown.mCurrentHlIndex;
                            break;
                        case 1:
                        default:
                            break;
                    }
                    break;
                case MOVE_RIGHT:
                    switch (mSoftKeyDown.mCurrentHlIndex) {
                        case 0:
                        case 4:
                            mSoftKeyDown.mCurrentHlIndex = 3;
                            break;
                        case 1:
                        case 2:
                            ++mSoftKeyDown.mCurrentHlIndex;
                            break;
                        case 3:
                        default:
                            break;
                    }
                    break;
                case MOVE_UP:
                    switch (mSoftKeyDown.mCurrentHlIndex) {
                        case 1:
                        case 3:
                            mSoftKeyDown.mCurrentHlIndex = 0;
                            break;
                        case 2:
                        case 4:
                            mSoftKeyDown.mCurrentHlIndex -= 2;
                            break;
                        case 0:
                        default:
                            break;
                    }
                    break;
                case MOVE_DOWN:
                    switch (mSoftKeyDown.mCurrentHlIndex) {
                        case 1:
                        case 3:
                            mSoftKeyDown.mCurrentHlIndex = 4;
                            break;
                        case 0:
                        case 2:
                            // Moving down from the centre reaches 4 only for four-character
                            // labels, since getHighlightKey maps 4 to the third character.
                            if (2 == mSoftKeyDown.mCurrentHlIndex
                                    && mSoftKeyDown.mKeyLabel.length() != 4) {
                                break;
                            }
                            mSoftKeyDown.mCurrentHlIndex += 2;
                            break;
                        case 4:
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /** Shows the balloon for the pressed key and returns its index, or -1 if no key is hit. */
    private int onKeyPress(int x, int y, boolean movePress, MOVE_DIRECTIONS direction) {
        // Builds the balloon content for the key under the point and places it above that key. For
        // non-slide presses it first replaces mSoftKeyDown and redraws the pressed and previous
        // keys.
        int keyIndex = -1;
        Drawable balloonBg = mBalloonBackground;

        mBalloonPopup.setBalloonBackground(balloonBg);

        int desired_width = (int) mBalloonWidth;
        int desired_height = (int) mBalloonHeight;
        float textSize = mBalloonTextSize;
        float hlTextSize = textSize;

        // Slides skip the hit test and keep editing the key pressed on down, even if the finger is
        // now over another key.
        if (!movePress) {
            int preKeyIndex = -1;

            if (mSoftKeyDown != null) {
                preKeyIndex = mSoftKeyDown.mKeyIndex;
            }

            // A miss returns -1 before any balloon is configured, leaving the balloon as it was.
            mSoftKeyDown = this.mapToKey(x, y);

            if (mSoftKeyDown.mKeyIndex == -1) {
                return keyIndex;
            }

            // The new key is drawn pressed. The previous key is drawn unpressed only if it was a
            // different, valid key.
            invalidateUnpressedKey(mSoftKeyDown.mKeyIndex, true);

            if (preKeyIndex != -1 && preKeyIndex != mSoftKeyDown.mKeyIndex) {
                invalidateUnpressedKey(preKeyIndex, false);
            }
        }

        Drawable icon = mSoftKeyDown.mKeyIcon;

        // The English-letter flag and mIsABCKey are set together, and only codes 'a'..'z' count.
        if (mSoftKeyDown.mKeyCode >= 'a' && mSoftKeyDown.mKeyCode <= 'z') {
            mBalloonPopup.setEnglishLetterFlag(true);
            mIsABCKey = true;
        } else {
            mBalloonPopup.setEnglishLetterFlag(false);
            mIsABCKey = false;
        }

        if (icon != null) {
            mBalloonPopup.setBalloonConfig(icon, desired_width, desired_height);
        } else if (mIsABCKey) {
            // Only slides change the highlight; a fresh press keeps the new SoftKey's starting
            // index of 1.
            if (movePress) {
                CalculateCurrentHlChar(direction);
            }

            mBalloonPopup.setBalloonConfig(mSoftKeyDown.mKeyLabel, mSoftKeyDown.mNumberCode,
                    textSize, true, COLOR_BLACK, mSoftKeyDown.mCurrentHlIndex, hlTextSize, true,
                    COLOR_WHITE, desired_width, desired_height);
        } else {
            mBalloonPopup.setBalloonConfig(mSoftKeyDown.mKeyLabel, textSize, true,
                    COLOR_BLACK, desired_width, desired_height);
        }

        // Centres the balloon horizontally over the key using the width just configured. For
        // example, key x 100 and width 60 with a 120-wide balloon give 100 - 30 = 70, plus left
        // padding.
        mHintLocationToSkbContainer[0] = getPaddingLeft() + mSoftKeyDown.mX
                - (mBalloonPopup.getWidth() - mSoftKeyDown.mWidth) / 2;

        // If centring would push the balloon past the left edge, it is aligned with the key's left
        // edge instead.
        if (mHintLocationToSkbContainer[0] < 0) {
            mHintLocationToSkbContainer[0] = mSoftKeyDown.mX;
        }

        // Puts the balloon's bottom at the key's top, raised further by the y correction.
        mHintLocationToSkbContainer[1] = getPaddingTop() + mSoftKeyDown.mY
                - mBalloonPopup.getHeight() - (int) mBalloonYCorrection;

        // The balloon is configured for every key but shown only for a–z keys.
        if (mIsABCKey) {
            showBalloon(mBalloonPopup, mHintLocationToSkbContainer, movePress);
        }

        keyIndex = mSoftKeyDown.mKeyIndex;

        return keyIndex;
    }

    /**
     * Holds a copy of one keyboard key's geometry, codes and label, plus the highlight index
     * changed by slides.
     */
    public class SoftKey {
        int mWidth = 0;

        int mHeight = 0;

        int mX = 0;

        int mY = 0;

        int mKeyCode = 0;

        int mNumberCode = 0;

        int mCurrentHlCharCode = 0;

        /**
         * -1 means no key was hit; every caller checks this before using the key.
         */
        int mKeyIndex = -1;

        /**
         * Starts at 1, the first label character, so a press without sliding selects it.
         */
        int mCurrentHlIndex = 1;

        String mCurrentHlChar = "";

        String mDefaultHlChar = "";

        String mKeyLabel = "";

        Drawable mKeyIcon = null;

        /**
         * Maps mCurrentHlIndex to text: 0 gives the number code in decimal, 1–4 give single label
         * characters, and other values give null. For "pqrs", 2 gives "q", 3 gives "s" and 4 gives
         * "r".
         */
        public String getHighlightKey() {
            String key = null;
            String label = mKeyLabel;

            switch (mCurrentHlIndex) {
                case 0:
                    key = String.valueOf(mNumberCode);
                    break;

                case 1:
                    key = label.substring(0, 1);
                    break;

                case 2:
                    key = label.substring(1, 2);
                    break;

                // With a three-character label, index 3 takes the third character; otherwise it
                // takes the fourth.
                case 3:
                    if (label.length() == 3) {
                        key = label.substring(2, 3);
                    } else {
                        key = label.substring(3, 4);
                    }

                    break;

                case 4:
                    key = label.substring(2, 3);
                    break;

                default:
                    break;
            }

            return key;
        }
    };

    /** Called when a key long press */
    @Override
    protected boolean onLongPress(Keyboard.Key popupKey) {
        // Each handled code sends a replacement code to the listener and returns true. Only codes
        // with no branch reach the base class or return false.
        if (popupKey.codes[0] == -102) {
            getOnKeyboardActionListener().onKey(-113, null);
        } else if (popupKey.codes[0] == -1) {
            // The code -1 action sends -112 only while the shift freeze is on, shift is active and
            // the keyboard is not shift-locked; otherwise nothing is sent, but true is still
            // returned.
            if (mShiftFreeze) {
                if (isShifted()) {
                    LatinKeyboard kbd = (LatinKeyboard) getKeyboard();
                    if (kbd != null && !kbd.isShiftLocked()) {
                        getOnKeyboardActionListener()
                                .onKey(-112, null);
                        invalidate();
                    }
                }
            }
        } else if (popupKey.codes[0] == -290
                || popupKey.codes[0] == -31) {
            getOnKeyboardActionListener().onKey(-114, null);
            invalidate();
        } else if (popupKey.codes[0] == 48
                && InputMode.getInputKeyboard() == 67584) {
            // Long press on '0' sends '+'.
            getOnKeyboardActionListener().onKey(43, null);
        } else if (popupKey.indexPosition == 0) {
            // Keys at index position 0 report the long press as not handled.
            return false;
        } else {
            return super.onLongPress(popupKey);
        }

        return true;
    }

    /**
     * Sets the preview default whenever a keyboard is attached: off for mode 512 and on for every
     * other mode. onSingleTouchEvent may change it again on each touch.
     */
    @Override
    public void setKeyboard(Keyboard keyboard) {
        super.setKeyboard(keyboard);

        int currentInputKeyboard = InputMode.getInputKeyboard();
        if (currentInputKeyboard == 512) {
            setPreviewEnabled(false);
        } else {
            setPreviewEnabled(true);
        }
    }

    /**
     * Reports every event as not consumed, so normal dispatch continues.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    /**
     * True for the listed mode values and false for all others; both case groups give the same
     * result.
     */
    public boolean isMultiTouchEnabled() {
        int currentInputKeyboard = InputMode.getInputKeyboard();

        boolean isEnabled = false;

        switch (currentInputKeyboard) {
            case 5:
            case 256:
            case 4096:
            case 12288:
            case 20480:
            case 28672:
            case 36864:
                isEnabled = true;
                break;

            case 512:
            case 513:
            case 514:
            case 516:
            case 67584:
            case 133120:
                isEnabled = true;
                break;

            default:
                isEnabled = false;
                break;
        }

        return isEnabled;
    }

    /**
     * True only when the point hits a key whose first code is -1 while the mode is 256, 512, 513
     * or 514.
     */
    public boolean isOnShiftKey(MotionEvent me) {
        boolean ret = false;
        int x = (int) me.getX();
        int y = (int) me.getY();
        int keyIndex = getKeyIndices(x, y, null);

        // getKeyIndices may return -1 or an index past mKeys, and both are treated as no key.
        if (-1 != keyIndex && keyIndex < mKeys.length) {
            Keyboard.Key key = mKeys[keyIndex];
            if (key.codes[0] == -1) {
                int currentInputKeyboard = InputMode.getInputKeyboard();
                if (currentInputKeyboard == 256
                        || currentInputKeyboard == 512
                        || currentInputKeyboard == 513
                        || currentInputKeyboard == 514) {
                    ret = true;
                }
            }
        }

        return ret;
    }

    /**
     * Sets the flag that makes setShifted ignore requests until onShiftTouchUp or a release clears
     * it.
     */
    public void onShiftTouchDown() {
        mShiftFreeze = true;
    }

    public void onShiftTouchUp() {
        mShiftFreeze = false;
    }

    /**
     * True for keys with codes -5, 10 or 32, for code -1 in modes 256, 512, 513 or 514, and for
     * any other key that has a label. Keys with only an icon, and misses, give false.
     */
    public boolean isMTouchUpNeededForKey(MotionEvent me) {
        int x = (int) me.getX();
        int y = (int) me.getY();
        int keyIndex = getKeyIndices(x, y, null);
        boolean ret = false;

        if (-1 != keyIndex && keyIndex < mKeys.length) {
            Keyboard.Key key = mKeys[keyIndex];
            if (key.codes[0] == -5 || key.codes[0] == 10
                    || key.codes[0] == 32) {
                ret = true;
            } else if (key.codes[0] == -1) {
                int currentInputKeyboard = InputMode.getInputKeyboard();
                if (currentInputKeyboard == 256
                        || currentInputKeyboard == 512
                        || currentInputKeyboard == 513
                        || currentInputKeyboard == 514) {
                    ret = true;
                }
            } else if (key.label != null) {
                ret = true;
            }
        }

        return ret;
    }

    /**
     * Package-visible and shared by the touch, long-press and shift callbacks; cleared on every
     * ACTION_UP.
     */
    boolean mShiftFreeze;

    /**
     * While the freeze is on, the request is dropped and the current shift state is returned
     * unchanged; otherwise the base class applies it.
     */
    public boolean setShifted(boolean shiftState) {
        boolean ret = false;
        isShifted();
        if (mShiftFreeze) {
            ret = isShifted();
        } else {
            ret = super.setShifted(shiftState);
        }
        return ret;
    }
}
