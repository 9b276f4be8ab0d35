package dev.uch.plugin.util;

import java.nio.file.Path;

public final class PathUtil {

    private PathUtil() {}

    /**
     * Path of {@code file} relative to {@code base}, with forward slashes on every platform, e.g.
     * "lang/en.yml".
     */
    public static String relativize(Path base, Path file) {
        // Path.relativize uses the platform separator, so on Windows the backslashes are swapped
        // to keep keys identical everywhere.
        return base.relativize(file).toString().replace('\\', '/');
    }
}
