/*
 * Holds one vendor as Gson reads it from JSON, adding feature, flexible purpose, special purpose
 * and special feature id lists to the shape of VendorTCFV1, and serves it through the Vendor
 * interface. Purpose lists come from the keys purposes and legIntPurposes rather than purposeIds.
 * Each list getter swaps a null list for a new empty ArrayList kept in the field, so callers never
 * receive null and their edits persist on the vendor.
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
public class VendorTCFV2 implements Vendor {
    @SerializedName("id")
    private String id;

    @SerializedName("name")
    private String name;

    @SerializedName("policyUrl")
    private String policyUrl;

    @SerializedName("namespace")
    private String namespace;

    /**
     * Bound to the key purposes, unlike VendorTCFV1 which reads purposeIds. The Java accessor
     * names stay the same, so both classes fit the Vendor interface.
     */
    @SerializedName("purposes")
    private List<String> purposeIds;

    @SerializedName("legIntPurposes")
    private List<String> legIntPurposeIds;

    /**
     * This class has no constructor parameter or setter for the four lists below. They are
     * assigned only by Gson or by their getters, which substitute an empty list.
     */
    @SerializedName("features")
    private List<String> featureIds;

    @SerializedName("flexiblePurposes")
    private List<String> flexiblePurposeIds;

    @SerializedName("specialPurposes")
    private List<String> specialPurposeIds;

    @SerializedName("specialFeatures")
    private List<String> specialFeatureIds;

    @SerializedName("iabId")
    private String iabId;

    /**
     * A vendor built with this constructor starts with null feature, flexible purpose, special
     * purpose and special feature lists. Their getters turn each one into an empty list on first
     * access.
     */
    public VendorTCFV2(String id, String name, String privacyPolicyUrl, String namespace, List<String> purposeIds, List<String> legIntPurposeIds, String iabId) {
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
        // Case-sensitive comparison; a null namespace yields false.
        return "iab".equals(namespace);
    }

    @Override
    public List<String> getPurposeIds() {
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
    public List<String> getFeatureIds() {
        if (featureIds == null) {
            this.featureIds = new ArrayList<>();
        }
        return featureIds;
    }

    @Override
    public List<String> getFlexiblePurposeIds() {
        if (flexiblePurposeIds == null) {
            this.flexiblePurposeIds = new ArrayList<>();
        }
        return flexiblePurposeIds;
    }

    @Override
    public List<String> getSpecialPurposeIds() {
        if (specialPurposeIds == null) {
            this.specialPurposeIds = new ArrayList<>();
        }
        return specialPurposeIds;
    }

    @Override
    public List<String> getSpecialFeatureIds() {
        if (specialFeatureIds == null) {
            this.specialFeatureIds = new ArrayList<>();
        }
        return specialFeatureIds;
    }
}
