/*
 * Event holding one purpose ID, fixed at construction; EventsRepository routes it to
 * preferencesClickPurposeDisagree.
 */
package io.didomi.sdk.events;

public class PreferencesClickPurposeDisagreeEvent extends Event {
    private String purposeId;

    public PreferencesClickPurposeDisagreeEvent(String purposeId) {
        this.purposeId = purposeId;
    }

    public String getPurposeId() {
        return purposeId;
    }
}
