package com.fenvetro.tos.util.path;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Simple pattern matcher supporting *, ? wildcards and comma-separated patterns list.
 */
public class SimplePathMatcher {
    /** Character, that separates common patterns to a list */
    private static final String PATTERN_SEPARATOR = ",";

    /** Wildcard characters */
    private static final char ASTERISK_CHAR = '*';
    private static final char QUESTION_CHAR = '?';

    private final List<MatchingRule> matchingRules;
    private final boolean caseSensitive;

    public SimplePathMatcher(String pathPatterns) {
        this(pathPatterns, false);
    }

    /**
     * Creates SimplePathMatcher, determined by a comma-separated patterns list
     */
    public SimplePathMatcher(String pathPatterns, boolean caseSensitive) {
        Objects.requireNonNull(pathPatterns);
        this.caseSensitive = caseSensitive;
        String patterns = caseSensitive ? pathPatterns : pathPatterns.toLowerCase();
        this.matchingRules = createMatchingRules(patterns);
    }

    public List<MatchingRule> getMatchingRules() {
        return Collections.unmodifiableList(matchingRules);
    }

    /**
     * Determines whether path is matched by matching rules
     */
    public boolean matches(String path) {
        Objects.requireNonNull(path);
        String s = caseSensitive ? path : path.toLowerCase();
        return matchingRules.stream().anyMatch(m -> m.test(s));
    }

    private static List<MatchingRule> createMatchingRules(String pathPatterns) {
        String[] patterns = pathPatterns.split(PATTERN_SEPARATOR);
        return Arrays.stream(patterns)
            .map(String::trim)
            .filter(s -> !s.isEmpty())
            .map(SimplePathMatcher::createMatchingRule)
            .collect(Collectors.toList());
    }

    private static MatchingRule createMatchingRule(String pattern) {
        if (pattern.isEmpty()) {
            return new SubstrMatchingRule(pattern, String::isEmpty);
        }

        // To avoid using a complicated regex for all cases some simple patterns are handled by string predicates.
        // All other more complex cases are processed as regexes.
        if (pattern.indexOf(QUESTION_CHAR) >= 0) {
            return new RegexMatchingRule(pattern);
        }
        if (pattern.indexOf(ASTERISK_CHAR) < 0) {
            return new SubstrMatchingRule(pattern, pattern::equals);
        }
        if (containsOnly(pattern, ASTERISK_CHAR)) {
            return new SubstrMatchingRule(pattern, s -> true);
        }

        int lastCharIndex = pattern.length() - 1;
        if (pattern.charAt(0) == ASTERISK_CHAR) {
            int charIndex = pattern.indexOf(ASTERISK_CHAR, 1);
            if (charIndex < 0) {
                return new SubstrMatchingRule(pattern, s -> s.endsWith(pattern.substring(1)));
            }
            if (charIndex == lastCharIndex) {
                return new SubstrMatchingRule(pattern, s -> s.contains(pattern.substring(1, lastCharIndex)));
            }
        }

        if (pattern.charAt(lastCharIndex) == ASTERISK_CHAR && pattern.indexOf(ASTERISK_CHAR) == lastCharIndex) {
            return new SubstrMatchingRule(pattern, s -> s.startsWith(pattern.substring(0, lastCharIndex)));
        }

        // This case will be processed as a regex, since all possible optimized cases are already processed
        // above in this method and there no more simplified ways to process the pattern.
        return new RegexMatchingRule(pattern);
    }

    /**
     * Checks whether container contains only the specified element
     */
    private static boolean containsOnly(String container, char element) {
        for (int i = 0; i < container.length(); i++) {
            if (container.charAt(i) != element) {
                return false;
            }
        }
        return true;
    }
}
