package io.didomi.sdk.exceptions;

/**
 * An exception that is thrown when trying to retrieve information about Didomi configuration before it is ready.
 */
public class DidomiNotReadyException extends Exception {

    /**
     * Constructor
     */
    public DidomiNotReadyException() {
        // Fixed message that points callers to the onReady callback, after which this call can
        // succeed.
        super("Didomi SDK is not ready. Use the onReady callback to access this method.");
    }
}
