/*
 * Parses server version strings such as 1.20.4 or 1.20.4-R0.1-SNAPSHOT into three numbers and a
 * scheme, and orders them with atLeast. A major of 1 gives LEGACY_1X and any other major gives
 * YEAR_DROP. Across schemes, YEAR_DROP always counts as newer.
 */
package dev.uch.plugin.core;

import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public record ServerVersion(int major, int minor, int patch, Scheme scheme) {

    public enum Scheme { LEGACY_1X, YEAR_DROP }

    private static final Pattern PAT = Pattern.compile(
            "^(\\d+)\\.(\\d+)(?:\\.(\\d+))?(?:-.*)?$"
    );

    public static ServerVersion parse(String raw) {
        if (raw == null) throw new IllegalArgumentException("version is null");
        Matcher m = PAT.matcher(raw.trim());
        if (!m.matches()) {
            throw new IllegalArgumentException("Unparseable version: " + raw);
        }
        int major = Integer.parseInt(m.group(1));
        int minor = Integer.parseInt(m.group(2));
        int patch = m.group(3) == null ? 0 : Integer.parseInt(m.group(3));
        Scheme scheme = (major == 1) ? Scheme.LEGACY_1X : Scheme.YEAR_DROP;
        return new ServerVersion(major, minor, patch, scheme);
    }

    /**
     * Within one scheme, major is compared first, then minor, then patch: 1.21.0 is at least
     * 1.20.6 because minor 21 exceeds 20.
     */
    public boolean atLeast(ServerVersion other) {
        if (this.scheme != other.scheme) {
            // Mixed schemes: the year-drop scheme counts as newer.
            return this.scheme == Scheme.YEAR_DROP;
        }
        return Comparator.<ServerVersion>comparingInt(ServerVersion::major)
                .thenComparingInt(ServerVersion::minor)
                .thenComparingInt(ServerVersion::patch)
                .compare(this, other) >= 0;
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + patch;
    }
}
