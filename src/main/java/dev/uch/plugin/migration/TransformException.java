package dev.uch.plugin.migration;

/**
 * A transform that cannot be applied to the tree it was given.
 */
public class TransformException extends Exception {
    /**
     * Holds only a message; no underlying cause is kept.
     */
    public TransformException(String message) { super(message); }
}
