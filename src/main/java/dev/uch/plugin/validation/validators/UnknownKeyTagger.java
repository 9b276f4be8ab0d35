package dev.uch.plugin.validation.validators;

import dev.uch.plugin.validation.ValidationContext;
import dev.uch.plugin.validation.Validator;

public final class UnknownKeyTagger implements Validator {
    @Override
    public void validate(ValidationContext ctx) {
    }
}
