/*
 * Reads and edits the JVM option lines of a settings file through pattern-based property
 * definitions inherited from PropertySettingsManager: heap sizes, a classpath and -D system
 * properties. Each constructor registers the same three definitions, which the typed accessors and
 * fix() pass to setProperty. store() writes this file first and, only when that write reports
 * success, passes the options to the Info.plist and LAX managers, as the two update flags allow.
 */
package com.fenvetro.jnlp.settings;

import com.fenvetro.jnlp.utils.IOUtils;
import com.fenvetro.jnlp.utils.OsType;
import com.fenvetro.jnlp.utils.OsTypeProvider;

import java.io.File;
import java.io.IOException;

public class VmOptionsManager extends PropertySettingsManager {
    public static final File VM_OPTIONS = new File(AppInfo.getSettingsFilenamePrefix() + ".vmoptions");
    public static final File VM_OPTIONS_BACKUP = IOUtils.getDefaultBackupFile(VM_OPTIONS);

    public static final String XMS_PROP = "Xms";
    public static final String XMX_PROP = "Xmx";
    public static final String CLASSPATH_PROP = "classpath";

    // Settings enforced by fix()
    private static final String USE_SYSTEM_AA = "awt.useSystemAAFontSettings=false";
    private static final String DISABLE_MIXING = "sun.awt.disableMixing=true";

    private PropertySettingsManager.PropDef memoryPropDef;
    private PropertySettingsManager.PropDef classpathPropDef;
    private PropertySettingsManager.PropDef fixMePropertyDef;
    private InfoPlistManager infoPlistManager;

    private LaxOptionsManager laxOptionsManager;

    // Synchronize info.plist VMOptions when saving this VM options
    private boolean updateInfoPlist = OsType.MAC == OsTypeProvider.INSTANCE.getCurrentOsType();

    // Synchronize LAX options when saving this VM options
    private boolean updateLaxOptions = AppInfo.LAX_MODULE != null;

    /**
     * Besides registering the definitions, this constructor points the manager at VM_OPTIONS and
     * its backup; the other two give the file to the superclass and set no backup file.
     */
    public VmOptionsManager() {
        // With this pattern "-Xmx512m" gives groups "Xmx" and "512", and "-%s%sm" rebuilds the
        // same text, so Xms and Xmx share one definition told apart by the first group.
        memoryPropDef = addPropertyDef("\\-(Xm[sx])(\\d+)m", "-%s%sm");
        classpathPropDef = addPropertyDef("\\-(classpath)\\s+(.+)", "-%s %s");
        // [^\s]+ is greedy, so for a line without spaces such as "-Dsun.awt.disableMixing=true"
        // group one takes everything after -D, "=true" included, and group two is empty.
        fixMePropertyDef = addPropertyDef("-D([^\\s]+)(.*)", "-D%s%s");
        infoPlistManager = new InfoPlistManager();
        laxOptionsManager = new LaxOptionsManager();
        setFile(VM_OPTIONS);
        setBackupFile(VM_OPTIONS_BACKUP);
    }

    public VmOptionsManager(File file) {
        super(file);
        memoryPropDef = addPropertyDef("\\-(Xm[sx])(\\d+)m", "-%s%sm");
        classpathPropDef = addPropertyDef("\\-(classpath)\\s+(.+)", "-%s %s");
        fixMePropertyDef = addPropertyDef("-D([^\\s]+)(.*)", "-D%s%s");
        infoPlistManager = new InfoPlistManager();
        laxOptionsManager = new LaxOptionsManager();
    }

    public VmOptionsManager(String file) {
        super(file);
        memoryPropDef = addPropertyDef("\\-(Xm[sx])(\\d+)m", "-%s%sm");
        classpathPropDef = addPropertyDef("\\-(classpath)\\s+(.+)", "-%s %s");
        fixMePropertyDef = addPropertyDef("-D([^\\s]+)(.*)", "-D%s%s");
        infoPlistManager = new InfoPlistManager();
        laxOptionsManager = new LaxOptionsManager();
    }

    public InfoPlistManager getInfoPlistManager() {
        return infoPlistManager;
    }

    public void setInfoPlistManager(InfoPlistManager infoPlistManager) {
        this.infoPlistManager = infoPlistManager;
    }

    public LaxOptionsManager getLaxOptionsManager() {
        return laxOptionsManager;
    }

    public void setLaxOptionsManager(LaxOptionsManager laxOptionsManager) {
        this.laxOptionsManager = laxOptionsManager;
    }

    public boolean isUpdateInfoPlist() {
        return updateInfoPlist;
    }

    public void setUpdateInfoPlist(boolean updateInfoPlist) {
        this.updateInfoPlist = updateInfoPlist;
    }

    public boolean isUpdateLaxOptions() {
        return updateLaxOptions;
    }

    public void setUpdateLaxOptions(boolean updateLaxOptions) {
        this.updateLaxOptions = updateLaxOptions;
    }

    /**
     * Any text Integer.valueOf cannot parse, null included, yields null instead of an exception.
     */
    public Integer getXms() {
        try {
            return Integer.valueOf(getProperty("Xms"));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public void setXms(Integer value) {
        setProperty(memoryPropDef, "Xms", "" + value);
    }

    public Integer getXmx() {
        try {
            return Integer.valueOf(getProperty("Xmx"));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public void setXmx(Integer value) {
        setProperty(memoryPropDef, "Xmx", "" + value);
    }

    public String getClasspath() {
        return getProperty("classpath");
    }

    public void setClasspath(String value) {
        setProperty(classpathPropDef, "classpath", value);
    }

    /**
     * Returns true when either target reports a change; the LAX manager is reloaded from its own
     * file before the heap sizes are copied in, and is written only if that made it differ.
     */
    public boolean synchronizeVmOptions() throws IOException {
        boolean res = false;
        if (isUpdateInfoPlist()) {
            res |= infoPlistManager.updateVmOptions(this.getLines());
        }

        if (isUpdateLaxOptions()) {
            laxOptionsManager.load();
            laxOptionsManager.setXms(this.getXms());
            laxOptionsManager.setXmx(this.getXmx());
            if (laxOptionsManager.isChanged()) {
                res |= laxOptionsManager.store(true);
            }
        }
        return res;
    }

    /**
     * Synchronisation runs only after a successful write and does not affect the result, though an
     * IOException from it still propagates.
     */
    @Override
    public boolean store(boolean force) throws IOException {
        if (!super.store(force)) {
            return false;
        }

        synchronizeVmOptions();

        return true;
    }

    /**
     * Returns true when either property was set. Because of the greedy -D split, each constant is
     * the whole stored key with an empty value, so an absent entry or one with any non-empty value
     * is rewritten as the full "-D<constant>" line.
     */
    public boolean fix() {
        boolean result = false;
        if (getProperty(USE_SYSTEM_AA) == null || !"".equalsIgnoreCase(getProperty(USE_SYSTEM_AA))) {
            result = true;
            setProperty(fixMePropertyDef, USE_SYSTEM_AA, "");
        }
        if (getProperty(DISABLE_MIXING) == null || !"".equalsIgnoreCase(getProperty(DISABLE_MIXING))) {
            setProperty(fixMePropertyDef, DISABLE_MIXING, "");
            result = true;
        }
        return result;
    }

}
