package dev.uch.plugin.validation;

/**
 * Validator interface. Each validator may add {@link ValidationError} entries through the context.
 */
@FunctionalInterface
public interface Validator {
    /**
     * Report findings only through ctx.add; a thrown exception becomes an info finding, not a
     * failed validation.
     */
    void validate(ValidationContext ctx);
}
