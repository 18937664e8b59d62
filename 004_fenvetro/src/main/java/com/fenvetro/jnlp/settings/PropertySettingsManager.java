/*
 * Keeps a text settings file as an ordered list of raw lines plus a map from each property name to
 * its parsed value and the index of the line it came from, so changing a value rewrites only that
 * line and every other line is written back as read. load tries each line against the property
 * definitions in list order; those added through addPropertyDef are tried before the standard
 * name=value form. setProperty and removeProperty edit the lines and the map together, record the
 * name as changed and set the base class's changed flag. mergeAndStore rereads the file, replays
 * those changed names on the fresh content and then writes it.
 */
package com.fenvetro.jnlp.settings;

import com.fenvetro.jnlp.platform.PlatformAppInfo;
import com.fenvetro.jnlp.utils.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Property settings manager based on SettingsManager.
 *
 * @see SettingsManager
 */
@SuppressWarnings({"UnusedDeclaration"})
public class PropertySettingsManager extends SettingsManager {
    // === static ===

    public static final PropDef STANDARD_PROP_DEF = new PropDef("([^=]+)=(.*)", "%s=%s");


    // Each entry's lineNum is an index into lines, so every edit to lines must keep these indices
    // in step.
    private final Map<String, PropertyValue> properties;
    private final List<PropDef> propDefs;
    // Names set or removed since the last load or clear; store does not empty it, only clear does,
    // which load calls.
    private final Set<String> changedProperties;

    // Every line read, matched or not, in file order; store writes exactly these.
    List<String> lines;

    // The base file stays unset here, so setFile is needed before the file-based load or store.
    public PropertySettingsManager() {
        this.properties = new HashMap<String, PropertyValue>();
        this.propDefs = new ArrayList<PropDef>();
        this.changedProperties = new HashSet<String>();
        propDefs.add(STANDARD_PROP_DEF);
        lines = new ArrayList<String>();
    }

    public PropertySettingsManager(File file) {
        super(file);
        this.properties = new HashMap<String, PropertyValue>();
        this.propDefs = new ArrayList<PropDef>();
        this.changedProperties = new HashSet<String>();
        propDefs.add(STANDARD_PROP_DEF);
        lines = new ArrayList<String>();
    }

    public PropertySettingsManager(String file) {
        super(file);
        this.properties = new HashMap<String, PropertyValue>();
        this.propDefs = new ArrayList<PropDef>();
        this.changedProperties = new HashSet<String>();
        propDefs.add(STANDARD_PROP_DEF);
        lines = new ArrayList<String>();
    }

    public static PropertySettingsManager getManagerUsingAppRoot(String fileName) {
        return new PropertySettingsManager(new File(PlatformAppInfo.getApplicationRoot(), fileName));
    }

    // Inserted at index 0, so the newest definition is tried first and STANDARD_PROP_DEF stays
    // last; the template receives the name, then the value, as two %s arguments.
    protected PropDef addPropertyDef(String pattern, String template) {
        PropDef pd = new PropDef(pattern, template);
        propDefs.add(0, pd);
        return pd;
    }

    // Returns the live list; edits through it skip the line-number bookkeeping kept by setProperty
    // and removeProperty.
    public List<String> getLines() {
        return lines;
    }

    public Map<String, PropertyValue> getProperties() {
        return Collections.unmodifiableMap(properties);
    }

    public Set<String> getChangedProperties() {
        return Collections.unmodifiableSet(changedProperties);
    }


    // The first matching definition wins; null means the line holds no property, e.g. a line
    // without '=' under the standard form.
    protected PropertyValue checkPropDefs(String line) {
        for (PropDef pdef : propDefs) {
            PropertyValue pv = pdef.match(line);
            if (pv != null)
                return pv;
        }
        return null;
    }

    // ========= SettingsManager implementation
    /**
     * {@inheritDoc}
     */
    @Override
    public void clear() {
        super.clear();
        lines.clear();
        properties.clear();
        changedProperties.clear();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void load(InputStream input) throws IOException {
        // Clearing first drops the previous lines, properties and changed names, so a reload
        // starts from the stream alone.
        clear();
        // InputStreamReader without a charset uses the platform default encoding.
        BufferedReader br = new BufferedReader(new InputStreamReader(input));
        int lineNum = 0;
        String l;
        while ((l = br.readLine()) != null) {
            lines.add(l);
            PropertyValue pv = checkPropDefs(l);
            if (pv != null) {
                pv.setLineNum(lineNum);
                // If a name occurs on two lines, the later one replaces the map entry and the
                // earlier line stays in lines untracked.
                properties.put(pv.getName(), pv);
            }
            lineNum++;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void store(OutputStream output) throws IOException {
        // Only flushed, not closed; the stream belongs to the caller, and newLine uses the
        // platform line separator.
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(output));
        for (String line : lines) {
            bw.write(line);
            bw.newLine();
        }
        bw.flush();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getProperty(String name) {
        PropertyValue pv = properties.get(name);
        return pv != null ? pv.getValue() : null;
    }

    protected String createPropertyLine(PropDef pd, PropertyValue pv) {
        // With "%s=%s", name "port" and value "8080" this yields "port=8080".
        return String.format(pd.getTemplate(), pv.getName(), pv.getValue());
    }

    protected void setProperty(PropDef pdef, String name, String value) {
        value = Utils.defaultString(value).trim();
        PropertyValue pv = properties.get(name);
        boolean newp = false;
        // A new property gets an empty line appended at the end, with lineNum set to the old size;
        // newp then forces that line to be filled in below.
        if (pv == null) {
            pv = new PropertyValue(pdef, name, "");
            pv.setLineNum(lines.size());
            properties.put(name, pv);
            lines.add("");
            newp = true;
        }
        // Compared by identity: a name first parsed by another definition cannot be rewritten
        // through this one, and the call throws.
        if (pdef != pv.getPdef())
            throw new IllegalArgumentException("PropDef=" + pdef);

        String oldValue = pv.getValue();
        // An unchanged value leaves the line, changedProperties and the changed flag untouched.
        if (newp || !oldValue.equals(value)) {
            // actually modify
            pv.setValue(value);
            String newvalue = createPropertyLine(pdef, pv);
            // The whole line is rebuilt from the template, so spacing from the original line is
            // not kept.
            lines.set(pv.getLineNum(), newvalue);
            changedProperties.add(name);
            setChanged(true);
        }
    }

    // The name is recorded as changed with no map entry left, which mergeAndStore reads as a
    // removal; an absent name returns false and changes nothing.
    public boolean removeProperty(String name) {
        PropertyValue pv = properties.get(name);
        if (pv != null) {
            int lineNum = pv.getLineNum();
            lines.remove(lineNum);
            properties.remove(name);
            changedProperties.add(name);
            // update line numbers
            for (PropertyValue prop : properties.values()) {
                if (prop.getLineNum() > lineNum)
                    prop.setLineNum(prop.getLineNum() - 1);
            }
            setChanged(true);
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setProperty(String name, String value) {
        // Always uses STANDARD_PROP_DEF, so names parsed by a custom definition throw
        // IllegalArgumentException here.
        setProperty(STANDARD_PROP_DEF, name, value);
    }

    // ========= new methods			

    public Collection<String> merge(Iterable<String>... properties)  {
        final Map<String, PropertyValue> buffer = new HashMap<String, PropertyValue>(this.properties);
        for (Iterable<String> propertiesIterable : properties) {
            for (String property : propertiesIterable) {                
                final PropertyValue value = checkPropDefs(property);
                if (value != null) {
                    buffer.put(value.getName(), value);
                }
            }
        }
        
        final List<String> result = new ArrayList<String>();
        for (PropertyValue value : buffer.values()) {
            result.add(String.format(value.getPdef().getTemplate(), value.getName(), value.getValue()));
        }
        return result;
    }
    
    public boolean mergeAndStore(boolean force) throws IOException {
        // Without force and with no changes, returns true and leaves the file alone.
        if (!force && !checkChanges())
            return true;
        // store changed properties in memory
        Map<String, PropertyValue> props = new HashMap<String, PropertyValue>();
        for (String pname : changedProperties) {
            PropertyValue pv = properties.get(pname);
            props.put(pname, pv);
        }

        // reload and revert in-memory changes
        load(true);

        for (Map.Entry<String, PropertyValue> pv : props.entrySet()) {
            PropertyValue value = pv.getValue();
            if (value == null)
                // need remove
                removeProperty(pv.getKey());
            else
                // setup changed values from pv to in-memory store
                setProperty(pv.getValue().getPdef(), pv.getKey(), value.getValue());
        }
        // store merged lines
        return store(true);
    }

    // === inner classes ===

    static class PropDef {
        /**
         * Needs at least two groups: group 1 is taken as the name, group 2 as the value.
         */
        Pattern pattern;
        String template;

        PropDef() {            
        }
        
        PropDef(String pattern, String template) {
            this.pattern = Pattern.compile(pattern);
            this.template = template;
        }

        public PropertyValue match(String line) {
            Matcher m = pattern.matcher(line).useAnchoringBounds(true);
            // matches() needs the whole line to fit: "port = 8080" gives name "port " with its
            // space kept and value " 8080", which PropertyValue trims to "8080".
            return m.matches() ? new PropertyValue(this, m.group(1), m.group(2)) : null;
        }

        public Pattern getPattern() {
            return pattern;
        }

        public void setPattern(Pattern pattern) {
            this.pattern = pattern;
        }

        public String getTemplate() {
            return template;
        }

        public void setTemplate(String template) {
            this.template = template;
        }        
    }

    static class PropertyValue {
        PropDef pdef;
        String name;
        String value;
        /**
         * Index into the owning manager's lines list; removeProperty shifts it when an earlier
         * line goes.
         */
        int lineNum;

        PropertyValue() {            
        }
        
        PropertyValue(PropDef pdef, String name, String value) {
            this.pdef = pdef;
            this.name = name;
            // Goes through setValue so the stored value is trimmed.
            setValue(value);
        }

        public PropDef getPdef() {
            return pdef;
        }

        public void setPdef(PropDef pdef) {
            this.pdef = pdef;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            // A null value is stored as null, not turned into an empty string.
            if (value != null)
                value = value.trim();
            this.value = value;
        }

        public int getLineNum() {
            return lineNum;
        }

        public void setLineNum(int lineNum) {
            this.lineNum = lineNum;
        }
        
        @Override
        public String toString() {
            return new StringBuilder()
                .append("PropertyValue@").append(System.identityHashCode(this)).append("(")
                .append("name=").append(name).append(";")
                .append("value=").append(value).append(";")
                .append("lineNum=").append(lineNum).append(")")
                .toString();
        }
    }
}
