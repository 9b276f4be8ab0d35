package dev.uch.plugin.web.filters;

import dev.uch.plugin.web.AuthException;
import dev.uch.plugin.web.auth.SimpleTokenStore;

import io.javalin.http.Context;

/**
 * Accepts {@code Authorization: Bearer <token>} or {@code ?key=<token>}; anything else is an
 * AuthException (401).
 */
public final class SimpleAuthFilter {

    private final SimpleTokenStore tokens;

    public SimpleAuthFilter(SimpleTokenStore tokens) { this.tokens = tokens; }

    public void handle(Context ctx) {
        String presented = presentedToken(ctx);
        if (presented == null) throw new AuthException("missing token");
        if (!tokens.matches(presented)) throw new AuthException("invalid token");
    }

    /** The token the request carries, header first, or null. */
    static String presentedToken(Context ctx) {
        // Package-visible so RateLimitFilter can classify anon requests without authenticating
        // them.
        String header = ctx.header("Authorization");
        // A Bearer header wins over ?key=; substring(7) drops "Bearer ". Any other Authorization
        // scheme falls through to the query parameter.
        if (header != null && header.startsWith("Bearer ")) return header.substring(7).trim();
        return ctx.queryParam("key");
    }
}
