/*
 * Gson payload for the consent-asked event: purpose and vendor id sets, each split into consent
 * and legitimate-interest sets, plus a position string. The constructor's legIntPurposeIds
 * argument fills the purposes_li field.
 */
package io.didomi.sdk.apiEvents;

import com.google.gson.annotations.SerializedName;

import java.util.Set;

public class ConsentAskedApiEventParameters extends ApiEventParameters {

    @SerializedName("purposes")
    private Set<String> purposeIds;

    @SerializedName("purposes_li")
    private Set<String> legitimatePurposeIDs;

    @SerializedName("vendors")
    private Set<String> vendorIds;

    @SerializedName("vendors_li")
    private Set<String> vendorLegIntIds;

    @SerializedName("position")
    private String position;

    public ConsentAskedApiEventParameters(Set<String> purposeIds, Set<String> legIntPurposeIds, Set<String> vendorIds, Set<String> vendorLegIntIds, String position) {
        this.purposeIds = purposeIds;
        this.vendorIds = vendorIds;
        this.vendorLegIntIds = vendorLegIntIds;
        this.position = position;
        this.legitimatePurposeIDs = legIntPurposeIds;
    }
}
