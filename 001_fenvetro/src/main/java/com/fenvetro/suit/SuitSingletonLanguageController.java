/*
 * Holds one application Locale, built on first request from the startup manager's language tag and
 * then cached for all later calls.
 */
package com.fenvetro.suit;

import java.util.Locale;

/**
 * Singleton application language. Initialized lazily. After initialization can't be changed.
 */
public class SuitSingletonLanguageController {
    private static final Object LOCK = new Object();
    private static volatile Locale language;

    /**
     * @return the application language. Initialized lazily.
     */
    public static Locale getLanguage() {
        if (language == null) {
            // Double-checked locking: volatile makes the published Locale visible across threads,
            // and the second null check stops two threads both building it.
            synchronized (LOCK) {
                if (language == null) {
                    SuitStartupManager manager = new SuitStartupManager();
                    String languageTag = manager.getLanguageTag();
                    // Falls back to US English when the startup manager returns no tag.
                    languageTag = languageTag == null ? "en-US" : languageTag;
                    language = Locale.forLanguageTag(languageTag);
                }
            }
        }
        return language;
    }

    private SuitSingletonLanguageController() {
    }
}
