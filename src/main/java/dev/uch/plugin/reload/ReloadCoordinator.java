package dev.uch.plugin.reload;

import dev.uch.plugin.model.ApplicationPlan;
import dev.uch.plugin.model.ApplyResult;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

/**
 * Orchestrates post-save application of a compiled {@link ApplicationPlan} and the
 * maintenance state.
 */
public interface ReloadCoordinator {

    /** Apply the file already written to disk. */
    CompletableFuture<ApplyResult> apply(Path writtenFile, ApplicationPlan plan);

    /** Toggle maintenance mode. */
    void enterMaintenance(String reason);
    /**
     * Leaves maintenance; the state afterwards reports no reason.
     */
    void exitMaintenance();

    /**
     * Current maintenance snapshot; callers read the reason only when maintenance is true.
     */
    MaintenanceState state();
}
