package dev.uch.plugin.io;

import org.snakeyaml.engine.v2.api.Dump;
import org.snakeyaml.engine.v2.api.DumpSettings;
import org.snakeyaml.engine.v2.api.LoadSettings;
import org.snakeyaml.engine.v2.api.StreamDataWriter;
import org.snakeyaml.engine.v2.api.lowlevel.Compose;
import org.snakeyaml.engine.v2.common.FlowStyle;
import org.snakeyaml.engine.v2.exceptions.YamlEngineException;
import org.snakeyaml.engine.v2.nodes.MappingNode;
import org.snakeyaml.engine.v2.nodes.Node;
import org.snakeyaml.engine.v2.nodes.Tag;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Optional;

/**
 * {@link YamlIO} on snakeyaml-engine nodes: files are composed into node trees and node trees are
 * serialised back to block-style YAML.
 */
public final class SnakeYamlIO implements YamlIO {

    /**
     * One writer serves every writeAtomic call on this instance.
     */
    private final AtomicWriter writer = new AtomicWriter();

    /**
     * An empty document gives an empty mapping; unreadable files, bad YAML and non-mapping roots
     * become YamlParseException.
     */
    @Override
    public MappingNode readNodes(Path file) throws YamlParseException {
        Optional<Node> root;
        try {
            root = new Compose(LoadSettings.builder().build())
                    .composeString(Files.readString(file, StandardCharsets.UTF_8));
        } catch (IOException | YamlEngineException e) {
            throw new YamlParseException("cannot parse " + file + ": " + e.getMessage(), e);
        }
        // Empty or comment-only files give an empty block mapping, so callers never get null.
        if (root.isEmpty()) return new MappingNode(Tag.MAP, new ArrayList<>(), FlowStyle.BLOCK);
        if (root.get() instanceof MappingNode m) return m;
        // There is no cause: the text parsed, but the root was a scalar or a sequence.
        throw new YamlParseException("root of " + file + " is not a mapping", null);
    }

    /** Writes the normalised text as UTF-8 through AtomicWriter. */
    @Override
    public void writeAtomic(Path file, MappingNode root) throws IOException {
        writer.write(file, normalizedToString(root).getBytes(StandardCharsets.UTF_8));
    }

    /** Same hash as {@link SimpleYamlIO#contentHash(Path)}, so both IO layers agree on a file. */
    @Override
    public String computeContentHash(Path file) throws IOException {
        return new SimpleYamlIO().contentHash(file);
    }

    /**
     * Serialises the node tree itself (Dump.dumpToString would try to represent the node as a
     * Java object), with no document start marker.
     */
    @Override
    public String normalizedToString(MappingNode root) {
        StringBuilder out = new StringBuilder();
        new Dump(DumpSettings.builder().build()).dumpNode(root, new StreamDataWriter() {
            @Override public void write(String str) { out.append(str); }
            // StringBuilder.append takes an end index, not a length, so off + len is passed.
            @Override public void write(String str, int off, int len) { out.append(str, off, off + len); }
        });
        return out.toString();
    }
}
