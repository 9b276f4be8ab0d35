package dev.uch.plugin.validation.validators;

import com.fasterxml.jackson.databind.JsonNode;

import dev.uch.plugin.model.FieldType;
import dev.uch.plugin.model.KeySchema;
import dev.uch.plugin.validation.ValidationContext;
import dev.uch.plugin.validation.ValidationError;
import dev.uch.plugin.validation.Validator;

import java.util.Map;

/**
 * Checks each present value against its schema type. The other validators reuse matches for list
 * elements, section children and map entries.
 */
public final class TypeValidator implements Validator {
    @Override
    public void validate(ValidationContext ctx) {
        for (Map.Entry<String, KeySchema> e : ctx.schema().keys().entrySet()) {
            String path = e.getKey();
            JsonNode actual = ctx.flat().get(path);
            // Absent and JSON-null values are skipped; RequiredValidator reports absence.
            if (actual == null || actual.isNull()) continue;
            FieldType ft = e.getValue().type();
            if (!matches(ft, actual)) {
                ctx.add(path, ValidationError.error(path, "type_mismatch",
                    "expected " + describe(ft) + ", got " + describe(actual)));
            }
        }
    }

    /**
     * Bounds are inclusive. Integers also satisfy DoubleType. Strings are only length-checked; the
     * regex, list elements and children are left to their own validators. With no default branch,
     * adding a FieldType subtype fails compilation until it gets a case.
     */
    static boolean matches(FieldType ft, JsonNode n) {
        return switch (ft) {
            case FieldType.IntType i    -> n.isIntegralNumber() && n.asLong() >= i.min() && n.asLong() <= i.max();
            case FieldType.DoubleType d -> n.isNumber() && n.asDouble() >= d.min() && n.asDouble() <= d.max();
            case FieldType.BoolType b   -> n.isBoolean();
            case FieldType.StringType s -> n.isTextual() && n.asText().length() <= s.maxLen();
            case FieldType.EnumType e   -> n.isTextual() && e.values().contains(n.asText());
            case FieldType.ListType l   -> n.isArray() && n.size() >= l.minLen() && n.size() <= l.maxLen();
            case FieldType.MapType m    -> n.isObject();
            case FieldType.SectionType s-> n.isObject();
            case FieldType.RawType r    -> true;
            case FieldType.InferredType i-> true;
        };
    }

    private String describe(FieldType ft) {
        return switch (ft) {
            // For example, min 1 and max 64 give "integer 1–64".
            case FieldType.IntType i    -> "integer " + i.min() + "–" + i.max();
            case FieldType.DoubleType d -> "number " + d.min() + "–" + d.max();
            case FieldType.BoolType b   -> "boolean";
            case FieldType.StringType s -> "string" + (s.regex() != null && !s.regex().isEmpty() ? " matching /" + s.regex() + "/" : "");
            case FieldType.EnumType e   -> "one of " + e.values();
            case FieldType.ListType l   -> "list of " + describe(l.element());
            case FieldType.MapType m    -> "map";
            case FieldType.SectionType s-> "section";
            case FieldType.RawType r    -> "raw YAML";
            case FieldType.InferredType i-> "inferred " + i.hint();
        };
    }

    private String describe(JsonNode n) {
        if (n.isTextual())  return "\"" + n.asText() + "\"";
        if (n.isNumber())   return n.asText();
        if (n.isBoolean())  return n.asText();
        if (n.isArray())    return "list of length " + n.size();
        if (n.isObject())   return "object";
        // Other node kinds print their lowercased JsonNodeType name.
        return n.getNodeType().name().toLowerCase();
    }
}
