/*
 * Names the source and target dotted paths for the rename executor.
 */
package dev.uch.plugin.migration;

public record RenameTransform(String from, String to) implements Transform {
    @Override public String kind() { return "rename"; }
}
