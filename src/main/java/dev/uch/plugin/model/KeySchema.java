/*
 * Declared schema for one key path: its type, default, reload policy, dependencies and the
 * capabilities it affects.
 */
package dev.uch.plugin.model;

import com.fasterxml.jackson.databind.JsonNode;

import dev.uch.api.Capability;
import dev.uch.api.ReloadPolicy;

import java.util.List;
import java.util.Set;

public record KeySchema(String path, FieldType type, JsonNode defaultValue, String description,
                        ReloadPolicy reloadPolicy, List<String> dependsOn, Set<Capability> capabilities) {
}
