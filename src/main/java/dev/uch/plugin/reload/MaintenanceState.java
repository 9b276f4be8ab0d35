/*
 * Immutable flag-and-reason pair; none() carries a null reason, while of() sets the flag whatever
 * reason is passed.
 */
package dev.uch.plugin.reload;

public record MaintenanceState(boolean maintenance, String reason) {
    public boolean isMaintenance() { return maintenance; }
    public static MaintenanceState none() { return new MaintenanceState(false, null); }
    public static MaintenanceState of(String reason) { return new MaintenanceState(true, reason); }
}
