/*
 * One link of the resolved chain, copied by the engine from a MigrationDef.
 */
package dev.uch.plugin.migration;

import java.util.List;

public record MigrationStep(int from, int to, List<Transform> transforms) {}
