/*
 * Enumerates the UI modules, each with a lowercase key and a standalone flag, and resolves a
 * module from its key case-insensitively through a map filled once when the enum class loads; an
 * unknown key raises IllegalArgumentException listing the valid keys.
 */
package com.fenvetro.jnlp.settings;

import java.util.HashMap;
import java.util.Map;

public enum UIModule {
	SUIT("suit", true),
	USERGUI("usergui", true),
	ADMINGUI("admingui", true),
	/**
	 * Only INSTALLER uses the one-argument constructor, so it alone is not standalone.
	 */
	INSTALLER("installer"),
	JREUPDATER("jreupdater", true);

	private static final Map<String, UIModule> MODULE_MAP = new HashMap<>();

	private final String name;
	private final boolean standalone;

	static {
		for (UIModule module : UIModule.values()) {
			MODULE_MAP.put(module.name.toLowerCase(), module);
		}
		
	}

	UIModule(String name) {
		this(name, false);
	}

	UIModule(String name, boolean standalone) {
		this.name = name;
		this.standalone = standalone;
	}

	public static UIModule map(String name) throws IllegalArgumentException {
		UIModule module = MODULE_MAP.get(name.toLowerCase());

		if (module == null) {
			throw new IllegalArgumentException(String.format(
					"No Module defined with name %s. Available Modules : %s",
					name, MODULE_MAP.keySet()));
		}

		return module;
	}

	public boolean isStandalone() {
		return standalone;
	}

	@Override
	public String toString() {
		return name;
	}

	public String getName() {
		return name;
	}
}
