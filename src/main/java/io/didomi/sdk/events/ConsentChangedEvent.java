package io.didomi.sdk.events;

/**
 * Sent when any user consent changes.
 */
public class ConsentChangedEvent extends Event {
}
