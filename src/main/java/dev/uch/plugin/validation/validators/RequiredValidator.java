package dev.uch.plugin.validation.validators;

import com.fasterxml.jackson.databind.JsonNode;

import dev.uch.plugin.model.KeySchema;
import dev.uch.plugin.validation.ValidationContext;
import dev.uch.plugin.validation.ValidationError;
import dev.uch.plugin.validation.Validator;

/**
 * A schema key without a default (null or JSON null) must be present in the file.
 */
public final class RequiredValidator implements Validator {
    @Override
    public void validate(ValidationContext ctx) {
        for (KeySchema ks : ctx.schema().keys().values()) {
            JsonNode def = ks.defaultValue();
            // Any non-null default, even 0 or false, makes a key optional. A key present with a
            // JSON null value counts as present.
            if ((def == null || def.isNull()) && !ctx.flat().containsKey(ks.path())) {
                ctx.add(ks.path(), ValidationError.error(ks.path(), "required",
                    "required key '" + ks.path() + "' is missing"));
            }
        }
    }
}
