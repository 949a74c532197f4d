/*
 * Models a user's consent token for Gson serialization. It holds the user ID and its type, the
 * creation and update dates as ISO strings, an issuer fixed to "didomi", and enabled/disabled
 * collections for purposes, legitimate purposes, vendors and vendor legitimate interest, each
 * wrapped in a nested ConsentStatus.
 */
package io.didomi.sdk.apiEvents;

import com.google.gson.annotations.SerializedName;

import io.didomi.sdk.DateHelper;

import java.util.Collection;
import java.util.Date;

public class Token {
    @SerializedName("user_id")
    private String userId;
    @SerializedName("user_id_type")
    private String userIdType;
    @SerializedName("created")
    private String created;
    @SerializedName("updated")
    private String updated;
    @SerializedName("issuer")
    private String issuer;
    @SerializedName("purposes")
    private ConsentStatus purposes;
    @SerializedName("purposes_li")
    private ConsentStatus legitimatePurposes;
    @SerializedName("vendors")
    private ConsentStatus vendors;
    @SerializedName("vendors_li")
    private ConsentStatus vendorsLegInt;

    /**
     * The eight collections come in enabled/disabled pairs, in this order: purposes, legitimate
     * purposes, vendors, vendor legitimate interest. All are of the same type, so a swapped pair
     * still compiles. The dates are turned into strings once here through DateHelper, so the token
     * keeps no Date objects.
     */
    public Token(String id, String idType, Date created, Date updated,
                 Collection<String> enabledPurposeIds, Collection<String> disabledPurposeIds,
                 Collection<String> enabledLegitimatePurposeIds, Collection<String> disabledLegitimatePurposeIds,
                 Collection<String> enabledVendorIds, Collection<String> disabledVendorIds,
                 Collection<String> enabledVendorLegIntIds, Collection<String> disabledVendorLegIntIds) {
        this.userId = id;
        this.userIdType = idType;
        this.created = DateHelper.toISOString(created);
        this.updated = DateHelper.toISOString(updated);
        this.purposes = new ConsentStatus(enabledPurposeIds, disabledPurposeIds);
        this.legitimatePurposes = new ConsentStatus(enabledLegitimatePurposeIds, disabledLegitimatePurposeIds);
        this.vendors = new ConsentStatus(enabledVendorIds, disabledVendorIds);
        this.vendorsLegInt = new ConsentStatus(enabledVendorLegIntIds, disabledVendorLegIntIds);
        this.issuer = "didomi";
    }

    /**
     * Has the same JSON shape as the ConsentStatus in ConsentGivenApiEventParameters but is a
     * separate type, so an instance of one cannot be passed where the other is expected.
     */
    public static class ConsentStatus {
        @SerializedName("enabled")
        private Collection<String> enabled;
        @SerializedName("disabled")
        private Collection<String> disabled;

        public ConsentStatus(Collection<String> enabled, Collection<String> disabled) {
            this.enabled = enabled;
            this.disabled = disabled;
        }
    }
}
