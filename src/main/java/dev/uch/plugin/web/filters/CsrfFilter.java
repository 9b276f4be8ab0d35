package dev.uch.plugin.web.filters;

import dev.uch.plugin.web.CsrfException;

import io.javalin.http.Context;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hands out a CSRF token (derived from the secret) on safe requests in the X-CSRF-Token header,
 * and refuses a mutating request that does not send it back in the same header.
 */
public final class CsrfFilter {

    public static final String HEADER = "X-CSRF-Token";
    /**
     * RateLimitFilter also uses this set to pick the write bucket, so editing it moves requests
     * between buckets too.
     */
    static final Set<String> MUTATING = Set.of("POST", "PUT", "PATCH", "DELETE");

    private final String token;

    /** A blank secret is replaced by a random one, so tokens of an earlier start stop working. */
    public CsrfFilter(String secret) {
        byte[] key;
        // A null or blank secret gets 32 random bytes.
        if (secret == null || secret.isBlank()) {
            key = new byte[32];
            new SecureRandom().nextBytes(key);
        } else {
            // A configured secret yields the same token after a restart, so already open
            // dashboards keep working.
            key = secret.getBytes(StandardCharsets.UTF_8);
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            // HMAC of a fixed label under the key, so the token is sent rather than the secret;
            // every client gets the same token.
            this.token = HexFormat.of().formatHex(mac.doFinal("uch-csrf".getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException("HmacSHA256 unavailable", e);
        }
    }

    public void handle(Context ctx) {
        // Methods outside MUTATING (GET, HEAD, OPTIONS and so on) only receive the token and are
        // never checked.
        if (!MUTATING.contains(ctx.method().name())) {
            ctx.header(HEADER, token);
            return;
        }
        String sent = ctx.header(HEADER);
        // Constant-time comparison; a missing header and a wrong one both end in CsrfException.
        if (sent == null || !MessageDigest.isEqual(token.getBytes(StandardCharsets.UTF_8),
                sent.getBytes(StandardCharsets.UTF_8))) {
            throw new CsrfException("missing or wrong " + HEADER);
        }
    }
}
