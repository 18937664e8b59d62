package com.fenvetro.tos.util.path;

import java.util.function.Predicate;

/**
 * Path pattern matching rule
 */
public interface MatchingRule extends Predicate<String> {
    /**
     * Returns path pattern
     */
    String getPattern();
}
