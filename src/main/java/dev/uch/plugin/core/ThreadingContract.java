/*
 * Holds source-only marker annotations that record which thread a method, type or constructor is
 * meant to run on. Retention is SOURCE, so nothing checks them at runtime.
 */
package dev.uch.plugin.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public final class ThreadingContract {

    private ThreadingContract() {}

    /**
     * The annotated method must run on the Bukkit main thread.
     */
    @Retention(RetentionPolicy.SOURCE)
    @Target({ElementType.METHOD, ElementType.TYPE, ElementType.CONSTRUCTOR})
    public @interface MainThread {}

    /**
     * Same targets and source-only retention as MainThread.
     */
    @Retention(RetentionPolicy.SOURCE)
    @Target({ElementType.METHOD, ElementType.TYPE, ElementType.CONSTRUCTOR})
    public @interface IOThread {}

    @Retention(RetentionPolicy.SOURCE)
    @Target({ElementType.METHOD, ElementType.TYPE, ElementType.CONSTRUCTOR})
    public @interface AnyThread {}
}
