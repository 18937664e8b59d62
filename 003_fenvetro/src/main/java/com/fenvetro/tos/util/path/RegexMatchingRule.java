package com.fenvetro.tos.util.path;

import java.util.Arrays;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Path matching rule implemented as regex
 */
public class RegexMatchingRule implements MatchingRule {
    /** Wildcard characters */
    private static final String ASTERISK_WILDCARD = "*";
    private static final String QUESTION_WILDCARD = "?";

    /** Mapped regex sequences for the corresponding wildcards */
    private static final String ASTERISK_REGEX = ".*";
    private static final String QUESTION_REGEX = ".";

    private final String pattern;
    private final Pattern regex;

    public RegexMatchingRule(String pattern) {
        this.pattern = pattern;
        String regexPattern = getRegexPattern(pattern);
        this.regex = Pattern.compile(regexPattern);
    }

    /**
     * Converts path wildcard pattern to regex pattern.
     * The passed string may contain a combination of simple text parts and wildcard characters (? and *).
     * The algorithm applies wildcard replacement with regex per part, that helps to omit using complicated regex
     * pattern to find all occurrences of wildcard chars because wildcard can not be a part of text parts.
     */
    private static String getRegexPattern(String pathPattern) {
        return convertWildcardsAndParts(pathPattern,
            ASTERISK_WILDCARD,
            ASTERISK_REGEX,
            s -> convertWildcardsAndParts(s,
                QUESTION_WILDCARD,
                QUESTION_REGEX,
                RegexMatchingRule::getRegexQuote));
    }

    /**
     * Converts wildcard pattern to regex pattern applying specified conversion functions.
     * All parts from which the pathPattern consists are processed by partConverter.
     * Then all such parts are joined with regex defined by wildcard replacement.
     */
    private static String convertWildcardsAndParts(String pathPattern, String wildcard, String wildcardRegex,
        Function<String, String> partConverter)
    {
        return Arrays.stream(pathPattern.split(getRegexQuote(wildcard), -1))
            .map(partConverter)
            .collect(Collectors.joining(wildcardRegex));
    }

    private static String getRegexQuote(String s) {
        return s.isEmpty() ? "" : Pattern.quote(s);
    }

    public Pattern getRegex() {
        return regex;
    }

    @Override
    public String getPattern() {
        return pattern;
    }

    @Override
    public boolean test(String s) {
        return regex.matcher(s).matches();
    }
}
