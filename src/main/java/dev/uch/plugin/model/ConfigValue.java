package dev.uch.plugin.model;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Represents a single leaf or subtree of a config, held as a raw {@link JsonNode}.
 */
public record ConfigValue(String path, JsonNode value, JsonNode defaultValue, Source source,
                           boolean override, String unknownReason) {
    /**
     * Where a value came from; CUSTOM_UNKNOWN pairs with unknownReason in the record.
     */
    public enum Source {
        USER,           // present in user's actual file
        DEFAULT,        // filled in from the default value
        MIGRATED,       // produced by a migration
        CUSTOM_UNKNOWN  // present in user's file but no schema entry matched
    }
}
