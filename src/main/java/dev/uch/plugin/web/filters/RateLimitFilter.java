/*
 * Throttles each request per client IP: handle picks one of four bucket kinds from whether a token
 * is presented, the path and the HTTP method, then takes one token from the bucket keyed by kind
 * and IP. When that bucket is empty it throws RateLimitException with the whole seconds to wait.
 * Buckets stay in a concurrent map for the filter's lifetime; nothing here removes them.
 */
package dev.uch.plugin.web.filters;

import dev.uch.plugin.web.RateLimitException;
import dev.uch.plugin.web.WebConfig;

import io.javalin.http.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Token buckets per client and bucket: anon (no token presented), admin (/api/v1/admin),
 * write (mutating methods) and read (the rest).
 */
public final class RateLimitFilter {

    private final WebConfig.RateLimits limits;
    private final Map<String, Bucket> buckets = new ConcurrentHashMap<>();

    public RateLimitFilter(WebConfig.RateLimits limits) { this.limits = limits; }

    public void handle(Context ctx) {
        String kind;
        int rps;
        int burst;
        // The anon check runs first, so a tokenless request to /api/v1/admin counts as anon, and
        // an admin POST counts as admin, not write. Only the token's presence matters here, not
        // whether it is valid.
        if (SimpleAuthFilter.presentedToken(ctx) == null) {
            kind = "anon"; rps = limits.anonRps(); burst = limits.anonBurst();
        } else if (ctx.path().startsWith("/api/v1/admin")) {
            kind = "admin"; rps = limits.adminRps(); burst = limits.adminBurst();
        } else if (CsrfFilter.MUTATING.contains(ctx.method().name())) {
            kind = "write"; rps = limits.writeRps(); burst = limits.writeBurst();
        } else {
            kind = "read"; rps = limits.readRps(); burst = limits.readBurst();
        }
        // A new bucket starts full at the burst of its kind; the "|" separator keeps one IP's four
        // kinds apart.
        Bucket bucket = buckets.computeIfAbsent(kind + "|" + ctx.ip(), k -> new Bucket(burst));
        long retryAfter = bucket.take(rps, burst, System.nanoTime());
        if (retryAfter > 0) throw new RateLimitException(retryAfter);
    }

    /** Refills rps tokens a second up to burst; take() gives 0 or the seconds to wait. */
    private static final class Bucket {
        private double tokens;
        private long lastNanos = System.nanoTime();

        Bucket(int burst) { this.tokens = burst; }

        synchronized long take(int rps, int burst, long now) {
            // Refill is proportional to elapsed time and capped at burst; e.g. rps 2 with 0.3
            // tokens left, 0.5 s later gives 0.3 + 0.5 × 2 = 1.3.
            tokens = Math.min(burst, tokens + (now - lastNanos) / 1e9 * rps);
            lastNanos = now;
            if (tokens >= 1) {
                tokens -= 1;
                return 0;
            }
            // The wait is rounded up and is at least 1 second; e.g. 0.3 tokens at rps 2 gives
            // ceil(0.7 / 2) = 1. An rps of 0 is divided as 1.
            return Math.max(1, (long) Math.ceil((1 - tokens) / Math.max(rps, 1)));
        }
    }
}
