package io.didomi.sdk.events;

/**
 * Sent when the user agrees in the consent notice.
 */
public class NoticeClickAgreeEvent extends Event {
}
