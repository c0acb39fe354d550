/*
 * Turns multi-pointer touch events into a stream of single-pointer events for a keyboard callback
 * that handles one pointer at a time. onTouchEvent tracks the pointer currently driving a key in
 * mDownPid; when another finger lands it may synthesize an UP for the old pointer and a DOWN for
 * the new one, recording the old pointer in mFakeUpPid so its later real up is skipped. It also
 * filters small moves, tracks which pointer holds shift, and asks for a keyboard reset after each
 * synthesized up of the key pointer. Every keyboard decision goes through SkbStateCallback; with
 * no callback set, multi-touch counts as off and events reach nothing.
 */
package com.motorola.inputmethod.base;

import android.util.Log;
import android.view.MotionEvent;

public class MultiTouchEventTranslator {
    static final String TAG = "MTIP";

    static final boolean DEBUG = false;
    /**
     * A move within 20 px on both axes of that pointer's last recorded position is swallowed.
     * Example: last (100,100), move to (115,90) is dropped; move to (121,100) passes and becomes
     * the new reference.
     */
    static final int MOVE_TOLERANCE = 20;
    static final int INVALID_POINTER_ID = -1;
    /**
     * Size of the per-pointer position arrays; events whose pointer id is 10 or more are consumed
     * without reaching the callback.
     */
    static final int MAX_POINTER = 10;

    public interface SkbStateCallback {
        public boolean onSingleTouchEvent(MotionEvent me);
        public boolean isMultiTouchEnabled();
        public boolean isOnShiftKey(MotionEvent me);
        public void onShiftTouchDown();
        public void onShiftTouchUp();
        public void onResetKeyboard();
        /**
         * onTouchEvent asks this about the synthesized UP of the old key pointer and DOWN of the
         * new one, to decide whether a new finger ends the old key.
         */
        public boolean isMTouchUpNeededForKey(MotionEvent me);
    };

    /**
     * Last passed position per pointer, indexed by pointer id rather than pointer index.
     */
    int mLastX [] = new int [MAX_POINTER];
    int mLastY [] = new int [MAX_POINTER];
    int mDownPid = INVALID_POINTER_ID; //the first down that current key depend on
    /**
     * Pointer that was already sent a synthesized UP; its real POINTER_UP is then skipped once.
     */
    int mFakeUpPid = INVALID_POINTER_ID;
    /**
     * Pointer that pressed shift, so shift is released when that pointer, not another one, goes
     * up.
     */
    int mShiftPid = INVALID_POINTER_ID;

    /**
     * Reference move event used only by needDumpEvent.
     */
    MotionEvent mOldEvent = null;

    SkbStateCallback mCallback = null;

    public boolean onTouchEvent(MotionEvent me) {
        boolean ret = false;
        int realAction = me.getAction() & MotionEvent.ACTION_MASK;
        // The index comes from the action bits, so for a move it is 0 unless the key pointer is
        // found below.
        int pIdx = (me.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
        // A move is measured at the pointer that drives the key, when it is in the event.
        if (realAction == MotionEvent.ACTION_MOVE && me.findPointerIndex(mDownPid) >= 0) {
            pIdx = me.findPointerIndex(mDownPid);
        }
        int pId = me.getPointerId(pIdx);
        int touchX = (int) me.getX(pIdx);
        int touchY = (int) me.getY(pIdx);

        if(pId >= MAX_POINTER) {
            return true;
        }

        // This filter runs before the multi-touch check, so it applies in single-touch mode too.
        if (realAction == MotionEvent.ACTION_MOVE && Math.abs (touchX - mLastX[pId] ) <= MOVE_TOLERANCE
                                      && Math.abs (touchY - mLastY[pId] ) <= MOVE_TOLERANCE) {
            return true;
        }

        // Only passed events update the reference, so slow drift builds up until it exceeds 20 px
        // from the last passed point.
        mLastX[pId] = touchX;
        mLastY[pId] = touchY;

        if (!isMultiTouchEnabled()) {
            return onSingleTouchEvent(me);
        }

        switch (realAction) {
            case MotionEvent.ACTION_DOWN:
                mDownPid = pId;
                // A new gesture: no pointer of it has had a synthesized UP yet.
                mFakeUpPid = INVALID_POINTER_ID;

                ret = onSingleTouchEvent(me);
                checkShiftForTouchDown(me, pId);
                break;

            // The old key is ended with a synthesized UP when the callback needs that up, or when
            // neither that up nor the new down needs it, in which case shift held by the old
            // pointer is released first. Otherwise mDownPid keeps the old pointer, yet the new
            // DOWN is still delivered below.
            case MotionEvent.ACTION_POINTER_DOWN:
                MotionEvent me_down = null;
                if (pIdx >= 0) {
                    me_down = obtain(me, MotionEvent.ACTION_DOWN, pIdx);
                }
                if (mDownPid >= 0) {
                    int idx_fid = me.findPointerIndex(mDownPid);
                    if (idx_fid >= 0) {
                        MotionEvent me_up = obtain(me, MotionEvent.ACTION_UP, idx_fid);
                        if (me_up != null) {
                            if (isMTouchUpNeededForKey (me_up)) {
                                ret = onSingleTouchEvent(me_up);
                                mFakeUpPid = mDownPid;
                                mDownPid = pId;
                            } else if ((me_down != null) && (!isMTouchUpNeededForKey(me_down))) {
                                checkShiftForTouchUp(me, mDownPid, false);
                                ret = onSingleTouchEvent(me_up);

                                mFakeUpPid = mDownPid;
                                mDownPid = pId;
                            }
                        }
                    }
                } else {
                    mDownPid = pId;
                }
                if (me_down != null) {
                    // The result of the new DOWN replaces any result from the synthesized UP.
                    ret = onSingleTouchEvent(me_down);
                    checkShiftForTouchDown(me_down, pId);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // Moves go out as single-pointer moves at the key pointer; if that pointer is
                // gone, the move is dropped and false is returned.
                if (mDownPid >= 0) {
                    int idx_fid = me.findPointerIndex(mDownPid);
                    if (idx_fid >= 0) {
                        MotionEvent me_use = obtain(me, MotionEvent.ACTION_MOVE, idx_fid);
                        if (me_use != null) {
                            ret = onSingleTouchEvent(me_use);
                        }
                    }
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // This pointer already got a synthesized UP, so its real up is skipped.
                if (pId == mFakeUpPid) {
                    mFakeUpPid = INVALID_POINTER_ID;
                    break;
                }

                if (pId == mDownPid) {
                    //the pointer the current key depends on went up,
                    //handled the same way as ACTION_UP below
                } else {
                    //current key's UP received,
                    //need fake a up event to support the mutlti touch
                    //original up PID still need to be handle at the last ACTION_UP time.
                    if (pIdx >= 0) {
                        // A pointer other than the key pointer goes up: it gets its own UP and
                        // false is returned whatever the callback answered.
                        MotionEvent me_use = obtain(me, MotionEvent.ACTION_UP, pIdx);
                        if (me_use != null) {
                            checkShiftForTouchUp(me, pId, false);
                            onSingleTouchEvent(me_use);
                        }
                    }

                    return false;
                }

            // A POINTER_UP of the key pointer falls through to here because its branch above has
            // no break.
            case MotionEvent.ACTION_UP:
                if (mDownPid >= 0) {
                    int idx_fid = me.findPointerIndex(mDownPid);
                    if (idx_fid >= 0) {
                        MotionEvent me_use = obtain(me, MotionEvent.ACTION_UP, idx_fid);
                        if (me_use != null) {
                            // On the final ACTION_UP shift is released unconditionally; on a
                            // pointer up only when this pointer holds shift.
                            if(realAction == MotionEvent.ACTION_UP) {
                                checkShiftForTouchUp(me_use, mDownPid, true);
                            } else {
                                checkShiftForTouchUp(me_use, mDownPid, false);
                            }

                            ret = onSingleTouchEvent(me_use);

                            checkKeyboardStateForTouchUp();
                        }
                        // Cleared whenever the key pointer was found in the event, even if
                        // building the synthesized UP returned null.
                        mDownPid = INVALID_POINTER_ID;
                    }
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                mDownPid = INVALID_POINTER_ID;

                // The raw event, with all its pointers, is forwarded unchanged.
                ret = onSingleTouchEvent(me);
                break;
                }
        return ret;
    }

    MotionEvent obtain(MotionEvent me, int action, int pidx) {
        // Builds a single-pointer event that keeps the original down time, event time and meta
        // state but carries only the coordinates of the chosen pointer.
        return MotionEvent.obtain(me.getDownTime(), me.getEventTime(),
                action, me.getX(pidx), me.getY(pidx), me.getMetaState());
    }

    void checkShiftForTouchDown(MotionEvent me, int id) {
        // Records which pointer pressed shift for checkShiftForTouchUp.
        if(isOnShiftKey(me)) {
            onShiftTouchDown();

            mShiftPid = id;
        }
    }

    void checkShiftForTouchUp(MotionEvent me, int id, boolean forceUp) {
        // forceUp releases shift even when another pointer pressed it.
        if(mShiftPid == id || forceUp) {
            onShiftTouchUp();

            mShiftPid = INVALID_POINTER_ID;
        }
    }

    void checkKeyboardStateForTouchUp() {
        onResetKeyboard();
    }

    public void setSkbStateCallback(SkbStateCallback callback) {
        mCallback = callback;
    }

    public SkbStateCallback getSkbStateCallback() {
        return mCallback;
    }

    boolean onSingleTouchEvent(MotionEvent me) {
        if(mCallback != null) {
            return mCallback.onSingleTouchEvent(me);
        }

        return false;
    }

    boolean isMultiTouchEnabled() {
        if(mCallback != null) {
            return mCallback.isMultiTouchEnabled();
        }

        return false;
    }

    boolean isOnShiftKey(MotionEvent me) {
        if(mCallback != null) {
            return mCallback.isOnShiftKey(me);
        }

        return false;
    }

    void onShiftTouchDown() {
        if(mCallback != null) {
            mCallback.onShiftTouchDown();
        }
    }

    void onShiftTouchUp() {
        if(mCallback != null) {
            mCallback.onShiftTouchUp();
        }
    }

    void onResetKeyboard() {
        if(mCallback != null) {
            mCallback.onResetKeyboard();
        }
    }

    boolean isMTouchUpNeededForKey(MotionEvent me) {
        if(mCallback != null) {
            return mCallback.isMTouchUpNeededForKey(me);
        }

        // With no callback, every up counts as needed, so a new finger always ends the old key.
        return true;
    }

    //**************************************************************************
    //Touch Event Dump, for debug
    //**************************************************************************
    boolean needDumpEvent(MotionEvent me) {
        // Suppresses a MOVE whose pointers have the same ids, in the same order, as the last
        // dumped move and moved at most 2 px on each axis. Example: reference x 50.0, new x 51.5
        // is not dumped; 52.5 is dumped and becomes the reference. The first move, and any move
        // after a non-move event, is always dumped.
        boolean ret = true;

        if (mOldEvent == null) {
            if (me.getAction() == MotionEvent.ACTION_MOVE) {
                mOldEvent = me;
            }
        } else {
            if (me.getAction() == MotionEvent.ACTION_MOVE) {
                int pc = me.getPointerCount();
                if (mOldEvent.getPointerCount() != pc) {
                    mOldEvent = me;
                } else {
                    boolean same = true;
                    float diff = 2f;
                    for (int i = 0; i < me.getPointerCount(); i++) {
                        if (me.getPointerId(i) != mOldEvent.getPointerId(i)) {
                            same = false;
                            break;
                        }
                        if ((me.getX(i) > (mOldEvent.getX(i) + diff)) ||
                                 (me.getX(i) < (mOldEvent.getX(i) - diff))) {
                                 same = false;
                                 break;
                             }
                         if ((me.getY(i) > (mOldEvent.getY(i) + diff)) ||
                                    (me.getY(i) < (mOldEvent.getY(i) - diff))) {
                                same = false;
                                break;
                        }
                    }
                    if (same) {
                        ret = false;
                    } else {
                        ret = true;
                        mOldEvent = me;
                    }
                }
            } else {
                mOldEvent = null;
            }
        }
        return ret;
    }

    void dumpTouchEvent(MotionEvent me) {
        // Logs the action in hex and each pointer's index, id and coordinates, only for events
        // needDumpEvent lets through.
        if (needDumpEvent (me)) {
            Log.d(TAG, "----------------------------------------------");
            Log.d(TAG, "Action = 0X" + Integer.toHexString(me.getAction())
                    + " , PointerCount = " + me.getPointerCount());
            for (int i = 0; i < me.getPointerCount(); i++) {
                int pid = me.getPointerId(i);
                Log.d(TAG, "\tindex = " + i + " , pid = " + pid
                        + ", X = " + me.getX(i) + ", Y = " + me.getY(i));
            }
        }
    }
}
