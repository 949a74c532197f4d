package io.didomi.sdk.functionalinterfaces;

/**
 * A callable that may throw an exception of the given type
 */
@FunctionalInterface
public interface DidomiCallable<E extends Exception> {
    /**
     * The type parameter lets a caller declare one checked exception without wrapping it.
     */
    void call() throws E;
}
