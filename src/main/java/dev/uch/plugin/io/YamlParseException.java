package dev.uch.plugin.io;

/**
 * A file that is not valid YAML, or whose root is not a mapping.
 */
public class YamlParseException extends Exception {
    /**
     * The cause is null when the file parsed but its root was not a mapping.
     */
    public YamlParseException(String message, Throwable cause) { super(message, cause); }
}
