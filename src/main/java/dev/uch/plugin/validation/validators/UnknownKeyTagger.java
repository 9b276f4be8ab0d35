package dev.uch.plugin.validation.validators;

import dev.uch.plugin.model.FieldType;
import dev.uch.plugin.model.KeySchema;
import dev.uch.plugin.validation.ValidationContext;
import dev.uch.plugin.validation.ValidationError;
import dev.uch.plugin.validation.Validator;

import java.util.Map;

/**
 * Tags file keys the schema does not know. Intermediate sections of schema keys and anything under
 * a section, map or raw key count as known.
 */
public final class UnknownKeyTagger implements Validator {
    @Override
    public void validate(ValidationContext ctx) {
        Map<String, KeySchema> keys = ctx.schema().keys();
        for (String path : ctx.flat().keySet()) {
            if (keys.containsKey(path)) continue;
            // A path is known if it prefixes a schema key ("a" for "a.b") or sits below a section,
            // map or raw key. The trailing dot keeps "ab" from matching "a".
            boolean known = keys.values().stream().anyMatch(ks ->
                ks.path().startsWith(path + ".")
                    || (path.startsWith(ks.path() + ".") && (ks.type() instanceof FieldType.SectionType
                        || ks.type() instanceof FieldType.MapType || ks.type() instanceof FieldType.RawType)));
            if (!known) {
                ctx.add(path, ValidationError.info(path, "unknown_key", "'" + path + "' is not in the schema"));
            }
        }
    }
}
