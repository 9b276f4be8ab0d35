/*
 * Builds SchemaDoc objects from files inside plugin jars, read as YAML trees through Jackson's
 * YAML factory. load() derives the schema entry name from the config path, reads that entry and
 * parses it into key schemas, deprecations, renames, removals and migrations. A SHA-256 hash of
 * the entry's bytes identifies the schema. inferFromDefaults() reads the default config instead
 * and turns every key into a HOT key with an inferred type. Each read opens the jar afresh through
 * readEntry. A missing jar or entry gives null, while malformed content raises
 * IllegalStateException.
 */
package dev.uch.plugin.registry;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import dev.uch.api.Capability;
import dev.uch.api.ReloadPolicy;
import dev.uch.plugin.core.ServerVersion;
import dev.uch.plugin.migration.CsvToListTransform;
import dev.uch.plugin.migration.IntToStringTransform;
import dev.uch.plugin.migration.MigrationDef;
import dev.uch.plugin.migration.RemoveTransform;
import dev.uch.plugin.migration.RenameTransform;
import dev.uch.plugin.migration.SetDefaultTransform;
import dev.uch.plugin.migration.Transform;
import dev.uch.plugin.migration.WrapInSectionTransform;
import dev.uch.plugin.model.DeprecatedKey;
import dev.uch.plugin.model.FieldType;
import dev.uch.plugin.model.KeySchema;
import dev.uch.plugin.model.PluginDescriptor;
import dev.uch.plugin.model.RemovedKey;
import dev.uch.plugin.model.RenamedKey;
import dev.uch.plugin.model.SchemaDoc;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads schemas from plugin jars: a declared schema sits beside the default copy of a config
 * ("config.yml" → "config.schema.yml"); without one, a schema can be inferred from the default
 * copy itself.
 */
public final class JarSchemaLoader implements SchemaLoader {

    /**
     * One mapper serves both schema files and default configs; a configured ObjectMapper may be
     * shared between threads.
     */
    private static final ObjectMapper YAML = new ObjectMapper(new YAMLFactory());

    public JarSchemaLoader() {}

    /**
     * Returns null when the jar cannot be read or has no schema entry; a malformed schema throws
     * IllegalStateException naming the entry.
     */
    @Override
    public SchemaDoc load(PluginDescriptor plugin, String relativePath) {
        int dot = relativePath.lastIndexOf('.');
        // The extension is stripped only when the last dot comes after the last slash:
        // "lang/en.yml" gives "lang/en.schema.yml", while "v1.2/settings" keeps its whole path and
        // gives "v1.2/settings.schema.yml".
        String base = dot > relativePath.lastIndexOf('/') ? relativePath.substring(0, dot) : relativePath;
        String entry = base + ".schema.yml";
        byte[] bytes = readEntry(plugin, entry);
        if (bytes == null) return null;
        try {
            // The "sha256:" prefix tells declared schemas apart from the "inferred:" hashes of
            // inferFromDefaults.
            return parse(YAML.readTree(bytes), "sha256:" + sha256Hex(bytes));
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("malformed schema " + entry + " in " + plugin.jarPath()
                    + ": " + e.getMessage(), e);
        }
    }

    /**
     * Every key of the default copy, sections included, becomes an inferred, hot-reloadable key
     * with its default value; null when the jar has no default copy.
     */
    @Override
    public SchemaDoc inferFromDefaults(PluginDescriptor plugin, String relativePath) {
        byte[] bytes = readEntry(plugin, relativePath);
        if (bytes == null) return null;
        JsonNode defaults;
        try {
            defaults = YAML.readTree(bytes);
        } catch (IOException e) {
            throw new IllegalStateException("malformed default config " + relativePath + " in "
                    + plugin.jarPath() + ": " + e.getMessage(), e);
        }
        Map<String, KeySchema> keys = new LinkedHashMap<>();
        inferKeys("", defaults, keys);
        // An inferred document has schema version 1 and no server bounds, notes or migrations. Its
        // configVersion is taken from the default's own configVersion key, or 1 when that is
        // absent.
        return new SchemaDoc(1, defaults.path("configVersion").asInt(1), null, null,
                "inferred:" + sha256Hex(bytes), 0, null, keys, List.of(), List.of(), List.of(), List.of());
    }

    /** The same walk as JsonNodeUtil's flatten: sections are keys as well as their leaves. */
    private static void inferKeys(String prefix, JsonNode node, Map<String, KeySchema> out) {
        // Scalars and arrays end the walk, so array elements never become keys.
        if (!node.isObject()) return;
        node.fields().forEachRemaining(e -> {
            String path = prefix.isEmpty() ? e.getKey() : prefix + "." + e.getKey();
            JsonNode v = e.getValue();
            // Each parent goes in before its children, and the LinkedHashMap keeps that order. For
            // example, defaults {a: {b: 1}} give "a" typed object and "a.b" typed number, the
            // names being Jackson's node types in lower case.
            out.put(path, new KeySchema(path,
                    new FieldType.InferredType(v.getNodeType().name().toLowerCase(Locale.ROOT)),
                    v, null, ReloadPolicy.HOT, List.of(), Set.of()));
            inferKeys(path, v, out);
        });
    }

    /** Bytes of a jar entry; null when the jar is unreadable or the entry is absent. */
    private static byte[] readEntry(PluginDescriptor plugin, String name) {
        // The jar is opened for each read and closed by try-with-resources.
        try (ZipFile jar = new ZipFile(plugin.jarPath().toFile())) {
            ZipEntry entry = jar.getEntry(name);
            if (entry == null) return null;
            try (InputStream in = jar.getInputStream(entry)) {
                return in.readAllBytes();
            }
        } catch (IOException e) {
            // An unreadable jar is treated like an absent entry, so callers get null instead of an
            // exception.
            return null;
        }
    }

    private static String sha256Hex(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is required on every Java platform.
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    private static SchemaDoc parse(JsonNode doc, String hash) {
        JsonNode keysNode = doc.path("keys");
        // A schema with an empty keys mapping is accepted; only an absent or non-mapping keys
        // value is rejected.
        if (!keysNode.isObject()) throw new IllegalStateException("'keys' mapping is missing");
        Map<String, KeySchema> keys = new LinkedHashMap<>();
        // Each entry's name becomes the path of its KeySchema, in file order.
        keysNode.fields().forEachRemaining(e -> keys.put(e.getKey(), keySchema(e.getKey(), e.getValue())));
        // Absent fields take defaults: both versions 1, breakingChangeSince 0, supportedFrom and
        // supportedTo null, and any missing list empty.
        return new SchemaDoc(
                doc.path("schemaVersion").asInt(1),
                doc.path("configVersion").asInt(1),
                version(text(doc, "supportedFrom")),
                version(text(doc, "supportedTo")),
                hash,
                doc.path("breakingChangeSince").asInt(0),
                text(doc, "migrationNotes"),
                keys,
                list(doc.path("deprecated"), n -> new DeprecatedKey(text(n, "path"), n.path("since").asInt(0),
                        n.hasNonNull("removeIn") ? n.get("removeIn").asInt() : null,
                        text(n, "replacement"), text(n, "note"))),
                list(doc.path("renamed"), n -> new RenamedKey(text(n, "from"), text(n, "to"), n.path("since").asInt(0))),
                list(doc.path("removed"), n -> new RemovedKey(text(n, "path"), n.path("removedIn").asInt(0), text(n, "note"))),
                list(doc.path("migrations"), n -> new MigrationDef(n.path("from").asInt(), n.path("to").asInt(),
                        list(n.path("transforms"), JarSchemaLoader::transform))));
    }

    /** reloadPolicy defaults to HOT; an absent default makes the key required. */
    private static KeySchema keySchema(String path, JsonNode n) {
        // get() returns Java null for an absent default but a NullNode for an explicit YAML null,
        // so "default: null" counts as present. Set.copyOf drops repeated capabilities, while an
        // unknown name makes valueOf throw.
        return new KeySchema(path, fieldType(n), n.get("default"), text(n, "description"),
                n.hasNonNull("reloadPolicy") ? ReloadPolicy.valueOf(n.get("reloadPolicy").asText()) : ReloadPolicy.HOT,
                list(n.path("dependsOn"), JsonNode::asText),
                Set.copyOf(list(n.path("capabilities"), c -> Capability.valueOf(c.asText()))));
    }

    /** Absent bounds and lengths mean unbounded; nested types use the same fields. */
    private static FieldType fieldType(JsonNode n) {
        // A missing type reads as the empty string, which falls to the default branch and throws.
        String type = n.path("type").asText();
        return switch (type) {
            // Only given bounds narrow the range, e.g. {type: int, min: 0} allows 0 up to
            // Long.MAX_VALUE.
            case "int" -> new FieldType.IntType(n.path("min").asLong(Long.MIN_VALUE), n.path("max").asLong(Long.MAX_VALUE));
            // The lower default is -Double.MAX_VALUE, the most negative finite double;
            // Double.MIN_VALUE would be the smallest positive one.
            case "double" -> new FieldType.DoubleType(n.path("min").asDouble(-Double.MAX_VALUE),
                    n.path("max").asDouble(Double.MAX_VALUE));
            case "bool" -> new FieldType.BoolType();
            case "string" -> new FieldType.StringType(text(n, "regex"), n.path("maxLen").asInt(Integer.MAX_VALUE));
            case "enum" -> new FieldType.EnumType(list(n.path("values"), JsonNode::asText));
            // The element type is parsed by the same method, so an element without a type throws.
            case "list" -> new FieldType.ListType(fieldType(n.path("element")), n.path("minLen").asInt(0),
                    n.path("maxLen").asInt(Integer.MAX_VALUE));
            // Both the key and the value type must be given, or the missing one throws as an
            // unknown type.
            case "map" -> new FieldType.MapType(fieldType(n.path("key")), fieldType(n.path("value")));
            case "section" -> {
                Map<String, FieldType> children = new LinkedHashMap<>();
                // Absent children give an empty section; each child is parsed by the same method.
                n.path("children").fields().forEachRemaining(e -> children.put(e.getKey(), fieldType(e.getValue())));
                yield new FieldType.SectionType(children);
            }
            case "raw" -> new FieldType.RawType();
            default -> throw new IllegalStateException("unknown type '" + type + "'");
        };
    }

    /** The separator of csv-to-list defaults to ",". */
    private static Transform transform(JsonNode n) {
        // An unknown kind fails the whole schema through load()'s catch.
        String kind = n.path("kind").asText();
        return switch (kind) {
            case "rename" -> new RenameTransform(text(n, "from"), text(n, "to"));
            case "remove" -> new RemoveTransform(text(n, "path"));
            case "set-default" -> new SetDefaultTransform(text(n, "path"));
            case "csv-to-list" -> new CsvToListTransform(text(n, "path"), n.path("separator").asText(","));
            case "int-to-string" -> new IntToStringTransform(text(n, "path"));
            case "wrap-in-section" -> new WrapInSectionTransform(text(n, "source"), text(n, "section"));
            default -> throw new IllegalStateException("unknown transform kind '" + kind + "'");
        };
    }

    private static String text(JsonNode n, String field) {
        // Both an absent field and an explicit null give null; a number comes back as its text,
        // e.g. 5 as "5".
        return n.hasNonNull(field) ? n.get(field).asText() : null;
    }

    private static ServerVersion version(String raw) {
        // A string that ServerVersion.parse rejects fails through load()'s catch.
        return raw == null ? null : ServerVersion.parse(raw);
    }

    /** Maps each element of an array node; an absent field gives an empty list. */
    private static <T> List<T> list(JsonNode array, Function<JsonNode, T> mapper) {
        List<T> out = new ArrayList<>();
        // A missing or scalar node has no elements, so it yields an empty list as well.
        array.forEach(n -> out.add(mapper.apply(n)));
        return out;
    }
}
