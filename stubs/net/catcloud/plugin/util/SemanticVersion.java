/* Host stand-in: part of the plugin API of the bug-tracking host, which is not rebuilt here. */
package net.catcloud.plugin.util;

/**
 * A version of the form major.minor.patch; missing parts read as 0.
 */
public class SemanticVersion {

    private final int major;
    private final int minor;
    private final int patch;

    public SemanticVersion(String version) {
        String[] parts = version.trim().split("\\.");
        major = Integer.parseInt(parts[0]);
        minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
        patch = parts.length > 2 ? Integer.parseInt(parts[2]) : 0;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getPatch() {
        return patch;
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + patch;
    }
}
