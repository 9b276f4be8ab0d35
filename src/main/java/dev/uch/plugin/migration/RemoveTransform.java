/*
 * Names one dotted path that the remove executor detaches when it is present.
 */
package dev.uch.plugin.migration;

public record RemoveTransform(String path) implements Transform {
    @Override public String kind() { return "remove"; }
}
