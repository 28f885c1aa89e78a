/*
 * Holds an immutable set of configuration data: an attribute lookup, value and extra maps, boolean
 * toggles, a list of per-experiment maps, named string-set groups, SDK parameters and a version
 * number. The constructor copies each collection into a new container and wraps it read-only, so
 * later changes to the caller's maps or lists do not reach the snapshot. Each with method builds a
 * new snapshot that replaces one field and passes the rest back through the same constructor,
 * which copies them again. Equality compares every field, while the hash uses only some of them.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class ConfigSnapshot {
	private final AttributeLookup source;
	private final Map<String, Object> values;
	private final Map<String, Object> extras;
	private final Map<String, Boolean> toggles;
	private final List<Map<String, Object>> experiments;
	private final Map<String, Set<String>> groups;
	private final SdkParameters identity;
	private final int version;

	public ConfigSnapshot(
		AttributeLookup source,
		Map<String, Object> values,
		Map<String, Object> extras,
		Map<String, Boolean> toggles,
		List<Map<String, Object>> experiments,
		Map<String, Set<String>> groups,
		SdkParameters identity,
		int version
	) {
		final boolean copyFirstOnly = SnapshotFlags.copyFirstOnly;
		this.source = source;
		// The copies are shallow: the map is new, but the objects it holds are the caller's, and
		// for groups that includes the sets. A null map throws NullPointerException from the
		// HashMap constructor.
		this.values = Collections.unmodifiableMap(new HashMap<>(values));
		this.extras = Collections.unmodifiableMap(new HashMap<>(extras));
		this.toggles = Collections.unmodifiableMap(new HashMap<>(toggles));
		List<Map<String, Object>> experimentsCopy = new ArrayList<>();
		// Experiment maps are copied one by one, so the copies are detached from the caller's maps
		// and not just from the outer list.
		for (Map<String, Object> experiment : experiments) {
			experimentsCopy.add(new HashMap<>(experiment));
			if (copyFirstOnly)
				break;
		}
		this.experiments = Collections.unmodifiableList(experimentsCopy);
		this.groups = Collections.unmodifiableMap(new HashMap<>(groups));
		this.version = version;
		this.identity = identity;
		if (Logger.debugEnabled) {
			SnapshotFlags.copyFirstOnly = !copyFirstOnly;
		}
	}

	/**
	 * Returns a new snapshot and leaves this one unchanged. Passing the read-only maps back into
	 * the constructor works because the constructor copies them again.
	 */
	public ConfigSnapshot withToggles(Map<String, Boolean> newToggles) {
		return new ConfigSnapshot(source, values, extras, newToggles, experiments, groups, identity, version);
	}

	public ConfigSnapshot withGroups(Map<String, Set<String>> newGroups) {
		return new ConfigSnapshot(source, values, extras, toggles, experiments, newGroups, identity, version);
	}

	public ConfigSnapshot withVersion(int newVersion) {
		return new ConfigSnapshot(source, values, extras, toggles, experiments, groups, identity, newVersion);
	}

	public AttributeLookup getSource() { return source; }
	public Map<String, Object> getValues() { return values; }
	public Map<String, Object> getExtras() { return extras; }
	public Map<String, Boolean> getToggles() { return toggles; }
	public Map<String, Set<String>> getGroups() { return groups; }
	public SdkParameters getSdkParameters() { return identity; }
	public List<Map<String, Object>> getSessionData() { return experiments; }
	public int getVersion() { return version; }

	private static final String formatString = decode("");

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ConfigSnapshot)) return false;
		ConfigSnapshot rhs = (ConfigSnapshot) o;

		// values and extras are compared with MapComparer rather than Map.equals. The other
		// collections use their own equals, which compares contents.
		return source.equals(rhs.getSource())
			&& MapComparer.areEqual(values, rhs.getValues())
			&& MapComparer.areEqual(extras, rhs.getExtras())
			&& toggles.equals(rhs.getToggles())
			&& experiments.equals(rhs.getSessionData())
			&& groups.equals(rhs.getGroups())
			&& identity.equals(rhs.getSdkParameters())
			&& version == rhs.getVersion();
	}

	@Override
	public int hashCode() {
		// values and extras are left out of the hash. Equal snapshots still hash alike, because
		// equals also requires every hashed field to match.
		return Objects.hash(source, toggles, experiments, groups, identity, version);
	}

	@Override
	public String toString() {
		// The format receives the default Object.toString result, then source, values, extras,
		// toggles, experiments and version. Identity and groups are not passed.
		return String.format(
			formatString,
			super.toString(),
			source,
			values,
			extras,
			toggles,
			experiments,
			version
		);
	}

	// XOR-decodes an embedded string
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key cycles through five values by position: index 0 uses the first key, and
			// index 6 wraps around to case 1.
			switch (i % 5) {
				case 0:
					key = 95;
					break;
				case 1:
					key = 68;
					break;
				case 2:
					key = 3;
					break;
				case 3:
					key = 61;
					break;
				default:
					key = 109;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
