/*
 * Holds the process-wide autologin token and whether the application has finished loading. The
 * token starts from a system property named after this class. On Mac in the user GUI with no
 * token, the singleton listens for open-URI events, so that a link can supply the token before
 * loading completes.
 */
package com.fenvetro.jnlp.autologin;

import com.fenvetro.jnlp.CurrentModuleUtils;
import com.fenvetro.jnlp.platform.Platform;
import com.fenvetro.jnlp.platform.PlatformProtocol;
import com.fenvetro.jnlp.platform.listener.PlatformOpenURIEventListener;
import com.fenvetro.jnlp.platform.listener.event.PlatformOpenURIEvent;
import com.fenvetro.jnlp.settings.UIModule;
import com.fenvetro.jnlp.utils.Logger;
import com.fenvetro.jnlp.utils.OsType;
import com.fenvetro.jnlp.utils.Utils;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class AutologinManager implements PlatformOpenURIEventListener {

    private static final String AUTOLOGIN_FOR_MAC = Utils.getString_u(
            "suit.jnlp.autologin.AutologinManager.AutologinForMac",
            "Autologin for Mac OS X works only if application is not started.");
    private static final String ERROR = Utils.getString_u("suit.jnlp.autologin.AutologinManager.Error", "Error");
    /**
     * Key of the system property holding the token; setAutologinToken writes it back so the
     * property and the field stay in step.
     */
    private static final String SYSTEM_PROPERTY = AutologinManager.class.getName();

    private static AutologinManager instance;

    /**
     * Read once, when the lazily created singleton is built, so the property must be set before
     * the first getInstance call to count.
     */
    private String token = System.getProperty(SYSTEM_PROPERTY);
    private boolean applicationAlreadyLoaded;

    public static synchronized AutologinManager getInstance() {
        if (instance == null) {
            instance = new AutologinManager();
        }
        return instance;
    }

    private AutologinManager() {
        // Registers only when no token arrived through the property; catching Throwable keeps a
        // missing platform hook from breaking construction.
        if (token == null &&
                CurrentModuleUtils.getCurrentModule() == UIModule.USERGUI &&
                Platform.getInstance().getOsType() == OsType.MAC) {

            try {
                Platform.getInstance().addOpenURIEventListener(this);
            } catch (Throwable e) {
                Logger.getInstance().out("Failed to add OpenURIEventListener on Mac", e);
            }
        }
    }

    public boolean isAutologin() {
        return token != null;
    }

    public String getAutologinToken() {
        return token;
    }

    public void setAutologinToken(String token) {
        this.token = token;
        System.setProperty(SYSTEM_PROPERTY, token);
    }

    public boolean isApplicationAlreadyLoaded() {
        return applicationAlreadyLoaded;
    }

    public void setApplicationAlreadyLoaded() {
        applicationAlreadyLoaded = true;
    }

    @Override
    public synchronized boolean platformOpenURIPerformed(PlatformOpenURIEvent event) {
        String url = event.getURI().toString();
        if (PlatformProtocol.THINKORSWIM.accept(url)) {
            if (applicationAlreadyLoaded) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        JOptionPane.showMessageDialog(null, AUTOLOGIN_FOR_MAC, ERROR, JOptionPane.ERROR_MESSAGE);
                    }
                });
            } else {
                setAutologinToken(PlatformProtocol.THINKORSWIM.getURLValue(url));
            }
            return true;
        } else {
            return false;
        }
    }

}
