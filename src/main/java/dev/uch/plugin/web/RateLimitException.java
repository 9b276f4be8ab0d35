package dev.uch.plugin.web;

/** A client past its rate-limit bucket; rendered as 429 with Retry-After. */
public class RateLimitException extends RuntimeException {
    /**
     * Whole seconds, as the Retry-After header carries them; RateLimitFilter only throws this with
     * a value of at least 1.
     */
    private final long retryAfterSeconds;

    public RateLimitException(long retryAfterSeconds) {
        super("rate limited");
        this.retryAfterSeconds = retryAfterSeconds;
    }

    public long retryAfterSeconds() { return retryAfterSeconds; }
}
