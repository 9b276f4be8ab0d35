/*
 * Checks how ConfigCapabilityService classifies a change set against a schema: a key's capability
 * raises its reload policy, a dependent key inherits that policy, and a key missing from the
 * schema is blocked with a message.
 */
package dev.uch.plugin.capability;

import org.junit.jupiter.api.Test;

import dev.uch.api.Capability;
import dev.uch.api.ReloadPolicy;
import dev.uch.plugin.model.ChangeSet;
import dev.uch.plugin.model.FieldType;
import dev.uch.plugin.model.KeyDelta;
import dev.uch.plugin.model.KeySchema;
import dev.uch.plugin.model.SchemaDoc;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class ConfigCapabilityServiceTest {

    @Test
    void floorRaisesPolicyDependentsInheritUnknownKeysBlock() {
        // db.url is HOT but needs DB_CONNECTIONS; db.pool is HOT and depends on db.url.
        SchemaDoc schema = new SchemaDoc(1, 1, null, null, "h", 0, null, Map.of(
                "db.url", new KeySchema("db.url", new FieldType.RawType(), null, null, ReloadPolicy.HOT,
                        List.of(), Set.of(Capability.DB_CONNECTIONS)),
                "db.pool", new KeySchema("db.pool", new FieldType.RawType(), null, null, ReloadPolicy.HOT,
                        List.of("db.url"), Set.of())),
                List.of(), List.of(), List.of(), List.of());
        // Three MODIFY deltas, including "stray", which the schema does not declare.
        var deltas = List.of("db.pool", "db.url", "stray").stream()
                .map(p -> new KeyDelta(p, null, null, KeyDelta.DeltaKind.MODIFY)).toList();
        var changes = new ChangeSet("p", "config.yml", "h", "c", deltas, Instant.now(), "admin");

        var plan = new ConfigCapabilityService(CapabilityMatrix.DEFAULT, CouplingResolver.none())
                .classify(changes, schema);

        // Under the default matrix db.url is raised to PLUGIN_RESTART, db.pool follows it, and
        // stray is BLOCKED.
        assertEquals(Map.of("db.url", ReloadPolicy.PLUGIN_RESTART, "db.pool", ReloadPolicy.PLUGIN_RESTART,
                "stray", ReloadPolicy.BLOCKED), plan.perKey());
        // Only the unknown key produces a blocker message.
        assertEquals(List.of("stray: not in schema"), plan.blockers());
    }
}
