package io.didomi.sdk.events;

/**
 * Sent when the user agrees to all in the preferences.
 */
public class PreferencesClickAgreeToAllEvent extends Event {
}
