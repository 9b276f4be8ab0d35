package dev.uch.plugin.registry;

import dev.uch.api.UchIntegration;

import java.util.List;

/**
 * Discovers {@link UchIntegration} instances available to a class loader.
 */
public interface IntegrationDiscovery {
    /**
     * Returns the integrations found through the given loader.
     */
    List<UchIntegration> discover(ClassLoader loader);
}
