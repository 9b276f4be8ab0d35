package dev.uch.api;

/**
 * Marker for a plugin-provided integration, found through IntegrationDiscovery.
 */
public interface UchIntegration {
}
