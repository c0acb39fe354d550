/*
 * Checks that ScTcConverter maps Simplified Chinese to Traditional and back, with a two-character
 * pair overriding how either character maps alone. Text with no mapping, such as Latin letters or
 * an empty string, passes through unchanged. The second argument of convertScToTc is a count of
 * leading characters that are left as typed.
 */
package com.motorola.inputmethod.gpinyin;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScTcConverterTest {

    private final ScTcConverter converter =
            ScTcConverter.getInstance(RuntimeEnvironment.getApplication());

    @Test
    public void simplifiedToTraditionalPrefersBigramsAndPassesUnmapped() {
        assertEquals("我們頭髮長", converter.convertScToTc("我们头发长", 0));
        // Alone, 发 gives 發, while inside 头发 on the line above the pair gives 髮.
        assertEquals("發", converter.convertScToTc("发", 0));
        assertEquals("皇后來了", converter.convertScToTc("皇后来了", 0));
        assertEquals("abc", converter.convertScToTc("abc", 0));
    }

    @Test
    public void traditionalToSimplifiedPrefersBigramsAndPassesUnmapped() {
        assertEquals("我们头发长", converter.convertTcToSc("我們頭髮長"));
        assertEquals("干净", converter.convertTcToSc("乾淨"));
        // 乾 is kept here, unlike in the pair 乾淨 above, and 幹 becomes 干.
        assertEquals("乾干", converter.convertTcToSc("乾幹"));
        assertEquals("", converter.convertTcToSc(""));
    }

    @Test
    public void fixedPrefixStaysAndTakesPartInBigram() {
        // The fixed 理 is kept as typed, yet it still pairs with 发 to give 髮 rather than the lone
        // 發.
        assertEquals("理髮", converter.convertScToTc("理发", 1));
        // With both characters fixed, nothing is converted.
        assertEquals("干杯", converter.convertScToTc("干杯", 2));
    }
}
