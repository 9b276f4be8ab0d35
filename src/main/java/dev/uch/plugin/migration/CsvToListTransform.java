package dev.uch.plugin.migration;

/** Split a string at {@code separator}, emit as list. */
public record CsvToListTransform(String path, String separator) implements Transform {
    /**
     * The kind string must match a key registered in TransformRegistry.
     */
    @Override public String kind() { return "csv-to-list"; }
}
