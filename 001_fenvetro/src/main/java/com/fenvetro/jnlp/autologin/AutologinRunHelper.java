/*
 * Moves the autologin token between the command line and AutologinManager. The constructor detects
 * the two-argument autologin form, and finalizeInitialization stores the token and strips those
 * arguments. prepareArgs does the reverse, putting the stored token in front of an argument list.
 */
package com.fenvetro.jnlp.autologin;

import com.fenvetro.jnlp.platform.PlatformProtocol;
import com.fenvetro.jnlp.sharedconfig.SharedConfigurationRunHelper;
import com.fenvetro.jnlp.utils.Logger;

public class AutologinRunHelper {

    private final boolean autologinRun;
    private final String[] args;

    public AutologinRunHelper(String[] args) {
        this.args = args;
        //For initialize and register the PlatformOpenURIEventListener
        AutologinManager.getInstance();

        autologinRun = args != null && args.length >= 2 &&
                args[0].equalsIgnoreCase(PlatformProtocol.THINKORSWIM.getCommandlineParameter());
    }

    public boolean isAutologinRun() {
        return autologinRun;
    }

    /**
     * For an input such as {parameter, "tossc-like-prefix:abc", "-x"}, getURLValue removes the
     * prefix, "abc" becomes the token, and the list from index 2 is returned through subArray.
     */
    public String[] finalizeInitialization() {
        if (autologinRun) {
            AutologinManager.getInstance().setAutologinToken(PlatformProtocol.THINKORSWIM.getURLValue(args[1]));
            return SharedConfigurationRunHelper.subArray(args, 2);
        } else {
            return args;
        }
    }

    /**
     * Prepends the parameter and the raw token, so {"-x"} becomes {parameter, token, "-x"}.
     * Because getURLValue leaves text without the prefix unchanged, finalizeInitialization
     * recovers the same token.
     */
    public static String[] prepareArgs(String[] args) {
        String token = AutologinManager.getInstance().getAutologinToken();
        if (token != null) {
            Logger.getInstance().out("AutologinRunHelper: Passing autologin token as parameter");
            String[] newArgs = new String[args.length + 2];
            newArgs[0] = PlatformProtocol.THINKORSWIM.getCommandlineParameter();
            newArgs[1] = token;
            System.arraycopy(args, 0, newArgs, 2, args.length);
            return newArgs;
        } else {
            return args;
        }
    }

}
