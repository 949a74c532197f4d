package io.didomi.sdk.apiEvents;

/**
 * Kinds of API events that ApiEventsFactory can build. The wire type string is set by each
 * ApiEvent subclass, not by this enum.
 */
public enum ApiEventType {
    PAGE_VIEW,
    CONSENT_ASKED,
    CONSENT_GIVEN,
    UI_ACTION_SHOWN_PURPOSES,
    UI_ACTION_SHOWN_VENDORS,
    UI_ACTION_PURPOSE_CHANGED,
    UI_ACTION_VENDOR_CHANGED
}
