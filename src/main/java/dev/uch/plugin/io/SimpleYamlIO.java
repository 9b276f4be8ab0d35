/*
 * Reads and writes YAML as Jackson trees. Disk writes go through AtomicWriter, so the target is
 * replaced by a temp-file rename rather than rewritten in place. A missing file, a zero-byte file,
 * or null or blank text reads as an empty object node. contentHash returns a SHA-256 hex digest of
 * the raw file bytes with a sha256: prefix.
 */
package dev.uch.plugin.io;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public final class SimpleYamlIO {

    private final ObjectMapper yaml;
    private final AtomicWriter writer = new AtomicWriter();

    public SimpleYamlIO() {
        // Output omits the leading document-start marker and quotes scalars only where YAML needs
        // quotes.
        YAMLFactory factory = YAMLFactory.builder()
                .disable(YAMLGenerator.Feature.WRITE_DOC_START_MARKER)
                .enable(YAMLGenerator.Feature.MINIMIZE_QUOTES)
                .build();
        this.yaml = new ObjectMapper(factory);
    }

    /** Read the file into a JsonNode. Missing or empty files return an empty object. */
    public JsonNode read(Path file) throws IOException {
        // Only a missing file or one of zero bytes short-circuits; a whitespace-only file still
        // goes to the parser.
        if (!Files.exists(file) || Files.size(file) == 0) {
            return yaml.createObjectNode();
        }
        return yaml.readTree(file.toFile());
    }

    /**
     * Atomic write through AtomicWriter: tempfile in the target's directory + fsync + rename.
     */
    public void write(Path file, JsonNode tree) throws IOException {
        byte[] bytes = yaml.writeValueAsBytes(tree);
        writer.write(file, bytes);
    }

    public String contentHash(Path file) throws IOException {
        // An absent file gets a fixed marker instead of a digest, so it hashes differently from an
        // existing empty file, which digests zero bytes.
        if (!Files.exists(file)) return "sha256:empty";
        byte[] bytes = Files.readAllBytes(file);
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(bytes);
            // The result is the prefix followed by 64 lowercase hex characters.
            return "sha256:" + HexFormat.of().formatHex(hash);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("SHA-256 unavailable", e);
        }
    }

    /** Serialize a JsonNode to YAML text. */
    public String toYamlString(JsonNode tree) throws IOException {
        return yaml.writeValueAsString(tree);
    }

    /** Parse YAML text to a JsonNode. */
    public JsonNode fromYamlString(String text) throws IOException {
        if (text == null || text.isBlank()) return yaml.createObjectNode();
        return yaml.readTree(text.getBytes(StandardCharsets.UTF_8));
    }
}
