/*
 * One changed key path, with its values before and after the change.
 */
package dev.uch.plugin.model;

import com.fasterxml.jackson.databind.JsonNode;

public record KeyDelta(String path, JsonNode before, JsonNode after, DeltaKind kind) {
    public enum DeltaKind { ADD, REMOVE, MODIFY }
}
