package com.motorola.inputmethod.base;

interface IMimsBase {
    void iSetInputMode(String imeId);
    boolean iCanShowCandidateViewAtStartUp();
}
