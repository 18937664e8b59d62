/*
 * Keeps a settings file as its raw list of lines and indexes by name the lines that a property
 * definition recognises, remembering each one's line index. load rebuilds both from a stream,
 * setProperty rewrites the matching line in place or appends a new one and records the name as
 * changed, and store writes all lines back, untouched lines included. mergeAndStore carries the
 * changed values over a forced reload of the file, so edits made on disk in the meantime survive,
 * and then stores. Subclasses add definitions ahead of the standard name=value one, which stays
 * the fallback.
 */
package com.fenvetro.jnlp.settings;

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
 * Configuration file parser for line format of type property=value. Lines not matching
 * any property definition are kept unchanged.
 */
public class PropertySettingsManager extends SettingsManager {
	/**
	 * Group 1 takes everything before the first '=' and group 2 the rest, so "A=b=c" gives name
	 * "A" and value "b=c"; names are not trimmed, so "A =1" gives name "A ".
	 */
	public static final PropDef STANDARD_PROP_DEF = new PropDef("([^=]+)=(.*)", "%s=%s");

	private final Map<String, PropertyValue> properties = new HashMap<String, PropertyValue>();
	private final List<PropDef> propDefs = new ArrayList<PropDef>();
	private final Set<String> changedProperties = new HashSet<String>();

	/**
	 * Indexes into this list are the line numbers held by PropertyValue, so while properties
	 * exist, lines must only be appended or set, never inserted or removed.
	 */
	List<String> lines;

	public PropertySettingsManager() {
		propDefs.add(STANDARD_PROP_DEF);
		lines = new ArrayList<String>();
	}

	public PropertySettingsManager(File file) {
		super(file);
		propDefs.add(STANDARD_PROP_DEF);
		lines = new ArrayList<String>();
	}

	public PropertySettingsManager(String file) {
		super(file);
		propDefs.add(STANDARD_PROP_DEF);
		lines = new ArrayList<String>();
	}


	protected PropDef addPropertyDef(String pattern, String template) {
		PropDef pd = new PropDef(pattern, template);
		// Inserted at index 0 so a definition added later is tried before earlier ones and before
		// the standard one, which would otherwise match any line containing '='.
		propDefs.add(0, pd);
		return pd;
	}

	public List<String> getLines() {
		// Returns the live list, not a copy; edits made through it bypass property and change
		// tracking.
		return lines;
	}

	public Map<String, PropertyValue> getProperties() {
		return Collections.unmodifiableMap(properties);
	}

	public Set<String> getChangedProperties() {
		return Collections.unmodifiableSet(changedProperties);
	}

	/**
	 * @param line line to parse
	 * @return the value parsed by the first matching PropDef or null if none matches
	 */
	protected PropertyValue checkPropDefs(String line) {
		for (PropDef pdef : propDefs) {
			PropertyValue pv = pdef.match(line);
			if (pv != null)
				return pv;
		}
		return null;
	}

	@Override
	public void clear() {
		super.clear();
		lines.clear();
		properties.clear();
		changedProperties.clear();
	}

	@Override
	public void load(InputStream input) throws IOException {
		clear();
		BufferedReader br = new BufferedReader(new InputStreamReader(input));
		int lineNum = 0;
		for (String l; (l = br.readLine()) != null;) {
			lines.add(l);
			PropertyValue pv = checkPropDefs(l);
			if (pv != null) {
				// Numbers start at 0 and count every line, so they equal the index into lines.
				pv.setLineNum(lineNum);
				// A later line with the same name replaces the earlier entry, so only the last
				// occurrence is rewritten by setProperty.
				properties.put(pv.getName(), pv);
			}
			lineNum++;
		}
	}

	@Override
	public void store(OutputStream output) throws IOException {
		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(output));
		for (String line : lines) {
			bw.write(line);
			bw.newLine();
		}
		// Flushed but not closed: the caller owns the stream, as SettingsManager.store closes it
		// in a finally block.
		bw.flush();
	}

	@Override
	public String getProperty(String name) {
		PropertyValue pv = properties.get(name);
		return (pv != null ? pv.getValue() : null);
	}

	protected String createPropertyLine(PropDef pd, PropertyValue pv) {
		// line = "ADMINGUI_XMS=-Xms64m"
		return String.format(pd.getTemplate(), pv.getName(), pv.getValue());
	}

	/**
	 * Sets ("changes") the variable value.
	 */
	protected void setProperty(PropDef pdef, String name, String value) {
		// Trimming before the comparison matches what PropertyValue.setValue stores, so " x" is
		// treated as equal to an existing "x".
		value = Utils.defaultString(value).trim();
		PropertyValue pv = properties.get(name);
		boolean newp = false;
		// An unknown name gets an empty placeholder line at the end and that index; newp forces
		// the line to be written even when the new value is empty and would compare equal.
		if (pv == null) {
			pv = new PropertyValue(pdef, name, "");
			pv.setLineNum(lines.size());
			properties.put(name, pv);
			lines.add("");
			newp = true;
		}
		// Only the same PropDef instance that parsed the property may rewrite it.
		if (pdef != pv.getPdef())
			throw new IllegalArgumentException("PropDef=" + pdef);
		String oldValue = pv.getValue();
		// Example: with "X=1" loaded, setting X to " 1 " trims to "1", which is equal, so no line,
		// changed name or flag is touched.
		if (newp || !oldValue.equals(value)) {
			pv.setValue(value);
			String newvalue = createPropertyLine(pdef, pv);
			lines.set(pv.getLineNum(), newvalue);
			// The name feeds mergeAndStore, and the flag makes checkChanges true so store(false)
			// writes.
			changedProperties.add(name);
			setChanged(true);
		}
	}

	/**
	 * Sets the variable value.
	 * @param name name of property
	 * @param value new value of property
	 */
	@Override
	public void setProperty(String name, String value) {
		setProperty(STANDARD_PROP_DEF, name, value);
	}

	/**
	 * Overlays, in argument order, every argument line that a definition parses onto a copy of the
	 * current properties; later entries win by name. Non-property lines are dropped, result order
	 * follows HashMap iteration rather than file order, and this object is not modified.
	 */
	public Collection<String> merge(Iterable<String>... properties) {
		Map<String, PropertyValue> buffer = new HashMap<String, PropertyValue>(this.properties);
		for (Iterable<String> propertiesIterable : properties) {
			for (String property : propertiesIterable) {
				PropertyValue value = checkPropDefs(property);
				if (value != null) {
					buffer.put(value.getName(), value);
				}
			}
		}
		List<String> result = new ArrayList<String>();
		for (PropertyValue value : buffer.values()) {
			result.add(String.format(value.getPdef().getTemplate(), value.getName(), value.getValue()));
		}
		return result;
	}

	/**
	 * Sequentially reads the original file, changes variables that had been set. Performs safe store.
	 *
	 * @param force If true, reloads and stores the file even if no changes were made.
	 */
	public boolean mergeAndStore(boolean force) throws IOException {
		if (!force && !checkChanges())
			return true;
		// Changed values are copied out first because load(true) reaches clear(), which empties
		// properties and changedProperties.
		Map<String, PropertyValue> props = new HashMap<String, PropertyValue>();
		for (String pname : changedProperties) {
			props.put(pname, properties.get(pname));
		}
		load(true);
		for (Map.Entry<String, PropertyValue> entry : props.entrySet()) {
			// Reapplying marks each name as changed again and finds its line in the reloaded file,
			// or appends it if the property is gone from disk; it throws if the reloaded line was
			// parsed by another definition.
			setProperty(entry.getValue().getPdef(), entry.getKey(), entry.getValue().getValue());
		}
		return store(true);
	}

	/**
	 * Property definition
	 */
	static class PropDef {
		Pattern pattern;  //Groups: 1-name,2-value
		String template;

		PropDef() {
		}

		PropDef(String pattern, String template) {
			this.pattern = Pattern.compile(pattern);
			this.template = template;
		}

		public PropertyValue match(String line) {
			Matcher m = pattern.matcher(line).useAnchoringBounds(true);
			// matches() requires the whole line to fit the pattern; group 2 is empty rather than
			// null for "A=".
			return (m.matches() ? new PropertyValue(this, m.group(1), m.group(2)) : null);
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

	/**
	 * Property value
	 */
	static class PropertyValue {
		PropDef pdef;
		String name;
		String value;
		int lineNum;

		PropertyValue() {
		}

		PropertyValue(PropDef pdef, String name, String value) {
			this.pdef = pdef;
			this.name = name;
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
			// Non-null values are stored trimmed; null is kept as null.
			if (value != null) {
				value = value.trim();
			}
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
			return new StringBuilder("PropertyValue")
				.append("@").append(System.identityHashCode(this)).append("(")
				.append("name=").append(name).append(";")
				.append("value=").append(value).append(";")
				.append("lineNum=").append(lineNum)
				.append(")")
				.toString();
		}
	}
}
