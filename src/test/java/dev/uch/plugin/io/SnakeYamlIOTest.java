package dev.uch.plugin.io;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class SnakeYamlIOTest {

    @TempDir Path dir;

    @Test
    void hashMatchesSimpleYamlIO() throws Exception {
        Path file = Files.writeString(dir.resolve("c.yml"), "a: 1\n");
        assertEquals(new SimpleYamlIO().contentHash(file), new SnakeYamlIO().computeContentHash(file));
    }

    @Test
    void badYamlIsRefused() throws Exception {
        Path bad = Files.writeString(dir.resolve("bad.yml"), "a: [1, 2\n");
        assertThrows(YamlParseException.class, () -> new SnakeYamlIO().readNodes(bad));
    }
}
