/*
 * Names one path whose int scalar the int-to-string executor rewrites as a quoted string.
 */
package dev.uch.plugin.migration;

public record IntToStringTransform(String path) implements Transform {
    @Override public String kind() { return "int-to-string"; }
}
