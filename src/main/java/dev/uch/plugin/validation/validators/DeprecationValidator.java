package dev.uch.plugin.validation.validators;

import dev.uch.plugin.model.DeprecatedKey;
import dev.uch.plugin.model.RemovedKey;
import dev.uch.plugin.model.RenamedKey;
import dev.uch.plugin.validation.ValidationContext;
import dev.uch.plugin.validation.ValidationError;
import dev.uch.plugin.validation.Validator;

/**
 * Warns about deprecated, renamed and removed keys still present in the file.
 */
public final class DeprecationValidator implements Validator {
    @Override
    public void validate(ValidationContext ctx) {
        // All three lists report warnings only, never errors. A key that appears in several lists
        // gets one warning per list.
        for (DeprecatedKey d : ctx.schema().deprecatedKeys()) {
            if (!ctx.flat().containsKey(d.path())) continue;
            // The hint is appended only when a replacement exists, e.g. "... since v2; use
            // 'new.key'".
            ctx.add(d.path(), ValidationError.warning(d.path(), "deprecated",
                "'" + d.path() + "' is deprecated since v" + d.since()
                    + (d.replacement() != null ? "; use '" + d.replacement() + "'" : "")));
        }
        for (RenamedKey r : ctx.schema().renamedKeys()) {
            if (!ctx.flat().containsKey(r.from())) continue;
            ctx.add(r.from(), ValidationError.warning(r.from(), "renamed",
                "'" + r.from() + "' was renamed to '" + r.to() + "' in v" + r.sinceVersion()));
        }
        for (RemovedKey r : ctx.schema().removedKeys()) {
            if (!ctx.flat().containsKey(r.path())) continue;
            ctx.add(r.path(), ValidationError.warning(r.path(), "removed",
                "'" + r.path() + "' was removed in v" + r.removedInVersion()));
        }
    }
}
