package dev.uch.api;

/**
 * Runtime facilities a config key can touch; each has a reload floor in CapabilityMatrix.
 */
public enum Capability {
    /**
     * Schemas name these by exact constant name, and an unknown name makes the whole schema fail
     * to load.
     */
    CACHE, SCOREBOARD, SCHEDULER, LISTENERS, DB_CONNECTIONS, PERMISSIONS, REGIONS, WORLD_STATE
}
