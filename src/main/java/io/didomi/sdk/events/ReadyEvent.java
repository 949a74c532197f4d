package io.didomi.sdk.events;

/**
 * Sent when the SDK is ready to be used.
 */
public class ReadyEvent extends Event {
}
