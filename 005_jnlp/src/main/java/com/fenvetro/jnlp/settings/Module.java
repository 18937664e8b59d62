/*
 * Enumerates the application modules, each with a lowercase name and a standalone flag, and finds
 * a module from its name regardless of case through a map that is filled once when the enum class
 * initializes.
 */
package com.fenvetro.jnlp.settings;

import java.util.HashMap;
import java.util.Map;

/**
 * Application module.
 */
public enum Module {
	SUIT("suit", true),
	USERGUI("usergui", true),
	ADMINGUI("admingui", true),
	PRODIGIO("prodigio", true),
	INSTALLER("installer");

	private final String name;
	private final boolean standalone;

	private static final Map<String, Module> MODULE_MAP = new HashMap<String, Module>();
	static {
		for (final Module module : Module.values()) {
			MODULE_MAP.put(module.name.toLowerCase(), module);
		}
	}

	Module(final String name) {
		this(name, false);
	}

	Module(final String name, final boolean standalone) {
		this.name = name;
		this.standalone = standalone;
	}

	public static Module map(final String name) throws IllegalArgumentException {
		// The argument is lowercased to match the lowercased keys, so "AdminGUI" resolves to
		// ADMINGUI; a null name throws NullPointerException here rather than the
		// IllegalArgumentException below.
		final Module module = MODULE_MAP.get(name.toLowerCase());
		if (module == null) {
			throw new IllegalArgumentException(String.format(
				"No Module defined with name %s. Available Modules : %s", name, MODULE_MAP.keySet()));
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
