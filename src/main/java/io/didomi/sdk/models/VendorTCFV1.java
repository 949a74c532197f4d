/*
 * Holds one vendor as Gson reads it from JSON and serves it through the Vendor interface. Each
 * list getter replaces a missing list with a new empty ArrayList stored back in the field. After
 * the first call, callers therefore get a non-null list that they can modify and that the vendor
 * keeps. Whether the vendor counts as IAB is decided from the namespace string, not from iabId.
 */
package io.didomi.sdk.models;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import io.didomi.sdk.Vendor;

import java.util.ArrayList;
import java.util.List;

/**
 * A Vendor is a third party processing personal data for a Publisher
 */
public class VendorTCFV1 implements Vendor {

    @SerializedName("id")
    private String id;

    @SerializedName("name")
    private String name;

    /**
     * The JSON key is policyUrl, while the constructor parameter and getter speak of a privacy
     * policy URL; both refer to this one field.
     */
    @SerializedName("policyUrl")
    private String policyUrl;

    @SerializedName("namespace")
    private String namespace;

    @SerializedName("purposeIds")
    private List<String> purposeIds;

    @SerializedName("legIntPurposeIds")
    private List<String> legIntPurposeIds;

    @SerializedName("iabId")
    private String iabId;

    public VendorTCFV1(String id, String name, String privacyPolicyUrl, String namespace, List<String> purposeIds, List<String> legIntPurposeIds, String iabId) {
        this.id = id;
        this.name = name;
        this.policyUrl = privacyPolicyUrl;
        this.namespace = namespace;
        this.purposeIds = purposeIds;
        this.legIntPurposeIds = legIntPurposeIds;
        this.iabId = iabId;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getPrivacyPolicyUrl() {
        return policyUrl;
    }

    @Override
    public String getNamespace() {
        return namespace;
    }

    @Override
    public boolean isIABVendor() {
        // Exact, case-sensitive match: a namespace of "IAB" or null gives false, even when iabId
        // is set.
        return "iab".equals(namespace);
    }

    @Override
    public List<String> getPurposeIds() {
        // When the JSON omitted purposeIds, this stores an empty list in the field. Repeated calls
        // then return the same list, and anything callers add to it stays on the vendor.
        if (purposeIds == null) {
            this.purposeIds = new ArrayList<>();
        }
        return purposeIds;
    }

    @Override
    public List<String> getLegIntPurposeIds() {
        if (legIntPurposeIds == null) {
            this.legIntPurposeIds = new ArrayList<>();
        }
        return legIntPurposeIds;
    }

    @Override
    public void setPurposeIds(List<String> purposeIds) {
        this.purposeIds = purposeIds;
    }

    @Override
    public void setLegIntPurposeIds(List<String> legIntPurposeIds) {
        this.legIntPurposeIds = legIntPurposeIds;
    }

    @Override
    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    /**
     * Retrieve the IAB ID of the vendor if any.
     *
     * @return IAB ID as a string, or null.
     */
    @Override
    @Nullable
    public String getIabId() {
        return iabId;
    }

    @Override
    public String toString() {
        return id;
    }

}
