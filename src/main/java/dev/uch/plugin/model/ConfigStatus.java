/*
 * The load state of a config file, as recorded in a file reference.
 */
package dev.uch.plugin.model;

public enum ConfigStatus {
    LOADED, LEGACY, PARSE_ERROR, MISSING, EMPTY, SAFE_MODE
}
