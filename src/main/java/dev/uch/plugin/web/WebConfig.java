package dev.uch.plugin.web;

/**
 * Immutable settings for the web dashboard server.
 */
public record WebConfig(
        boolean enabled,
        String bindAddress,
        int port,
        boolean tlsEnabled,
        String tlsCertPath,
        String tlsKeyPath,
        boolean allowInsecureRemote,
        String csrfSecret,
        RateLimits rateLimits,
        long maxRequestBytes,
        long asyncTimeoutMs) {

    /**
     * Requests per second and burst size for each tier, passed whole to RateLimitFilter.
     */
    public record RateLimits(
            int anonRps, int anonBurst,
            int readRps, int readBurst,
            int writeRps, int writeBurst,
            int adminRps, int adminBurst) {}
}
