package dev.uch.plugin.reload;

import dev.uch.plugin.model.ApplicationPlan;
import dev.uch.plugin.model.ApplyResult;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

/**
 * Applies a written config file to the running server.
 */
public interface ApplyStrategy {

    /** Apply the compiled plan. {@code writtenFile} is the on-disk path of the written config. */
    CompletableFuture<ApplyResult> apply(Path writtenFile, ApplicationPlan plan);
}
