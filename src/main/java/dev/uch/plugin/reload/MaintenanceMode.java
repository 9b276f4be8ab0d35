/*
 * Starts outside maintenance and swaps in a whole new state record on each enter or exit, so
 * readers on any thread never see a flag and reason from different calls.
 */
package dev.uch.plugin.reload;

import java.util.concurrent.atomic.AtomicReference;

/** Holds the current maintenance state. */
public final class MaintenanceMode {
    private final AtomicReference<MaintenanceState> state = new AtomicReference<>(MaintenanceState.none());
    public MaintenanceState state() { return state.get(); }
    public void enter(String reason) { this.state.set(MaintenanceState.of(reason)); }
    public void exit() { this.state.set(MaintenanceState.none()); }
}
