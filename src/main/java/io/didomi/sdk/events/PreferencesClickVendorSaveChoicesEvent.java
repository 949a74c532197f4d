package io.didomi.sdk.events;

/**
 * Sent when the user saves their vendor choices.
 */
public class PreferencesClickVendorSaveChoicesEvent extends Event {
}
