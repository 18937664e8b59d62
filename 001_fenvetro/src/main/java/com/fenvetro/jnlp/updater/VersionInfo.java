/*
 * Holds the current application version plus a download set and a keep set, each built from a
 * comma-separated list through the static factory. The constructor adds the current version to the
 * download set and every download version to the keep set, so keep always contains download.
 */
package com.fenvetro.jnlp.updater;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class VersionInfo {

	public static VersionInfo createInstance(String currentVersion, String downloadsList, String keepsList) {
		return new VersionInfo(currentVersion, downloadsList, keepsList);
	}

	private final String current_version;
	private final Set<String> download_versions, keep_versions;

	private VersionInfo(String current_version, String download_versions, String keep_versions) {
		this.current_version = current_version;
		this.download_versions = parse(download_versions);
		this.keep_versions = parse(keep_versions);

		this.download_versions.add(current_version);
		this.keep_versions.addAll(this.download_versions);
	}

	/**
	 * Splits on commas, trims each entry and drops blank and repeated ones. The LinkedHashSet
	 * keeps first-seen order, so " 2.0, ,1.0,2.0" yields [2.0, 1.0]. Null or empty input yields an
	 * empty set that can still be changed.
	 */
	private static Set<String> parse(String versions_list) {
		final Set<String> result = new LinkedHashSet<>();
		if (versions_list != null) {
			if (versions_list.length() > 0) {
				String[] versions = versions_list.split(",");
				for (String rawVersion : versions) {
					String version = rawVersion.trim();
					if (version.length() > 0) {
						if (result.contains(version))
							continue;
						result.add(version);
					}
				}
			}
		}
		return result;
	}

	public String getCurrentVersion() {
		return current_version;
	}

	/**
	 * Returns a read-only view, so callers see later changes to the internal set but cannot make
	 * any.
	 */
	public Set<String> getDownloadVersions() {
		return Collections.unmodifiableSet(download_versions);
	}

	public Set<String> getKeepVersions() {
		return Collections.unmodifiableSet(keep_versions);
	}

	@Override
	public String toString() {
		return "VersionInfo: current=" + current_version + "; download=" + download_versions + "; keep=" + keep_versions;
	}
}
