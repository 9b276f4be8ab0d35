package dev.uch.plugin.migration;

import com.fasterxml.jackson.databind.node.TextNode;
import org.junit.jupiter.api.Test;
import org.snakeyaml.engine.v2.api.LoadSettings;
import org.snakeyaml.engine.v2.api.lowlevel.Compose;
import org.snakeyaml.engine.v2.nodes.MappingNode;

import dev.uch.api.ReloadPolicy;
import dev.uch.plugin.io.SnakeYamlIO;
import dev.uch.plugin.model.FieldType;
import dev.uch.plugin.model.KeySchema;
import dev.uch.plugin.model.SchemaDoc;

import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class TransformRegistryTest {

    private static final SchemaDoc SCHEMA = new SchemaDoc(1, 2, null, null, "h", 0, null,
            Map.of("mode", new KeySchema("mode", new FieldType.RawType(), TextNode.valueOf("fast"), null,
                    ReloadPolicy.HOT, List.of(), Set.of())),
            List.of(), List.of(), List.of(), List.of());

    /** Runs one transform on the parsed YAML and returns the tree as YAML text. */
    private static String run(String yaml, Transform t) throws TransformException {
        var root = (MappingNode) new Compose(LoadSettings.builder().build()).composeString(yaml).orElseThrow();
        TransformRegistry.defaults().executor(t.kind()).execute(t, root, new TransformContext(SCHEMA, 1, 2));
        return new SnakeYamlIO().normalizedToString(root);
    }

    @Test
    void rename() throws Exception {
        assertEquals("a: 0\nserver:\n  port: 1\n", run("port: 1\na: 0\n", new RenameTransform("port", "server.port")));
        assertThrows(TransformException.class, () -> run("a: 1\nb: 2\n", new RenameTransform("a", "b")));
    }

    @Test
    void remove() throws Exception {
        assertEquals("b: 2\n", run("a:\n  x: 1\nb: 2\n", new RemoveTransform("a")));
        assertThrows(TransformException.class, () -> run("a: 1\n", new RemoveTransform("a.x")));
    }

    @Test
    void setDefault() throws Exception {
        assertEquals("a: 1\nmode: fast\n", run("a: 1\n", new SetDefaultTransform("mode")));
        assertThrows(TransformException.class, () -> run("a: 1\n", new SetDefaultTransform("other")));
    }

    @Test
    void csvToList() throws Exception {
        assertEquals("names:\n- a\n- b\n- c\n", run("names: 'a, b,, c '\n", new CsvToListTransform("names", ",")));
        assertThrows(TransformException.class, () -> run("names: 5\n", new CsvToListTransform("names", ",")));
    }

    @Test
    void intToString() throws Exception {
        assertEquals("id: \"42\"\n", run("id: 42\n", new IntToStringTransform("id")));
        assertThrows(TransformException.class, () -> run("id: x\n", new IntToStringTransform("id")));
    }

    @Test
    void wrapInSection() throws Exception {
        assertEquals("server:\n  host: h\n", run("host: h\n", new WrapInSectionTransform("host", "server")));
        assertThrows(TransformException.class, () -> run("host: h\nserver: 1\n", new WrapInSectionTransform("host", "server")));
    }
}
