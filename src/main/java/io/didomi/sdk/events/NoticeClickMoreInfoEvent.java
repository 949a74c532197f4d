package io.didomi.sdk.events;

/**
 * Sent when the user opens the preferences from the notice.
 */
public class NoticeClickMoreInfoEvent extends Event {
}
