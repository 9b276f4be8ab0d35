package dev.uch.plugin.migration;

import com.uch.shaded.snakeyaml.engine.v2.nodes.MappingNode;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Resolves {@code kind} strings from a migration definition to executable
 * transform implementations.
 */
public final class TransformRegistry {

    private final Map<String, TransformExecutor> byKind = new ConcurrentHashMap<>();

    /**
     * Every core kind is registered, so knows() passes the pre-flight check, but each stub throws
     * TransformException when run.
     */
    public static TransformRegistry defaults() {
        TransformRegistry r = new TransformRegistry();
        // Core transforms, registered as stubs
        r.register("rename",           stub("rename"));
        r.register("remove",           stub("remove"));
        r.register("set-default",      stub("set-default"));
        r.register("csv-to-list",      stub("csv-to-list"));
        r.register("int-to-string",    stub("int-to-string"));
        r.register("wrap-in-section",  stub("wrap-in-section"));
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

    private static TransformExecutor stub(String kind) {
        return (transform, root, context) -> {
            throw new TransformException("executor for '" + kind + "' not wired in this build");
        };
    }

    public interface TransformExecutor {
        /** Mutate {@code root} in place; throw on unrecoverable issues. */
        void execute(Transform transform, MappingNode root, TransformContext context) throws TransformException;
    }
}
