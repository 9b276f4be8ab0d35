package dev.uch.plugin.web.auth;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Optional;

/**
 * One random dashboard token, made at start and kept in memory only.
 */
public final class SimpleTokenStore {

    private final String token;

    /**
     * Every construction makes a new token, so a restart invalidates dashboard URLs handed out
     * before it.
     */
    public SimpleTokenStore() {
        // 24 random bytes give a 48-character hex token.
        byte[] bytes = new byte[24];
        new SecureRandom().nextBytes(bytes);
        this.token = HexFormat.of().formatHex(bytes);
    }

    /** The token as the dashboard URL carries it. */
    public Optional<String> plaintext() { return Optional.of(token); }

    /** Constant-time comparison, so timing does not reveal how much of a guess was right. */
    public boolean matches(String candidate) {
        // A null candidate is refused before comparing; isEqual also returns false when the
        // lengths differ.
        return candidate != null && MessageDigest.isEqual(
                token.getBytes(StandardCharsets.UTF_8), candidate.getBytes(StandardCharsets.UTF_8));
    }
}
