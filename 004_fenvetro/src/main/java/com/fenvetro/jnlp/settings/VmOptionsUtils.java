/*
 * Locates the vmoptions file next to the running application's executable, naming it from
 * IOUtils.getFileNameWoExt of the executable's name plus ".vmoptions".
 */
package com.fenvetro.jnlp.settings;

import com.fenvetro.jnlp.platform.Platform;
import com.fenvetro.jnlp.utils.IOUtils;

import java.io.File;

/**
 * VM Options utilities
 */
class VmOptionsUtils {
    static final String VMOPTIONS_EXT = ".vmoptions";

    /* utility class */
    private VmOptionsUtils() {
    }

    static File getVmOptionsFile() throws Exception{
        File executable = Platform.getInstance().getCommandHelper().getApplicationFile();
        // If the executable has no parent directory, the File constructor resolves the name as a
        // relative path.
        return new File(executable.getParentFile(), IOUtils.getFileNameWoExt(executable.getName()) + VMOPTIONS_EXT);
    }
}
