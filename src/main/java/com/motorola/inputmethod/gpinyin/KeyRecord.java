/*
 * Pairs a numeric key id with a SoftKey object.
 */
package com.motorola.inputmethod.gpinyin;

class KeyRecord {
    int keyId;

    SoftKey softKey;
}
