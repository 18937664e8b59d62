/*
 * Builds the path of the JVM options file that sits next to the running application executable.
 */
package com.fenvetro.jnlp.settings;

import com.fenvetro.jnlp.platform.Platform;
import com.fenvetro.jnlp.utils.IOUtils;

import java.io.File;
import java.util.Objects;

public class VmOptionsUtils {

    public static final String VMOPTIONS_EXT = ".vmoptions";
    
    private VmOptionsUtils() {
    }
    
    /**
     * Passes the executable's name through IOUtils.getFileNameWoExt, appends .vmoptions, and
     * resolves the result in the executable's directory; a null executable throws
     * NullPointerException.
     */
    static File getVmOptionsFile() throws Exception {
        File executable = Platform.getInstance().getCommandHelper().getApplicationFile();
        Objects.requireNonNull(executable, "executable");
        return new File(executable.getParentFile(),
                IOUtils.getFileNameWoExt(executable.getName()) + VmOptionsUtils.VMOPTIONS_EXT);
    }
}
