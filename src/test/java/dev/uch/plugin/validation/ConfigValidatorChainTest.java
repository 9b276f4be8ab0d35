package dev.uch.plugin.validation;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.IntNode;
import org.junit.jupiter.api.Test;
import org.snakeyaml.engine.v2.api.LoadSettings;
import org.snakeyaml.engine.v2.api.lowlevel.Compose;
import org.snakeyaml.engine.v2.nodes.MappingNode;

import dev.uch.api.ReloadPolicy;
import dev.uch.plugin.model.DeprecatedKey;
import dev.uch.plugin.model.FieldType;
import dev.uch.plugin.model.KeySchema;
import dev.uch.plugin.model.SchemaDoc;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

class ConfigValidatorChainTest {

    private static final FieldType ANY_STRING = new FieldType.StringType(null, Integer.MAX_VALUE);

    private static KeySchema key(String path, FieldType type, JsonNode def, String... dependsOn) {
        return new KeySchema(path, type, def, null, ReloadPolicy.HOT, List.of(dependsOn), Set.of());
    }

    /** Each file line trips one validator; the deprecated key is also unknown. */
    @Test
    void eachValidatorReports() {
        IntNode def = IntNode.valueOf(1);
        Map<String, KeySchema> keys = Map.of(
                "port", key("port", new FieldType.IntType(1, 65535), def),
                "motd", key("motd", new FieldType.StringType("[A-Za-z ]+", 64), def),
                "names", key("names", new FieldType.ListType(ANY_STRING, 0, 10), def),
                "limits", key("limits", new FieldType.SectionType(Map.of("max", new FieldType.IntType(0, 9))), def),
                "rewards", key("rewards", new FieldType.MapType(ANY_STRING, new FieldType.IntType(0, 9)), def),
                "token", key("token", ANY_STRING, null),
                "db.user", key("db.user", ANY_STRING, def, "db.host"));
        SchemaDoc schema = new SchemaDoc(1, 1, null, null, "h", 0, null, keys,
                List.of(new DeprecatedKey("old", 1, null, "motd", null)), List.of(), List.of(), List.of());
        MappingNode file = (MappingNode) new Compose(LoadSettings.builder().build()).composeString("""
                port: 70000
                motd: "Hi!"
                names: [a, 1]
                limits: {max: -1}
                rewards: {gold: x}
                db: {user: u}
                old: 1
                extra: 1
                """).orElseThrow();

        ValidationReport report = ConfigValidatorChain.defaults().validate(file, schema);

        Set<String> found = Stream.of(report.errors(), report.warnings(), report.info()).flatMap(List::stream)
                .map(e -> e.path() + ":" + e.code()).collect(Collectors.toSet());
        assertEquals(Set.of("port:type_mismatch", "motd:regex_mismatch", "names:list_element",
                "limits.max:section_child", "rewards.gold:map_entry", "token:required",
                "db.user:missing_dependency", "old:deprecated", "old:unknown_key", "extra:unknown_key"), found);
    }
}
