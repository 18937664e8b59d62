/*
 * Checks SimplePathMatcher on comma-separated patterns. A star at the start, the end or both gives
 * a suffix, prefix or contained-text rule, and a star or question mark inside a pattern makes it a
 * regex, with characters such as the plus taken literally. Matching ignores case unless the second
 * constructor argument is true.
 */
package com.fenvetro.tos.util.path;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Paths matched by substring rules and by regex rules. */
class SimplePathMatcherTest {

    @Test
    void substringRulesMatchExactPrefixSuffixAndContainedText() {
        SimplePathMatcher matcher = new SimplePathMatcher("exact.bin, *.ini, logs/*, *cache*");
        assertTrue(matcher.matches("EXACT.BIN"));
        assertFalse(matcher.matches("exact.bin2"));
        assertTrue(matcher.matches("workspace.ini"));
        assertTrue(matcher.matches("logs/today.txt"));
        assertTrue(matcher.matches("a/cache/b"));
        assertFalse(matcher.matches("workspace.xml"));
        assertFalse(new SimplePathMatcher("*.ini", true).matches("WORKSPACE.INI"));
    }

    @Test
    void wildcardsInsideAPatternAreMatchedAsRegexWithTheRestLiteral() {
        SimplePathMatcher matcher = new SimplePathMatcher("ws??.x+ml, conf/*/a.ini");
        assertTrue(matcher.matches("ws01.x+ml"));
        // Each question mark stands for exactly one character, so ws1, with one digit, fails.
        assertFalse(matcher.matches("ws1.x+ml"));
        assertFalse(matcher.matches("ws01.xxml"));
        assertTrue(matcher.matches("conf/user/a.ini"));
        assertFalse(matcher.matches("conf/user/b.ini"));
    }
}
