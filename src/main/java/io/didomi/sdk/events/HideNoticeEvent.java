package io.didomi.sdk.events;

/**
 * Sent when the consent notice hides.
 */
public class HideNoticeEvent extends Event {
}
