package io.didomi.sdk.events;

/**
 * Sent when the user opens the vendors from the preferences.
 */
public class PreferencesClickViewVendorsEvent extends Event {
}
