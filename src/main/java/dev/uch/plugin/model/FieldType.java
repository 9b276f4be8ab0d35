/*
 * The closed set of value types a schema key can declare. Because the interface is sealed, a
 * switch over its ten permitted records can be exhaustive.
 */
package dev.uch.plugin.model;

import java.util.List;
import java.util.Map;

public sealed interface FieldType permits
        FieldType.IntType, FieldType.DoubleType, FieldType.BoolType, FieldType.StringType,
        FieldType.EnumType, FieldType.ListType, FieldType.MapType, FieldType.SectionType,
        FieldType.RawType, FieldType.InferredType {

    record IntType(long min, long max) implements FieldType {}

    record DoubleType(double min, double max) implements FieldType {}

    record BoolType() implements FieldType {}

    record StringType(String regex, int maxLen) implements FieldType {}

    record EnumType(List<String> values) implements FieldType {}

    /**
     * ListType nests an element type, so lists of sections or lists of lists can be described,
     * each bounded by minLen and maxLen.
     */
    record ListType(FieldType element, int minLen, int maxLen) implements FieldType {}

    /**
     * MapType gives both the key and the value a FieldType of their own.
     */
    record MapType(FieldType key, FieldType value) implements FieldType {}

    /** A nested section with typed children. */
    record SectionType(Map<String, FieldType> children) implements FieldType {}

    /** Untyped, opaque data. */
    record RawType() implements FieldType {}

    /** Type inferred for keys without a schema declaration. */
    record InferredType(String hint) implements FieldType {}
}
