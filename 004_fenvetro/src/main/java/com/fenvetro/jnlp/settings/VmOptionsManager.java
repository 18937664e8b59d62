/*
 * Reads, edits and writes a JVM vmoptions file on top of PropertySettingsManager, which matches
 * lines against the regex and format pairs registered with addPropertyDef. Memory and classpath
 * options have typed getters and setters. Each -D option is kept as a flag entry whose key is the
 * whole "name=value" text and whose value is empty. load drops the legacy MaxPermSize option and
 * fix adds the options SystemPropertyFix needs. store drops metaspace options before writing and
 * then, on macOS, copies the lines into Info.plist.
 */
package com.fenvetro.jnlp.settings;

import com.fenvetro.jnlp.utils.IOUtils;
import com.fenvetro.jnlp.utils.Logger;
import com.fenvetro.jnlp.utils.OsType;
import com.fenvetro.jnlp.utils.OsTypeProvider;

import java.io.File;
import java.io.IOException;

/**
 * Support class to work with *.vmoptions files.
 */
@SuppressWarnings({"ThrowableInstanceNeverThrown", "UnusedDeclaration"})
public class VmOptionsManager extends PropertySettingsManager {

    // Used only by the no-argument constructor; getInstanceUsingAppRoot uses the file next to the
    // executable instead.
    public static final File VM_OPTIONS = new File(AppInfo.getSettingsFilenamePrefix() + ".vmoptions");
    public static final File VM_OPTIONS_BACKUP = IOUtils.getDefaultBackupFile(VM_OPTIONS);

    // Java main settings for memory
    public static final String XMS_PROP = "Xms";
    public static final String XMX_PROP = "Xmx";
    // Java extension classpath
    public static final String CLASSPATH_PROP = "classpath";
    // we use 2 forms of classpath property
    public static final String PREPEND_CLASSPATH_PROP = "classpath/p";
    // Java 7 / Java 8 memory settings
    @Deprecated
    public static final String MAX_PERM_SIZE_PROP = "XX:MaxPermSize";
    public static final String METASPACE_SIZE_PROP = "XX:MetaspaceSize";
    public static final String MAX_METASPACE_SIZE_PROP = "XX:MaxMetaspaceSize";

    private InfoPlistManager infoPlistManager;
    private boolean updateInfoPlist;

    // Group 1 is the option name and group 2 its value. For example, "-Xmx2048m" parses to name
    // Xmx and value 2048, and the format writes it back as "-Xmx2048m".
    private final PropDef memoryPropDef = addPropertyDef("\\-(Xm[sx])(\\d+)m", "-%s%sm");
    private final PropDef classpathPropDef = addPropertyDef("\\-(" + CLASSPATH_PROP + ")\\s+(.+)", "-%s %s");
    private final PropDef prependClasspathPropDef = addPropertyDef("\\-(" + PREPEND_CLASSPATH_PROP + ")\\s+(.+)", "-%s %s");
    // Because [^\s]+ also takes in the "=value" part, "-Dawt.useSystemAAFontSettings=lcd_hrgb"
    // parses to the name "awt.useSystemAAFontSettings=lcd_hrgb" with an empty value. The flag
    // helpers below depend on this.
    private final PropDef fixMePropertyDef = addPropertyDef("-D([^\\s]+)(.*)", "-D%s%s");
    // Java 8 memory settings
    private final PropDef metaspaceSizePropDef = addPropertyDef("-(" + METASPACE_SIZE_PROP + ")=(\\d+)m", "-%s=%sm");
    private final PropDef maxMetaspaceSizePropDef = addPropertyDef("-(" + MAX_METASPACE_SIZE_PROP + ")=(\\d+)m", "-%s=%sm");
    // Java 7 memory settings
    @Deprecated
    private final PropDef permSizePropDef = addPropertyDef("-(" + MAX_PERM_SIZE_PROP + ")=(\\d+)m", "-%s=%sm");

    public VmOptionsManager() {
        setFile(VM_OPTIONS);
        setBackupFile(VM_OPTIONS_BACKUP);

        infoPlistManager = new InfoPlistManager();
        // Info.plist copying is on only for macOS; setUpdateInfoPlist can change that.
        updateInfoPlist = OsTypeProvider.INSTANCE.getCurrentOsType() == OsType.MAC;
    }

    public VmOptionsManager(File file) {
        super(file);

        infoPlistManager = new InfoPlistManager();
        updateInfoPlist = OsTypeProvider.INSTANCE.getCurrentOsType() == OsType.MAC;
    }

    public VmOptionsManager(String file) {
        super(file);

        infoPlistManager = new InfoPlistManager();
        updateInfoPlist = OsTypeProvider.INSTANCE.getCurrentOsType() == OsType.MAC;
    }

    /**
     * Returns VM options settings manager for the vmoptions file
     * located next to the application executable.
     */
    public static VmOptionsManager getInstanceUsingAppRoot() throws Exception {
        File vmo = VmOptionsUtils.getVmOptionsFile();
        Logger.getInstance().out("Using vmoptions: " + vmo.getAbsolutePath());
        return new VmOptionsManager(vmo);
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

    public Integer getXms() {
        try {
            // Integer.valueOf throws NumberFormatException for null as well as for non-numeric
            // text, so a missing or malformed Xms gives null rather than an exception.
            return Integer.valueOf(getProperty(XMS_PROP));
        } catch (NumberFormatException ignored) {
            // ignore invalid Xms
            return null;
        }
    }

    public void setXms(Integer value) {
        setProperty(memoryPropDef, XMS_PROP, String.valueOf(value));
    }

    public Integer getXmx() {
        try {
            return Integer.valueOf(getProperty(XMX_PROP));
        } catch (NumberFormatException ignored) {
            // ignore invalid Xmx
            return null;
        }
    }

    public void setXmx(Integer value) {
        setProperty(memoryPropDef, XMX_PROP, String.valueOf(value));
    }

    public Integer getMetaspaceSize() {
        try {
            return Integer.valueOf(getProperty(METASPACE_SIZE_PROP));
        } catch (NumberFormatException ignored) {
            // ignore invalid
            return null;
        }
    }

    public Integer getMaxMetaspaceSize() {
        try {
            return Integer.valueOf(getProperty(MAX_METASPACE_SIZE_PROP));
        } catch (NumberFormatException ignored) {
            // ignore invalid
            return null;
        }
    }


    @Deprecated
    public void setMaxPermGen(Integer value) {
        setProperty(permSizePropDef, MAX_PERM_SIZE_PROP, "" + value);
    }

    public void setMetaspaceSize(Integer value) {
        setProperty(metaspaceSizePropDef, METASPACE_SIZE_PROP, "" + value);
    }

    public void setMaxMetaspaceSize(Integer value) {
        setProperty(maxMetaspaceSizePropDef, MAX_METASPACE_SIZE_PROP, "" + value);
    }

    public String getPrependedClasspath() {
        return getProperty(PREPEND_CLASSPATH_PROP);
    }

    public void setPrependedClasspath(String value) {
        setProperty(prependClasspathPropDef, PREPEND_CLASSPATH_PROP, value);
    }

    // MaxPermSize is removed right after loading so it never reaches a later store. Restoring the
    // earlier changed flag stops that removal alone from marking a freshly loaded file as
    // modified.
    @Override
    public void load(boolean force) throws IOException {
        super.load(force);
        boolean wasChanged = isChanged();
        if (removeProperty(MAX_PERM_SIZE_PROP)) {
            setChanged(wasChanged);
            Logger.getInstance().out("Ignored legacy VM option: " + MAX_PERM_SIZE_PROP);
        }

    }    
    
    public boolean synchronizeVmOptions() throws IOException {
        boolean res = false;
        // When copying is off, returns false without touching Info.plist; otherwise returns
        // InfoPlistManager's result for the current lines.
        if (isUpdateInfoPlist())
            res = infoPlistManager.updateVmOptions(getLines());
        return res;
    }

    @Override
    public boolean store(boolean force) throws IOException {
        // Metaspace options are removed before every write, so values set through setMetaspaceSize
        // and setMaxMetaspaceSize are dropped at store time and only logged.
        removeMemoryOptions();
        // If the base store writes nothing, Info.plist is left alone and false is returned. The
        // result of synchronizeVmOptions never changes the return value.
        if (!super.store(force))
            return false;
        // synchronize VMOptions with Info.plist
        synchronizeVmOptions();
        return true;
    }

    private void removeMemoryOptions() {
        if (removeProperty(MAX_METASPACE_SIZE_PROP))
            Logger.getInstance().out("VM option: " + MAX_METASPACE_SIZE_PROP + " was not stored");
        if (removeProperty(METASPACE_SIZE_PROP))
            Logger.getInstance().out("VM option: " + METASPACE_SIZE_PROP + " was not stored");
    }

    // Returns true when any option was removed or added, which SystemPropertyFix uses to decide
    // whether to store and restart. It first removes both the "=true" and "=false" forms of the
    // antialiasing option, then adds the "=lcd_hrgb" form if missing, then forces restricted
    // headers to true.
    public boolean fix() {
        boolean result = removeBooleanProperty(SystemPropertyFix.PROPERTY_USE_SYSTEM_AA);
        if (!checkPropertyExist(SystemPropertyFix.PROPERTY_USE_SYSTEM_AA, SystemPropertyFix.PROPERTY_USE_SYSTEM_AA_HRGB)) {
            result = true;
            addEnumProperty(SystemPropertyFix.PROPERTY_USE_SYSTEM_AA, SystemPropertyFix.PROPERTY_USE_SYSTEM_AA_HRGB);
        }

        result |= checkBooleanPropertyAndSet(SystemPropertyFix.PROPERTY_ALLOW_RESTRICTED_HEADERS,
                SystemPropertyFix.PROPERTY_ALLOW_RESTRICTED_HEADERS_VALUE);
        return result;
    }

    /**
     * @return whether modifications happened to VM options
     */
    public boolean checkBooleanPropertyAndSet(String propertyName, boolean newValue) {
        // For example, with only "-Dsun.net.http.allowRestrictedHeaders=false" present, the
        // "=true" key is missing. setBooleanProperty then drops the false line and adds the true
        // one, and true is returned.
        if (!checkBooleanPropertyExist(propertyName, newValue)) {
            setBooleanProperty(propertyName, newValue);
            return true;
        } else {
            return false;
        }
    }

    public boolean checkBooleanPropertyExist(String propertyName, boolean value) {
        return propertyExist(getBooleanPropertyWithValue(propertyName, value));
    }

    public boolean checkPropertyExist(String propertyName, String value) {
        return propertyExist(getPropertyWithValue(propertyName, value));
    }

    /**
     * Returns null if neither the true nor the false value is defined;
     * if both are defined, true is returned
     * @param propertyName proposed name
     * @return true or false if they are defined
     */
    public Boolean getBooleanProperty(String propertyName) {
        // The true form is checked first, so if both forms are present the result is true.
        if (checkBooleanPropertyExist(propertyName, true)) {
            return true;
        } else if (checkBooleanPropertyExist(propertyName, false)) {
            return false;
        }
        return null;
    }

    public void setBooleanProperty(String propertyName, boolean newValue) {
        // Removing the opposite form first means switching from false to true does not leave the
        // old -D line in place.
        removeProperty(getBooleanPropertyWithValue(propertyName, !newValue));
        setProperty(fixMePropertyDef, getBooleanPropertyWithValue(propertyName, newValue), "");
    }

    public void addEnumProperty(String propertyName, String value) {
        setProperty(fixMePropertyDef, getPropertyWithValue(propertyName, value), "");
    }

    public boolean removeBooleanProperty(String propertyName) {
        return removeEnumProperty(propertyName, String.valueOf(true), String.valueOf(false));
    }

    public boolean removeEnumProperty(String propertyName, String... values) {
        boolean result = false;
        // Every value is tried even after a hit; the result is true if any removal succeeded.
        for (String value : values) {
            result |= removeProperty(getPropertyWithValue(propertyName, value));
        }
        return result;
    }

    private boolean propertyExist(String property) {
        String prop = getProperty(property);
        return prop != null && prop.length() == 0;
    }

    private static String getBooleanPropertyWithValue(String propertyName, boolean value) {
        return getPropertyWithValue(propertyName, String.valueOf(value));
    }

    private static String getPropertyWithValue(String propertyName, String value) {
        return propertyName + '=' + value;
    }

    public void removeClasspathProperty() {
        removeProperty(CLASSPATH_PROP);
    }
}
