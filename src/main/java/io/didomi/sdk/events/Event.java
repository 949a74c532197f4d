package io.didomi.sdk.events;

/**
 * Base class of all events that can be sent to event listeners.
 */
public class Event {
}
