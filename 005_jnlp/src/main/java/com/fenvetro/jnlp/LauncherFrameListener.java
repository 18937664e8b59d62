/*
 * Callbacks a launcher window uses to report user actions.
 */
package com.fenvetro.jnlp;

interface LauncherFrameListener {
    void retryUpdate();
    void cancelUpdate();
    void exitApplication();
    void proxyChanged(String proxy_url);
}
