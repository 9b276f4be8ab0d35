package dev.uch.api;

/**
 * How a changed key takes effect, from least to most disruptive.
 */
public enum ReloadPolicy {
    /**
     * Schemas name these by exact, case-sensitive constant name; an unknown name fails the schema.
     */
    HOT, PARTIAL, PLUGIN_RESTART, SERVER_RESTART, BLOCKED
}
