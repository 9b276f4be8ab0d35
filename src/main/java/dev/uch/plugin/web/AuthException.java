package dev.uch.plugin.web;

/**
 * Authentication failure. Unchecked so it propagates up to Javalin's
 * exception mappers, which render it as 401 Unauthorized.
 */
public class AuthException extends RuntimeException {
    /**
     * The message becomes the title of the 401 problem body.
     */
    public AuthException(String message) { super(message); }
}
