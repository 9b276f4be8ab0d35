package dev.uch.plugin.validation.validators;

import com.fasterxml.jackson.databind.JsonNode;

import dev.uch.plugin.model.FieldType;
import dev.uch.plugin.model.KeySchema;
import dev.uch.plugin.validation.ValidationContext;
import dev.uch.plugin.validation.ValidationError;
import dev.uch.plugin.validation.Validator;

import java.util.Map;

/**
 * Checks every element of a list value against the list's element type.
 */
public final class ListValidator implements Validator {
    @Override
    public void validate(ValidationContext ctx) {
        for (Map.Entry<String, KeySchema> e : ctx.schema().keys().entrySet()) {
            if (!(e.getValue().type() instanceof FieldType.ListType l)) continue;
            String path = e.getKey();
            JsonNode actual = ctx.flat().get(path);
            // Missing and non-array values are skipped; TypeValidator reports a wrong type.
            if (actual == null || !actual.isArray()) continue;
            for (int i = 0; i < actual.size(); i++) {
                // One error per bad element, indexed from zero. Nested lists are checked only for
                // length, not for their own elements.
                if (!TypeValidator.matches(l.element(), actual.get(i))) {
                    ctx.add(path, ValidationError.error(path, "list_element",
                        "element " + i + " (" + actual.get(i) + ") does not match the element type"));
                }
            }
        }
    }
}
