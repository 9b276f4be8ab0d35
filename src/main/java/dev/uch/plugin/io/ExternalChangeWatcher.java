/*
 * Registers listeners for changes to single files; close declares no checked exception.
 */
package dev.uch.plugin.io;

import java.nio.file.Path;
import java.util.function.Consumer;

public interface ExternalChangeWatcher extends AutoCloseable {

    void watch(Path file, Consumer<Path> listener);

    @Override
    void close();
}
