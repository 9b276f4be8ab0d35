package dev.uch.plugin.validation.validators;

import dev.uch.plugin.model.KeySchema;
import dev.uch.plugin.validation.ValidationContext;
import dev.uch.plugin.validation.ValidationError;
import dev.uch.plugin.validation.Validator;

/**
 * A key present in the file needs every key it depends on to be present too.
 */
public final class DependencyValidator implements Validator {
    @Override
    public void validate(ValidationContext ctx) {
        // Only keys present in the file are checked. Each absent dependency gives its own error,
        // reported at the dependent key's path.
        for (KeySchema ks : ctx.schema().keys().values()) {
            if (!ctx.flat().containsKey(ks.path())) continue;
            for (String dep : ks.dependsOn()) {
                // A dependency counts as absent even when the schema gives it a default.
                if (!ctx.flat().containsKey(dep)) {
                    ctx.add(ks.path(), ValidationError.error(ks.path(), "missing_dependency",
                        "'" + ks.path() + "' requires '" + dep + "', which is missing"));
                }
            }
        }
    }
}
