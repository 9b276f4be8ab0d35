package dev.uch.plugin.web;

/** Failed CSRF check; rendered as 403 Forbidden. */
public class CsrfException extends RuntimeException {
    /**
     * The message is never sent; the response title is always "csrf".
     */
    public CsrfException(String message) { super(message); }
}
