package dev.uch.plugin.validation.validators;

import dev.uch.plugin.validation.ValidationContext;
import dev.uch.plugin.validation.Validator;

public final class SectionValidator implements Validator {
    @Override
    public void validate(ValidationContext ctx) {
    }
}
