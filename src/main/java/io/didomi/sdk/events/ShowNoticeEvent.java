package io.didomi.sdk.events;

/**
 * Sent when the consent notice shows up.
 */
public class ShowNoticeEvent extends Event {
}
