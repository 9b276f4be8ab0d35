/*
 * Closed set of migration operations. kind() is the key TransformRegistry uses to find each
 * executor.
 */
package dev.uch.plugin.migration;

public sealed interface Transform permits
        RenameTransform,
        RemoveTransform,
        SetDefaultTransform,
        CsvToListTransform,
        IntToStringTransform,
        WrapInSectionTransform {

    String kind();
}
