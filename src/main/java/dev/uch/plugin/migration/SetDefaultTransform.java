/*
 * Names one path that the set-default executor fills from the schema default.
 */
package dev.uch.plugin.migration;

public record SetDefaultTransform(String path) implements Transform {
    @Override public String kind() { return "set-default"; }
}
