package dev.uch.plugin.io;

import org.snakeyaml.engine.v2.nodes.MappingNode;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Node-level YAML access for migrations, working on snakeyaml mapping nodes.
 */
public interface YamlIO {

    /** Parse the file into a mapping node. */
    MappingNode readNodes(Path file) throws YamlParseException;

    /** Write a MappingNode atomically. */
    void writeAtomic(Path file, MappingNode root) throws IOException;

    /** Content hash of the file. */
    String computeContentHash(Path file) throws IOException;

    /** Render a MappingNode as a normalized YAML string. */
    String normalizedToString(MappingNode root);
}
