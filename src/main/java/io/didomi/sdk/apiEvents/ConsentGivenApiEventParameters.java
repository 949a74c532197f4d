/*
 * Holds the parameters of a consent-given API event, pairing the current and previous consent
 * state for purposes, vendors and the legitimate-interest variants of each. The constructor wraps
 * each enabled/disabled pair of ID sets in a nested ConsentStatus. Gson then writes every category
 * as an object with "enabled" and "disabled" arrays under its own key, such as "vendors_li" or
 * "previous_purposes".
 */
package io.didomi.sdk.apiEvents;

import com.google.gson.annotations.SerializedName;

import java.util.Collection;
import java.util.Set;

public class ConsentGivenApiEventParameters extends ApiEventParameters {
    @SerializedName("purposes")
    private ConsentStatus purposes;
    @SerializedName("vendors")
    private ConsentStatus vendors;
    @SerializedName("vendors_li")
    private ConsentStatus vendorsLegInt;

    @SerializedName("previous_purposes")
    private ConsentStatus previousPurposes;
    @SerializedName("previous_vendors")
    private ConsentStatus previousVendors;
    @SerializedName("previous_vendors_li")
    private ConsentStatus previousVendorsLegInt;

    @SerializedName("purposes_li")
    private ConsentStatus legitimatePurposes;
    @SerializedName("previous_purposes_li")
    private ConsentStatus previousLegitimatePurposes;

    /**
     * The sixteen sets arrive as enabled/disabled pairs, with the current ones first and then the
     * previous ones. All of them have the same type, so two swapped arguments still compile and
     * end up under the wrong JSON key.
     */
    public ConsentGivenApiEventParameters(
            Set<String> enabledPurposeIds,
            Set<String> disabledPurposeIds,
            Set<String> enabledLegitimatePurposeIds,
            Set<String> disabledLegitimatePurposeIds,
            Set<String> enabledVendorIds,
            Set<String> disabledVendorIds,
            Set<String> enabledVendorLegIntIds,
            Set<String> disabledVendorLegIntIds,
            Set<String> previousEnabledPurposeIds,
            Set<String> previousDisabledPurposeIds,
            Set<String> previousEnabledLegitimatePurposeIds,
            Set<String> previousDisabledLegitimatePurposeIds,
            Set<String> previousEnabledVendorIds,
            Set<String> previousDisabledVendorIds,
            Set<String> previousEnabledVendorLegIntIds,
            Set<String> previousDisabledVendorLegIntIds
    ) {
        // Purposes
        this.purposes = new ConsentStatus(enabledPurposeIds, disabledPurposeIds);
        this.previousPurposes = new ConsentStatus(previousEnabledPurposeIds, previousDisabledPurposeIds);

        // Vendors
        this.vendors = new ConsentStatus(enabledVendorIds, disabledVendorIds);
        this.previousVendors = new ConsentStatus(previousEnabledVendorIds, previousDisabledVendorIds);

        // Legitimate interest (vendors and purposes)
        this.vendorsLegInt = new ConsentStatus(enabledVendorLegIntIds, disabledVendorLegIntIds);
        this.legitimatePurposes = new ConsentStatus(enabledLegitimatePurposeIds, disabledLegitimatePurposeIds);
        this.previousLegitimatePurposes = new ConsentStatus(previousEnabledLegitimatePurposeIds, previousDisabledLegitimatePurposeIds);
        this.previousVendorsLegInt = new ConsentStatus(previousEnabledVendorLegIntIds, previousDisabledVendorLegIntIds);
    }

    /**
     * Gson writes each instance as {"enabled": [...], "disabled": [...]}. The class has no
     * getters, so its contents cannot be read back through this type.
     */
    public static class ConsentStatus {
        @SerializedName("enabled")
        private Collection<String> enabled;
        @SerializedName("disabled")
        private Collection<String> disabled;

        /**
         * Keeps the given collections themselves, with no copy and no null check, so later changes
         * by the caller show up when the event is serialized.
         */
        public ConsentStatus(Collection<String> enabled, Collection<String> disabled) {
            this.enabled = enabled;
            this.disabled = disabled;
        }
    }
}
