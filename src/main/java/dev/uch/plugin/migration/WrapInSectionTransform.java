/*
 * Names the node to move and the section to move it under.
 */
package dev.uch.plugin.migration;

public record WrapInSectionTransform(String sourcePath, String sectionPath) implements Transform {
    @Override public String kind() { return "wrap-in-section"; }
}
