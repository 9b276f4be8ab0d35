package dev.uch.plugin.validation.validators;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.TextNode;

import dev.uch.plugin.model.FieldType;
import dev.uch.plugin.model.KeySchema;
import dev.uch.plugin.validation.ValidationContext;
import dev.uch.plugin.validation.ValidationError;
import dev.uch.plugin.validation.Validator;

import java.util.Map;

/**
 * Checks the children of section values and the entries of map values against their types;
 * findings are reported at "key.child".
 */
public final class SectionValidator implements Validator {
    @Override
    public void validate(ValidationContext ctx) {
        for (Map.Entry<String, KeySchema> e : ctx.schema().keys().entrySet()) {
            String path = e.getKey();
            JsonNode actual = ctx.flat().get(path);
            // Non-object values are skipped here; TypeValidator reports them.
            if (actual == null || !actual.isObject()) continue;
            switch (e.getValue().type()) {
                // Only children declared in the schema are checked. Extra children in the value
                // are not reported.
                case FieldType.SectionType s -> s.children().forEach((name, type) -> {
                    JsonNode child = actual.get(name);
                    // Children absent from the section are not checked here.
                    if (child != null && !TypeValidator.matches(type, child)) {
                        String p = path + "." + name;
                        ctx.add(p, ValidationError.error(p, "section_child",
                            "child '" + name + "' has the wrong type"));
                    }
                });
                // Every entry of the value is checked. Keys arrive as text nodes, so a key type
                // matches only if it accepts strings. One error per entry, even when both key and
                // value fail.
                case FieldType.MapType m -> actual.fields().forEachRemaining(entry -> {
                    if (!TypeValidator.matches(m.key(), TextNode.valueOf(entry.getKey()))
                            || !TypeValidator.matches(m.value(), entry.getValue())) {
                        String p = path + "." + entry.getKey();
                        ctx.add(p, ValidationError.error(p, "map_entry",
                            "entry '" + entry.getKey() + "' does not match the map's key or value type"));
                    }
                });
                // Other types have no children to check.
                default -> { }
            }
        }
    }
}
