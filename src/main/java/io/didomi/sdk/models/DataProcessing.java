package io.didomi.sdk.models;

/**
 * A parent interface for all data processing (features, special features, special purposes...)
 */
public interface DataProcessing {
    String getId();

    /**
     * IAB identifier, kept apart from the internal identifier returned by getId.
     */
    String getIabId();

    String getName();

    String getDescription();

    String getDescriptionLegal();
}
