/*
 * isNweVersion is true only when the second dotted version is newer than the first, comparing each
 * part as a number.
 */
package com.raltenia.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringUtilsTest {

    @Test
    public void isNweVersionComparesDottedNumbers() {
        // 10 is greater than 9 numerically, although "10" sorts before "9" as text.
        assertTrue(StringUtils.isNweVersion("1.2.9", "1.10.0"));
        assertFalse(StringUtils.isNweVersion("2.0", "1.9.9"));
        assertFalse(StringUtils.isNweVersion("3.1.0", "3.1.0"));
        // A missing trailing part counts as lower, so 3.1.1 beats 3.1, while 3.1 never beats
        // 3.1.0.
        assertTrue(StringUtils.isNweVersion("3.1", "3.1.1"));
        assertFalse(StringUtils.isNweVersion("3.1.0", "3.1"));
    }
}
