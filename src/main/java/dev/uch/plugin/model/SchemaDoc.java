/*
 * The full schema for one config file: supported version bounds, a hash, key schemas by name, and
 * the deprecation, rename, removal and migration lists that go with them.
 */
package dev.uch.plugin.model;

import dev.uch.plugin.core.ServerVersion;
import dev.uch.plugin.migration.MigrationDef;

import java.util.List;
import java.util.Map;

public record SchemaDoc(
        int schemaVersion,
        int configVersion,
        ServerVersion supportedFrom,
        ServerVersion supportedTo,
        String schemaHash,
        int breakingChangeSince,
        String migrationNotes,
        Map<String, KeySchema> keys,
        List<DeprecatedKey> deprecatedKeys,
        List<RenamedKey> renamedKeys,
        List<RemovedKey> removedKeys,
        List<MigrationDef> migrations) {
}
