package io.didomi.sdk.events;

/**
 * Sent when the user disagrees to all in the preferences.
 */
public class PreferencesClickDisagreeToAllEvent extends Event {
}
