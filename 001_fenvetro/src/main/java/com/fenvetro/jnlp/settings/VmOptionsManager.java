/*
 * Reads and edits a JVM options file by registering line patterns with the PropertySettingsManager
 * base: each pattern's regex splits a line into a name and a value, and its format string writes
 * them back, so getters look options up by name and setters pass the matching pattern. Loading
 * drops the legacy MaxPermSize option, and storing drops both metaspace options. After a
 * successful store the resulting lines are copied into an Info.plist through InfoPlistManager when
 * that sync is enabled, which by default happens only on macOS. fix() brings a set of -D system
 * properties and --illegal-access to required values and reports whether anything changed.
 */
package com.fenvetro.jnlp.settings;

import com.fenvetro.jnlp.platform.Platform;
import com.fenvetro.jnlp.utils.Logger;
import com.fenvetro.jnlp.utils.OsType;
import com.fenvetro.jnlp.utils.OsTypeProvider;

import java.io.File;
import java.io.IOException;

/**
 * Parser for <file_name>.vmoptions files
 */
public class VmOptionsManager extends PropertySettingsManager {

    /**
     * These names equal the first regex group of memoryPropDef, so lookups by these keys find the
     * parsed -Xms and -Xmx lines.
     */
    private static final String XMS_PROP = "Xms";
    private static final String XMX_PROP = "Xmx";
    private static final String CLASSPATH_PROP = "classpath";
    /**
     * The key "classpath/p" matches the first group of prependClasspathPropDef.
     */
    private static final String PREPEND_CLASSPATH_PROP = CLASSPATH_PROP + "/p";
    @Deprecated
    public static final String MAX_PERM_SIZE_PROP = "XX:MaxPermSize";
    public static final String METASPACE_SIZE_PROP = "XX:MetaspaceSize";
    public static final String MAX_METASPACE_SIZE_PROP = "XX:MaxMetaspaceSize";

    /**
     * Matches megabyte heap options only: "-Xmx2048m" yields name "Xmx" and value "2048" and is
     * written back through "-%s%sm"; a line such as "-Xmx2g" does not match this pattern.
     */
    private final PropDef memoryPropDef = addPropertyDef("\\-(Xm[sx])(\\d+)m", "-%s%sm");
    private final PropDef classpathPropDef = addPropertyDef("\\-(classpath)\\s+(.+)", "-%s %s");
    private final PropDef prependClasspathPropDef = addPropertyDef("\\-(classpath/p)\\s+(.+)", "-%s %s");
    /**
     * Boolean and enum -D properties are kept with the whole "name=value" as the key and an empty
     * value: "-Dfoo=true" splits at the first whitespace into "foo=true" and "", and the format
     * "-D%s%s" rebuilds the line from that pair.
     */
    private final PropDef vmEnvPropertyDef = addPropertyDef("-D([^\\s]+)(.*)", "-D%s%s");
    private final PropDef metaspaceSizePropDef = addPropertyDef("-(" + METASPACE_SIZE_PROP + ")=(\\d+)m", "-%s=%sm");
    private final PropDef maxMetaspaceSizePropDef = addPropertyDef("-(" + MAX_METASPACE_SIZE_PROP + ")=(\\d+)m", "-%s=%sm");

    @Deprecated
    private final PropDef permSizePropDef = addPropertyDef("-(" + MAX_PERM_SIZE_PROP + ")=(\\d+)m", "-%s=%sm");

    private InfoPlistManager infoPlistManager = new InfoPlistManager();
    /**
     * Info.plist sync is on by default only when the current OS is macOS; setUpdateInfoPlist can
     * override it.
     */
    private boolean updateInfoPlist = OsTypeProvider.INSTANCE.getCurrentOsType() == OsType.MAC;

    /**
     * Uses a path relative to the process working directory, built from the app module name.
     */
    public VmOptionsManager() {
        setFile(getVmOptions());   
    }

    public VmOptionsManager(File file) {
        super(file);
    }
    
    public VmOptionsManager(String file) {
        super(file);
    }
     
    /**
     * Locates the options file next to the running executable and logs its absolute path; throws
     * if the executable can't be resolved.
     */
    public static VmOptionsManager getInstanceUsingAppRoot() throws Exception {
        File vmo = VmOptionsUtils.getVmOptionsFile();
        Logger.getInstance().out("Using vmoptions: " + vmo.getAbsolutePath());
        return new VmOptionsManager(vmo);
    }
    
    /**
     * Same lookup, but any failure is logged and null is returned, so callers must check for null.
     */
    public static VmOptionsManager getInstanceUsingAppRootSafe() {
        try {
            return getInstanceUsingAppRoot();
        } catch (Exception e) {
            Logger.getInstance().out("Error occurred while getting the file", e);
            return null;
        }
    }
    
    /**
     * Determines the VMoptions file from the app module name
     * @return app module name plus vmoptions extension
     */
    public static File getVmOptions() {
        return new File(AppInfo.getAppModuleName() + VmOptionsUtils.VMOPTIONS_EXT);
    }

    public InfoPlistManager getInfoPlistManager() {
        return infoPlistManager;
    }

    public void setInfoPlistManager(InfoPlistManager infoPlistManager) {
        this.infoPlistManager = infoPlistManager;
    }

    public boolean isUpdateInfoPlist() {
        return updateInfoPlist;
    }

    public void setUpdateInfoPlist(boolean updateInfoPlist) {
        this.updateInfoPlist = updateInfoPlist;
    }
    
    /**
     * Extracts Xms
     * @return null if Xms is not set or not a number
     */
    public Integer getXms() {
        // Integer.valueOf throws NumberFormatException for a null string as well, so an absent
        // option also ends up as null.
        try {
            return Integer.valueOf(getProperty(XMS_PROP));
        } catch (NumberFormatException e) {
            return null;
        }
    }
    
    public void setXms(Integer value) {
        setProperty(memoryPropDef, XMS_PROP, String.valueOf(value));
    }
    
    /**
     * Extracts Xmx
     * @return null if Xmx is not set or not a number
     */
    public Integer getXmx() {
        try {
            return Integer.valueOf(getProperty(XMX_PROP));
        } catch (NumberFormatException e) {
            return null;
        }
    }
    
    public void setXmx(Integer value) {
        setProperty(memoryPropDef, XMX_PROP, String.valueOf(value));
    }
    
    public Integer getMetaspaceSize() {
        try {
            return Integer.valueOf(getProperty(METASPACE_SIZE_PROP));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public Integer getMaxMetaspaceSize() {
        try {
            return Integer.valueOf(getProperty(MAX_METASPACE_SIZE_PROP));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Deprecated
    public void setMaxPermGen(Integer value) {
        setProperty(permSizePropDef, MAX_PERM_SIZE_PROP, String.valueOf(value));
    }

    public void setMetaspaceSize(Integer value) {
        setProperty(metaspaceSizePropDef, METASPACE_SIZE_PROP, String.valueOf(value));
    }

    public void setMaxMetaspaceSize(Integer value) {
        setProperty(maxMetaspaceSizePropDef, MAX_METASPACE_SIZE_PROP, String.valueOf(value));
    }

    public String getClasspath() {
        return getProperty(CLASSPATH_PROP);
    }

    public String getPrependedClasspath() {
        return getProperty(PREPEND_CLASSPATH_PROP);
    }

    public void setPrependedClasspath(String value) {
        setProperty(prependClasspathPropDef, PREPEND_CLASSPATH_PROP, value);
    }

    @Override
    public void load(boolean force) throws IOException {
        super.load(force);
        // The changed flag is saved and restored so that dropping the legacy MaxPermSize line
        // alone does not mark the settings as modified.
        boolean wasChanged = isChanged();
        if (removeProperty(MAX_PERM_SIZE_PROP)) {
            setChanged(wasChanged);
            Logger.getInstance().out("Ignored legacy VM option: " + MAX_PERM_SIZE_PROP);
        }
    }

    public boolean synchronizeVmOptions() throws IOException {
        boolean res = false;
        if (isUpdateInfoPlist()) {
            // Passes the current option lines to InfoPlistManager; when sync is disabled it
            // returns false without touching it.
            res = infoPlistManager.updateVmOptions(getLines());
        }
        return res;
    }
    
    @Override
    public boolean store(boolean force) throws IOException {
        // Metaspace options are never stored
        removeMemoryOptions();
        // When the base store reports failure, the Info.plist is left as is; the sync result
        // itself does not affect the return value.
        if (!super.store(force)) {
            return false;
        }
        synchronizeVmOptions();
        return true;
    }

    private void removeMemoryOptions() {
        // Each removal is logged only when the option was actually present.
        if (removeProperty(MAX_METASPACE_SIZE_PROP)) {
            Logger.getInstance().out("VM option: " + MAX_METASPACE_SIZE_PROP + " was not stored");
        }
        if (removeProperty(METASPACE_SIZE_PROP)) {
            Logger.getInstance().out("VM option: " + METASPACE_SIZE_PROP + " was not stored");
        }
    }

    public boolean fix() {
        // VM properties
        boolean changed = removeBooleanProperty("awt.useSystemAAFontSettings");
        if (!checkPropertyExist("awt.useSystemAAFontSettings", "lcd_hrgb")) {
            changed = true;
            setEnumProperty("awt.useSystemAAFontSettings", "lcd_hrgb");
        }

        changed |= checkBooleanPropertyAndSet("sun.net.http.allowRestrictedHeaders", true);

        // On the listed OS types, a uiScale setting of either true or false is left alone; =false
        // is added only when neither form is present.
        if (SystemPropertyFix.HIGH_DPI_DISABLED_OS.contains(Platform.getInstance().getOsType())) {
            boolean propertyExist = isVmPropertyExist(formatPropertyBooleanValuePair("sun.java2d.uiScale.enabled", false)) ||
                    isVmPropertyExist(formatPropertyBooleanValuePair("sun.java2d.uiScale.enabled", true));
            if (!propertyExist) {
                setBooleanProperty("sun.java2d.uiScale.enabled", false);
                changed = true;
            }
        }
        // On platform major version 16 or later, --illegal-access is set to permit unless it
        // already has that value.
        if (Platform.getInstance().getMajorVersion() >= 16 && !"permit".equals(getProperty("--illegal-access"))) {
            setProperty("--illegal-access", "permit");
            changed = true;
        }

        changed |= checkBooleanPropertyAndSet("jxbrowser.linux.deps.check.off", true);
        return changed;
    }

    /**
     * Writes the boolean property only when the exact name=value form is absent, and returns true
     * when it wrote one.
     */
    public boolean checkBooleanPropertyAndSet(String propertyName, boolean newValue) {
        if (!checkBooleanPropertyExist(propertyName, newValue)) {
            setBooleanProperty(propertyName, newValue);
            return true;
        }
        return false;
    }

    public boolean checkBooleanPropertyExist(String propertyName, boolean value) {
        return isVmPropertyExist(formatPropertyBooleanValuePair(propertyName, value));
    }

    public boolean checkPropertyExist(String propertyName, String value) {
        return isVmPropertyExist(formatPropertyValuePair(propertyName, value));
    }

    // NOTE for boolean properties: we make do with only `true`, `false`, or the absence of a property.
    public Boolean getBooleanProperty(String propertyName) {
        // Checks true first, so if both forms are present the result is true; null means neither
        // form exists.
        if (checkBooleanPropertyExist(propertyName, true)) {
            return true;
        } else if (checkBooleanPropertyExist(propertyName, false)) {
            return false;
        } else {
            return null;
        }
    }

    // NOTE for boolean properties: we make do with only `true`, `false`, or the absence of a property.
    public void setBooleanProperty(String propertyName, boolean value) {
        // Removing the opposite form first keeps -Dx=true and -Dx=false from coexisting, which
        // getBooleanProperty would otherwise resolve as true.
        removeProperty(formatPropertyBooleanValuePair(propertyName, !value));
        setProperty(vmEnvPropertyDef, formatPropertyBooleanValuePair(propertyName, value), "");
    }

    public void setEnumProperty(String propertyName, String value) {
        setProperty(vmEnvPropertyDef, formatPropertyValuePair(propertyName, value), "");
    }

    public boolean removeBooleanProperty(String propertyName) {
        return removeEnumProperty(propertyName, String.valueOf(true), String.valueOf(false));
    }

    public boolean removeEnumProperty(String propertyName, String... values) {
        boolean changed = false;
        // Tries every given value and returns true if any line was removed; with no values nothing
        // is removed and false is returned.
        for (String value : values) {
            changed |= removeProperty(formatPropertyValuePair(propertyName, value));
        }
        return changed;
    }

    private boolean isVmPropertyExist(String property) {
        String prop = getProperty(property);
        // A match requires the key to be present with an empty value, which is the shape
        // setBooleanProperty and setEnumProperty produce through vmEnvPropertyDef.
        return prop != null && prop.isEmpty();
    }

    private static String formatPropertyBooleanValuePair(String propertyName, boolean value) {
        return formatPropertyValuePair(propertyName, String.valueOf(value));
    }

    private static String formatPropertyValuePair(String propertyName, String value) {
        return propertyName + "=" + value;
    }

    public void removeClasspathProperty() {
        removeProperty(CLASSPATH_PROP);
    }
}
