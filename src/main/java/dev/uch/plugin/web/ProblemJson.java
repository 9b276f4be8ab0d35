package dev.uch.plugin.web;

/**
 * RFC 7807-style problem details. All error responses share
 * this envelope so clients get one predictable shape.
 */
public record ProblemJson(String type, int status, String title) {

    public int apiVersion() { return 1; }

    public static ProblemJson unauthorized(String msg) {
        return new ProblemJson("auth", 401, msg);
    }

    public static ProblemJson forbidden(String reason) {
        return new ProblemJson("forbidden", 403, reason);
    }

    /**
     * Seconds, e.g. 30 gives the title "retry in 30s". The mapper sends the same value in
     * Retry-After.
     */
    public static ProblemJson rateLimited(long retryAfter) {
        return new ProblemJson("rate-limit", 429, "retry in " + retryAfter + "s");
    }

    public static ProblemJson maintenance() {
        return new ProblemJson("maintenance", 503, "server in maintenance mode");
    }

    /**
     * The title is fixed, so exception details never reach the client.
     */
    public static ProblemJson internal() {
        return new ProblemJson("internal", 500, "internal error");
    }
}
