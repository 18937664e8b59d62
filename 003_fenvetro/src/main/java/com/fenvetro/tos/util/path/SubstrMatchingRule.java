package com.fenvetro.tos.util.path;

import java.util.function.Predicate;

/**
 * Path matching rule implemented as some string predicate like starts-with, ends-with, etc.
 */
public class SubstrMatchingRule implements MatchingRule {
    private final String pattern;
    private final Predicate<String> predicate;

    public SubstrMatchingRule(String pattern, Predicate<String> predicate) {
        this.pattern = pattern;
        this.predicate = predicate;
    }

    @Override
    public String getPattern() {
        return pattern;
    }

    @Override
    public boolean test(String s) {
        return predicate.test(s);
    }
}
