/*
 * Hook that turns a change set and schema into coupling advisories, whose policies can raise a
 * plan's overall reload policy.
 */
package dev.uch.plugin.capability;

import dev.uch.plugin.model.ChangeSet;
import dev.uch.plugin.model.CouplingAdvisory;
import dev.uch.plugin.model.SchemaDoc;

import java.util.List;

public interface CouplingResolver {

    List<CouplingAdvisory> resolve(ChangeSet changeSet, SchemaDoc schema);

    static CouplingResolver none() {
        return (cs, s) -> List.of();
    }
}
