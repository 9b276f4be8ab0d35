package dev.uch.plugin.migration;

import dev.uch.plugin.model.SchemaDoc;

/**
 * Ambient state a transform might need.
 */
public record TransformContext(SchemaDoc schema, int fromVersion, int toVersion) {}
