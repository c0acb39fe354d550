package com.motorola.inputmethod.base;

import com.motorola.inputmethod.base.IMimsBase;

interface ISwitcher {
    void setIMimsBase(IMimsBase mimsBase);
    boolean iIsKeyEnabled(int keynumber);
    void iImplPopupInputModeDlg(String caller);
    void iSelectLayout(String caller);
    int iGetInputMethodCfgInt(String cfgName);
    boolean iGetInputMethodCfgBool(String cfgName);
    String iGetInputMethodCfgString(String cfgName);
    long[] iGetVibratePattern();
    boolean iSupportCandybar();
    boolean iIsOMSPlatform();
    int iGetMetaState(int state);
    boolean iSupportHapticFeedback();
}
