/*
 * Provides one of the strategies for applying a written config file to the server; every call
 * returns an already-failed future holding an UnsupportedOperationException, so callers see it
 * through the future rather than a throw.
 */
package dev.uch.plugin.reload;

import dev.uch.plugin.model.ApplicationPlan;
import dev.uch.plugin.model.ApplyResult;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

public final class HotApplyStrategy implements ApplyStrategy {
    @Override
    public CompletableFuture<ApplyResult> apply(Path writtenFile, ApplicationPlan plan) {
        return CompletableFuture.failedFuture(new UnsupportedOperationException("HotApplyStrategy not implemented in skeleton build"));
    }
}
