package dev.uch.plugin.registry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dev.uch.api.Capability;
import dev.uch.api.ReloadPolicy;
import dev.uch.plugin.migration.CsvToListTransform;
import dev.uch.plugin.migration.MigrationDef;
import dev.uch.plugin.migration.RenameTransform;
import dev.uch.plugin.model.FieldType;
import dev.uch.plugin.model.PluginDescriptor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import static org.junit.jupiter.api.Assertions.*;

class JarSchemaLoaderTest {

    @TempDir Path dir;
    private final JarSchemaLoader loader = new JarSchemaLoader();

    /** Writes a jar holding the given name/content pairs and describes a plugin for it. */
    private PluginDescriptor plugin(String... entries) throws Exception {
        Path jar = Files.createTempFile(dir, "p", ".jar");
        try (JarOutputStream jos = new JarOutputStream(Files.newOutputStream(jar))) {
            for (int i = 0; i < entries.length; i += 2) {
                jos.putNextEntry(new JarEntry(entries[i]));
                jos.write(entries[i + 1].getBytes());
            }
        }
        return new PluginDescriptor("p", "1", null, jar, true, Set.of());
    }

    @Test
    void declaredSchemaBesideTheDefaultCopy() throws Exception {
        var doc = loader.load(plugin("lang/en.yml", "a: 1\n", "lang/en.schema.yml", """
                configVersion: 3
                keys:
                  server.port: { type: int, min: 1, max: 65535, default: 25565, reloadPolicy: PLUGIN_RESTART,
                                 capabilities: [DB_CONNECTIONS] }
                migrations:
                  - { from: 2, to: 3, transforms: [ { kind: rename, from: port, to: server.port },
                                                    { kind: csv-to-list, path: names } ] }
                """), "lang/en.yml");
        assertEquals(3, doc.configVersion());
        var port = doc.keys().get("server.port");
        assertEquals(new FieldType.IntType(1, 65535), port.type());
        assertEquals(ReloadPolicy.PLUGIN_RESTART, port.reloadPolicy());
        assertEquals(Set.of(Capability.DB_CONNECTIONS), port.capabilities());
        assertEquals(List.of(new MigrationDef(2, 3, List.of(new RenameTransform("port", "server.port"),
                new CsvToListTransform("names", ",")))), doc.migrations());
        assertTrue(doc.schemaHash().startsWith("sha256:"));

        PluginDescriptor bad = plugin("config.schema.yml", "keys: { a: { type: nope } }\n");
        assertTrue(assertThrows(IllegalStateException.class, () -> loader.load(bad, "config.yml"))
                .getMessage().contains("config.schema.yml"));
    }

    @Test
    void inferredFromTheDefaultCopy() throws Exception {
        var doc = loader.inferFromDefaults(plugin("config.yml", "configVersion: 2\nserver:\n  port: 1\n"), "config.yml");
        assertEquals(List.of("configVersion", "server", "server.port"), List.copyOf(doc.keys().keySet()));
        assertEquals(new FieldType.InferredType("object"), doc.keys().get("server").type());
        assertEquals(2, doc.configVersion());
        assertTrue(doc.schemaHash().startsWith("inferred:"));
    }

    @Test
    void noneWhenAbsentOrNotAJar() throws Exception {
        PluginDescriptor p = plugin("other.yml", "a: 1\n");
        assertNull(loader.load(p, "config.yml"));
        assertNull(loader.inferFromDefaults(p, "config.yml"));
        Path notJar = Files.writeString(dir.resolve("x.jar"), "no");
        assertNull(loader.load(new PluginDescriptor("p", "1", null, notJar, true, Set.of()), "config.yml"));
    }
}
