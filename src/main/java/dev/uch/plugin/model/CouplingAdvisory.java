package dev.uch.plugin.model;

import dev.uch.api.ReloadPolicy;

/**
 * A flag raised when a changed key may affect a config of another plugin.
 */
public record CouplingAdvisory(
        String sourcePath,
        String targetPlugin,
        String targetConfigRelativePath,
        ReloadPolicy policy,
        String message) {
}
