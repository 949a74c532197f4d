package io.didomi.sdk.events;

/**
 * Sent when the user saves their choices in the preferences.
 */
public class PreferencesClickSaveChoicesEvent extends Event {
}
