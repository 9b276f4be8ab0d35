/*
 * Carries the flattened paths and schema to each validator and forwards findings to the sink it
 * was given. The map and schema are held as passed, so one validator changing flat() changes what
 * later validators see.
 */
package dev.uch.plugin.validation;

import com.fasterxml.jackson.databind.JsonNode;

import dev.uch.plugin.model.SchemaDoc;

import java.util.Map;
import java.util.function.BiConsumer;

/** Data handed to each Validator; findings go to a shared sink. */
public final class ValidationContext {
    private final Map<String, JsonNode> flat;
    private final SchemaDoc schema;
    private final BiConsumer<String, ValidationError> sink;

    public ValidationContext(Map<String, JsonNode> flat, SchemaDoc schema,
                             BiConsumer<String, ValidationError> sink) {
        this.flat = flat;
        this.schema = schema;
        this.sink = sink;
    }

    public Map<String, JsonNode> flat() { return flat; }
    public SchemaDoc schema() { return schema; }

    /**
     * The path argument only picks the group a finding is listed under; the chain decides
     * savability from e.path().
     */
    public void add(String path, ValidationError e) { sink.accept(path, e); }
}
