/*
 * Keeps one autologin token per JVM, read at construction from a system property named after this
 * class and written back to it on every set. On a Mac running the USERGUI module with no token
 * yet, the instance registers itself for open-URI events, so a URI of the accepted protocol can
 * supply the token later. Once the application is marked loaded, such URIs show an error dialog
 * instead of changing the token.
 */
package com.fenvetro.jnlp.autologin;

import com.fenvetro.jnlp.ApplicationLauncher;
import com.fenvetro.jnlp.platform.Platform;
import com.fenvetro.jnlp.platform.PlatformProtocol;
import com.fenvetro.jnlp.platform.listener.PlatformOpenURIEventListener;
import com.fenvetro.jnlp.platform.listener.event.PlatformOpenURIEvent;
import com.fenvetro.jnlp.settings.Module;
import com.fenvetro.jnlp.utils.Logger;
import com.fenvetro.jnlp.utils.OsType;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class AutologinManager implements PlatformOpenURIEventListener {
    private static AutologinManager instance;
    /**
     * The class name doubles as the property key, so the token survives in System properties under
     * that name.
     */
    private static final String SYSTEM_PROPERTY = AutologinManager.class.getName();

    private String token;
    private boolean applicationAlreadyLoaded;

    public static synchronized AutologinManager getInstance() {
        if (instance == null) {
            instance = new AutologinManager();
        }
        return instance;
    }

    private AutologinManager() {
        token = System.getProperty(SYSTEM_PROPERTY);
        if (token == null && ApplicationLauncher.getCurrentModule() == Module.USERGUI
                && Platform.getInstance().getOsType() == OsType.MAC) {
            // Any Throwable, including linkage errors, is only logged, so construction still
            // succeeds without URI-based autologin.
            try {
                Platform.getInstance().addOpenURIEventListener(this);
            } catch (Throwable e) {
                Logger.getInstance().out("Failed to add OpenURIEventListener on Mac", e);
            }
        }
    }

    /**
     * Returns <code>true</code> if there is an autologin token.
     */
    public boolean isAutologin() {
        return token != null;
    }

    /**
     * Returns an autologin token. If no token returns <code>null</code>.
     */
    public String getAutologinToken() {
        return token;
    }

    public void setAutologinToken(String token) {
        this.token = token;
        // System.setProperty rejects a null value with NullPointerException, so passing null
        // cannot clear the token.
        System.setProperty(SYSTEM_PROPERTY, token);
    }

    public boolean isApplicationAlreadyLoaded() {
        return applicationAlreadyLoaded;
    }

    public void setApplicationAlreadyLoaded() {
        this.applicationAlreadyLoaded = true;
    }

    public synchronized boolean platformOpenURIPerformed(PlatformOpenURIEvent event) {
        String url = event.getURI().toString();
        if (PlatformProtocol.THINKORSWIM.accept(url)) {
            // A URI arriving after load is reported on the Swing event thread, leaving the token
            // unchanged.
            if (applicationAlreadyLoaded) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        JOptionPane.showMessageDialog(null,
                            "Autologin for Mac OS X works only if application is not started.",
                            "Error", JOptionPane.ERROR_MESSAGE);
                    }
                });
            } else {
                setAutologinToken(PlatformProtocol.THINKORSWIM.getURLValue(url));
            }
            // True means the URI was handled, whether or not the token changed; other URIs return
            // false.
            return true;
        }
        return false;
    }
}
