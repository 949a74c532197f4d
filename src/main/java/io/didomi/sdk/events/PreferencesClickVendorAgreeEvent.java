/*
 * Event holding one vendor ID, fixed at construction; EventsRepository routes it to
 * preferencesClickVendorAgree.
 */
package io.didomi.sdk.events;

public class PreferencesClickVendorAgreeEvent extends Event {
    private String vendorId;

    public PreferencesClickVendorAgreeEvent(String vendorId) {
        this.vendorId = vendorId;
    }

    public String getVendorId() {
        return vendorId;
    }
}
