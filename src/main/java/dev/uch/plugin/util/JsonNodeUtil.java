/*
 * Turns a SnakeYAML mapping tree into a flat map from dotted path to Jackson node by serialising
 * the tree to YAML text, reparsing that text with a Jackson YAML mapper and walking the result
 * depth-first, so entries appear in document order.
 */
package dev.uch.plugin.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import org.snakeyaml.engine.v2.nodes.MappingNode;

import dev.uch.plugin.io.SnakeYamlIO;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/** Jackson flatten helper for SnakeYAML AST input. */
public final class JsonNodeUtil {
    private static final ObjectMapper YAML_MAPPER = new ObjectMapper(new YAMLFactory());
    private JsonNodeUtil() {}

    public static Map<String, JsonNode> flattenMapping(MappingNode root) {
        try {
            // Round-trip through YAML so Jackson can walk the structure; the node tree is
            // serialised as nodes, since Dump.dumpToString cannot represent a MappingNode.
            String yamlText = new SnakeYamlIO().normalizedToString(root);
            JsonNode tree = YAML_MAPPER.readTree(yamlText);
            Map<String, JsonNode> out = new LinkedHashMap<>();
            flatten("", tree, out);
            return out;
        } catch (IOException e) {
            // The checked parse failure becomes unchecked, so callers such as the validator chain
            // get it before any validation runs.
            throw new IllegalStateException("flattenMapping failed", e);
        }
    }

    /**
     * Records every object key, not only leaves: for {a: {b: 1}} the map gets "a" mapped to the
     * object node, then "a.b" mapped to 1. Arrays are stored whole under one path and not
     * expanded, and a non-object root adds nothing because its prefix is empty.
     */
    private static void flatten(String prefix, JsonNode node, Map<String, JsonNode> out) {
        if (node.isObject()) {
            node.fields().forEachRemaining(e -> {
                String key = prefix.isEmpty() ? e.getKey() : prefix + "." + e.getKey();
                out.put(key, e.getValue());
                flatten(key, e.getValue(), out);
            });
        } else if (!prefix.isEmpty()) {
            out.put(prefix, node);
        }
    }
}
