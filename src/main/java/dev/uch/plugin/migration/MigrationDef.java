/*
 * One schema-declared upgrade from version from to version to, through ordered transforms.
 */
package dev.uch.plugin.migration;

import java.util.List;

public record MigrationDef(int from, int to, List<Transform> transforms) {}
