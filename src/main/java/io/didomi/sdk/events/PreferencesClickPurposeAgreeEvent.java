/*
 * Event holding one purpose ID, fixed at construction; EventsRepository routes it to
 * preferencesClickPurposeAgree.
 */
package io.didomi.sdk.events;

public class PreferencesClickPurposeAgreeEvent extends Event {
    private String purposeId;

    public PreferencesClickPurposeAgreeEvent(String purposeId) {
        this.purposeId = purposeId;
    }

    public String getPurposeId() {
        return purposeId;
    }
}
