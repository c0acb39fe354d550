/*
 * Maps a character to a Chinese symbol by searching a table of packed longs, returning 0 when the
 * character has no entry.
 */
package com.motorola.inputmethod.gpinyin;

public class ChineseSymbolMap {
    /**
     * Bit distance from an entry's key field to its symbol field.
     */
    private static final int SHIFT_FWCH = 16;
    /**
     * Selects the low 16 bits of an entry, which hold its key character.
     */
    private static final int SHIFT_MASK = 0xffff;
    // Each entry packs the key character in the low 16 bits and the mapped
    // Chinese symbol in the bits above; entries are sorted by key character.
    private static final long[] mChineseSym = { 589833L, -16711647L, 538705954L, -1769436L, 538509351L, -16252888L,
            -16187351L, -15990740L, 805437486L, -15073222L, -15007685L, 805961788L, 806027326L, -14745537L, -12910501L,
            805371996L, -12779427L, 539361374L, -12648353L, -12582816L, -10813317L, -10682243L, -10616706L, 10551457L,
            -2096990L, -2031453L, -1769307L, -1834842L, 10944679L, 11010216L, 11075753L, 11141290L, 11206827L,
            -1965908L, 11403438L, -1900369L, 11600049L, 11796660L, 12517567L, 548143300L, 14090455L, 14614751L,
            16187639L, 50332416L, 50397953L, 50463490L, 50529027L, 50594564L, 50660101L, 50725638L, 50791175L,
            50856712L, 539107362L, 539369510L, 548151468L };

    public static char getChinesesSymbol(int ch) {
        char result = 0;

        // Characters below the first entry's key or above the last entry's key skip the scan
        // entirely, so this early exit depends on the table staying ordered by key.
        if ((ch >= (int) (mChineseSym[0] & SHIFT_MASK)) &&
            (ch <= (int) (mChineseSym[mChineseSym.length - 1] & SHIFT_MASK))) {
            for (int i = 0; i < mChineseSym.length; i++) {
                if ((mChineseSym[i] & SHIFT_MASK) == ch) {
                    // Shifting right by 16 drops the key, and the char cast keeps only the next 16
                    // bits as the symbol.
                    result = (char)(mChineseSym[i] >> SHIFT_FWCH);
                    return result;
                }
            }
        }

        // Reaching here means no entry matched, so 0 is the no-mapping result.
        return result;
    }
}
