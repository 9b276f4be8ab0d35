package dev.uch.plugin.migration;

import com.fasterxml.jackson.databind.JsonNode;
import org.snakeyaml.engine.v2.common.FlowStyle;
import org.snakeyaml.engine.v2.common.ScalarStyle;
import org.snakeyaml.engine.v2.nodes.MappingNode;
import org.snakeyaml.engine.v2.nodes.Node;
import org.snakeyaml.engine.v2.nodes.NodeTuple;
import org.snakeyaml.engine.v2.nodes.ScalarNode;
import org.snakeyaml.engine.v2.nodes.SequenceNode;
import org.snakeyaml.engine.v2.nodes.Tag;

import dev.uch.plugin.model.KeySchema;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Resolves {@code kind} strings from a migration definition to executable
 * transform implementations.
 */
public final class TransformRegistry {

    private final Map<String, TransformExecutor> byKind = new ConcurrentHashMap<>();

    /**
     * Registers the six core kinds. Each works on the tree in place, with dotted paths walked
     * through nested mappings by scalar key.
     */
    public static TransformRegistry defaults() {
        TransformRegistry r = new TransformRegistry();
        r.register("rename",           (t, root, ctx) -> rename(root, (RenameTransform) t));
        r.register("remove",           (t, root, ctx) -> detach(root, ((RemoveTransform) t).path()));
        r.register("set-default",      (t, root, ctx) -> setDefault(root, (SetDefaultTransform) t, ctx));
        r.register("csv-to-list",      (t, root, ctx) -> csvToList(root, (CsvToListTransform) t));
        r.register("int-to-string",    (t, root, ctx) -> intToString(root, (IntToStringTransform) t));
        r.register("wrap-in-section",  (t, root, ctx) -> wrapInSection(root, (WrapInSectionTransform) t));
        return r;
    }

    public void register(String kind, TransformExecutor executor) {
        // Registering a kind again replaces the earlier executor.
        byKind.put(kind, executor);
    }

    public boolean knows(String kind) { return byKind.containsKey(kind); }

    public TransformExecutor executor(String kind) {
        TransformExecutor e = byKind.get(kind);
        // migrate() checks knows() first, so reaching this throw means the kind was removed after
        // that check.
        if (e == null) throw new IllegalStateException("unknown transform kind: " + kind);
        return e;
    }

    /** Moves the node at from to to; a missing from does nothing, an existing to is refused. */
    private static void rename(MappingNode root, RenameTransform t) throws TransformException {
        if (get(root, t.from()) == null) return;
        if (get(root, t.to()) != null) {
            throw new TransformException("rename: target '" + t.to() + "' already exists");
        }
        put(root, t.to(), detach(root, t.from()));
    }

    /** Fills an absent key with the schema's default; a present key is left alone. */
    private static void setDefault(MappingNode root, SetDefaultTransform t, TransformContext ctx)
            throws TransformException {
        if (get(root, t.path()) != null) return;
        KeySchema ks = ctx.schema().keys().get(t.path());
        // A JSON null default counts as no default, as for required keys.
        if (ks == null || ks.defaultValue() == null || ks.defaultValue().isNull()) {
            throw new TransformException("set-default: no schema default for '" + t.path() + "'");
        }
        put(root, t.path(), toNode(ks.defaultValue()));
    }

    /** Splits a string scalar into a sequence of its trimmed, non-empty parts. */
    private static void csvToList(MappingNode root, CsvToListTransform t) throws TransformException {
        Node n = get(root, t.path());
        if (n == null || n instanceof SequenceNode) return;
        if (!(n instanceof ScalarNode s) || !Tag.STR.equals(s.getTag())) {
            throw new TransformException("csv-to-list: '" + t.path() + "' is not a string");
        }
        List<Node> items = new ArrayList<>();
        for (String part : s.getValue().split(Pattern.quote(t.separator()))) {
            if (!part.isBlank()) items.add(new ScalarNode(Tag.STR, part.trim(), ScalarStyle.PLAIN));
        }
        put(root, t.path(), new SequenceNode(Tag.SEQ, items, FlowStyle.BLOCK));
    }

    /** Turns an int scalar into a double-quoted string scalar with the same text. */
    private static void intToString(MappingNode root, IntToStringTransform t) throws TransformException {
        Node n = get(root, t.path());
        if (n == null) return;
        if (!(n instanceof ScalarNode s) || !Tag.INT.equals(s.getTag())) {
            throw new TransformException("int-to-string: '" + t.path() + "' is not an int");
        }
        put(root, t.path(), new ScalarNode(Tag.STR, s.getValue(), ScalarStyle.DOUBLE_QUOTED));
    }

    /** Moves the source node under the section, keeping its last path segment as the key. */
    private static void wrapInSection(MappingNode root, WrapInSectionTransform t) throws TransformException {
        if (get(root, t.sourcePath()) == null) return;
        Node section = get(root, t.sectionPath());
        if (section != null && !(section instanceof MappingNode)) {
            throw new TransformException("wrap-in-section: '" + t.sectionPath() + "' is not a section");
        }
        String target = t.sectionPath() + "." + lastSegment(t.sourcePath());
        if (get(root, target) != null) {
            throw new TransformException("wrap-in-section: target '" + target + "' already exists");
        }
        put(root, target, detach(root, t.sourcePath()));
    }

    /** Node at the dotted path, or null when any segment is missing. */
    private static Node get(MappingNode root, String path) throws TransformException {
        MappingNode parent = parent(root, path, false);
        if (parent == null) return null;
        int i = indexOf(parent, lastSegment(path));
        return i < 0 ? null : parent.getValue().get(i).getValueNode();
    }

    /** Removes and returns the node at the dotted path; null when it is missing. */
    private static Node detach(MappingNode root, String path) throws TransformException {
        MappingNode parent = parent(root, path, false);
        if (parent == null) return null;
        int i = indexOf(parent, lastSegment(path));
        return i < 0 ? null : parent.getValue().remove(i).getValueNode();
    }

    /** Sets the node at the dotted path, replacing an existing value or appending a new key. */
    private static void put(MappingNode root, String path, Node value) throws TransformException {
        MappingNode parent = parent(root, path, true);
        String key = lastSegment(path);
        int i = indexOf(parent, key);
        if (i >= 0) {
            parent.getValue().set(i, new NodeTuple(parent.getValue().get(i).getKeyNode(), value));
        } else {
            parent.getValue().add(new NodeTuple(new ScalarNode(Tag.STR, key, ScalarStyle.PLAIN), value));
        }
    }

    /**
     * The mapping holding the last segment of path; missing sections give null, or are created
     * when create is set. A non-mapping on the way is refused.
     */
    private static MappingNode parent(MappingNode root, String path, boolean create) throws TransformException {
        String[] segments = path.split("\\.");
        MappingNode current = root;
        for (int s = 0; s < segments.length - 1; s++) {
            int i = indexOf(current, segments[s]);
            if (i < 0) {
                if (!create) return null;
                MappingNode section = new MappingNode(Tag.MAP, new ArrayList<>(), FlowStyle.BLOCK);
                current.getValue().add(new NodeTuple(new ScalarNode(Tag.STR, segments[s], ScalarStyle.PLAIN), section));
                current = section;
            } else if (current.getValue().get(i).getValueNode() instanceof MappingNode m) {
                current = m;
            } else {
                throw new TransformException("'" + segments[s] + "' in path '" + path + "' is not a section");
            }
        }
        return current;
    }

    private static int indexOf(MappingNode m, String key) {
        for (int i = 0; i < m.getValue().size(); i++) {
            if (m.getValue().get(i).getKeyNode() instanceof ScalarNode s && key.equals(s.getValue())) return i;
        }
        return -1;
    }

    private static String lastSegment(String path) {
        return path.substring(path.lastIndexOf('.') + 1);
    }

    /** Converts a Jackson default value into a snakeyaml node with the matching core tag. */
    private static Node toNode(JsonNode v) {
        if (v.isObject()) {
            List<NodeTuple> tuples = new ArrayList<>();
            v.fields().forEachRemaining(e -> tuples.add(new NodeTuple(
                    new ScalarNode(Tag.STR, e.getKey(), ScalarStyle.PLAIN), toNode(e.getValue()))));
            return new MappingNode(Tag.MAP, tuples, FlowStyle.BLOCK);
        }
        if (v.isArray()) {
            List<Node> items = new ArrayList<>();
            v.forEach(e -> items.add(toNode(e)));
            return new SequenceNode(Tag.SEQ, items, FlowStyle.BLOCK);
        }
        Tag tag = v.isIntegralNumber() ? Tag.INT
                : v.isNumber() ? Tag.FLOAT
                : v.isBoolean() ? Tag.BOOL
                : v.isNull() ? Tag.NULL
                : Tag.STR;
        return new ScalarNode(tag, v.asText(), ScalarStyle.PLAIN);
    }

    public interface TransformExecutor {
        /** Mutate {@code root} in place; throw on unrecoverable issues. */
        void execute(Transform transform, MappingNode root, TransformContext context) throws TransformException;
    }
}
