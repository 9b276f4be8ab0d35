/*
 * Validates a proposed YAML mapping against a schema. The mapping is flattened to dotted paths
 * once, then each validator in list order reads it through one shared context and reports findings
 * into a per-path bucket. The bucket is finally split by level into a report. A validator that
 * throws is recorded as an INFO finding under "<validator>", and the remaining validators still
 * run. Only ERROR findings affect savability.
 */
package dev.uch.plugin.validation;

import com.fasterxml.jackson.databind.JsonNode;
import org.snakeyaml.engine.v2.nodes.MappingNode;

import dev.uch.plugin.model.SchemaDoc;
import dev.uch.plugin.util.JsonNodeUtil;
import dev.uch.plugin.validation.validators.DependencyValidator;
import dev.uch.plugin.validation.validators.DeprecationValidator;
import dev.uch.plugin.validation.validators.EnumValidator;
import dev.uch.plugin.validation.validators.ListValidator;
import dev.uch.plugin.validation.validators.RangeValidator;
import dev.uch.plugin.validation.validators.ReferenceValidator;
import dev.uch.plugin.validation.validators.RegexValidator;
import dev.uch.plugin.validation.validators.RequiredValidator;
import dev.uch.plugin.validation.validators.SectionValidator;
import dev.uch.plugin.validation.validators.TypeValidator;
import dev.uch.plugin.validation.validators.UnknownKeyTagger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Runs several {@link Validator}s in a fixed order and collects their findings into a
 * {@link ValidationReport}.
 */
public final class ConfigValidatorChain {

    private final List<Validator> validators;

    public ConfigValidatorChain(List<Validator> validators) {
        // The copy is immutable, so later changes to the caller's list do not alter the chain; a
        // null element is rejected here.
        this.validators = List.copyOf(validators);
    }

    /** Default chain in canonical order. */
    public static ConfigValidatorChain defaults() {
        return new ConfigValidatorChain(List.of(
            new TypeValidator(),
            new RangeValidator(),
            new RegexValidator(),
            new EnumValidator(),
            new ListValidator(),
            new SectionValidator(),
            new RequiredValidator(),
            new DependencyValidator(),
            new ReferenceValidator(),
            new DeprecationValidator(),
            new UnknownKeyTagger()
        ));
    }

    public ValidationReport validate(MappingNode proposed, SchemaDoc schema) {
        Objects.requireNonNull(proposed);
        Objects.requireNonNull(schema);
        Map<String, JsonNode> flat = JsonNodeUtil.flattenMapping(proposed);

        // Keyed in the order paths are first reported, so each report list is grouped by path
        // rather than by which validator ran first.
        Map<String, List<ValidationError>> bucket = new LinkedHashMap<>();
        ValidationContext ctx = new ValidationContext(flat, schema, (path, err) ->
            bucket.computeIfAbsent(path, k -> new ArrayList<>()).add(err));

        for (Validator v : validators) {
            try {
                // Catching Throwable also absorbs Errors, so one validator can never stop the
                // others or the report from being built.
                v.validate(ctx);
            } catch (Throwable t) {
                // A crashing validator must never block save — emit an INFO and continue.
                bucket.computeIfAbsent("<validator>", k -> new ArrayList<>())
                    .add(ValidationError.info(
                        "<validator>",
                        "validator_crash",
                        "validator " + v.getClass().getSimpleName()
                            + " threw " + t.getClass().getSimpleName() + ": "
                            + Objects.toString(t.getMessage(), "<no msg>")));
            }
        }
        return buildReport(bucket, schema);
    }

    private ValidationReport buildReport(Map<String, List<ValidationError>> bucket, SchemaDoc schema) {
        List<ValidationError> errors = new ArrayList<>();
        List<ValidationError> warnings = new ArrayList<>();
        List<ValidationError> info = new ArrayList<>();
        for (List<ValidationError> list : bucket.values()) {
            for (ValidationError e : list) {
                switch (e.level()) {
                    case ERROR -> errors.add(e);
                    case WARNING -> warnings.add(e);
                    case INFO -> info.add(e);
                }
            }
        }
        Set<String> errorPaths = errors.stream()
            .map(ValidationError::path)
            .collect(Collectors.toUnmodifiableSet());
        // canSave keeps schema keys, in schema order, that have no ERROR; for schema keys a, b, c
        // with errors on b and an unknown key x, canSave is [a, c] and cannotSave holds b and x.
        List<String> canSave = schema.keys().keySet().stream()
            .filter(p -> !errorPaths.contains(p))
            .toList();
        // Built from a set, so the order of cannotSave is not defined and may include paths absent
        // from the schema.
        List<String> cannotSave = List.copyOf(errorPaths);
        // isSavable is true exactly when no ERROR was collected; warnings and info never block it.
        return new ValidationReport(
            List.copyOf(errors),
            List.copyOf(warnings),
            List.copyOf(info),
            errors.isEmpty(),
            new PartialSavable(canSave, cannotSave)
        );
    }
}
