package dev.uch.plugin.validation.validators;

import com.fasterxml.jackson.databind.JsonNode;

import dev.uch.plugin.model.FieldType;
import dev.uch.plugin.model.KeySchema;
import dev.uch.plugin.validation.ValidationContext;
import dev.uch.plugin.validation.ValidationError;
import dev.uch.plugin.validation.Validator;

import java.util.Map;
import java.util.regex.Pattern;

/**
 * Checks string values against their schema regex; the whole value must match.
 */
public final class RegexValidator implements Validator {
    @Override
    public void validate(ValidationContext ctx) {
        for (Map.Entry<String, KeySchema> e : ctx.schema().keys().entrySet()) {
            // Skips non-string keys and keys whose regex is null or blank.
            if (!(e.getValue().type() instanceof FieldType.StringType s)
                    || s.regex() == null || s.regex().isBlank()) continue;
            String path = e.getKey();
            JsonNode actual = ctx.flat().get(path);
            // The whole value must match, so /[a-z]+/ rejects "abc1". The pattern is compiled on
            // every run, and a malformed one throws PatternSyntaxException out of validate.
            if (actual != null && actual.isTextual()
                    && !Pattern.compile(s.regex()).matcher(actual.asText()).matches()) {
                ctx.add(path, ValidationError.error(path, "regex_mismatch",
                    "\"" + actual.asText() + "\" does not match /" + s.regex() + "/"));
            }
        }
    }
}
