/*
 * Holds IAB vendor-list data that Gson fills from the JSON keys named on each field: list and
 * policy versions, a last-updated string, and maps of features, vendors and special purposes keyed
 * by string ID. Each map getter creates and stores an empty map when the key was absent, so
 * callers never get null and their edits to that map persist. The max vendor ID and the
 * last-updated date are kept only for callers, through their setters.
 */
package io.didomi.sdk.config;

import com.google.gson.annotations.SerializedName;

import io.didomi.sdk.Vendor;
import io.didomi.sdk.models.Feature;
import io.didomi.sdk.models.SpecialPurpose;

import java.util.Date;
import java.util.HashMap;

/**
 * Configuration for IAB definitions.
 */
public class IABConfigurationTCFV2 implements IABConfiguration {

    @SerializedName("vendorListVersion")
    private int vendorListVersion;

    @SerializedName("tcfPolicyVersion")
    private int tcfPolicyVersion;

    /**
     * Starts at 0 and changes only through setMaxVendorId; this class never computes it from the
     * vendors map.
     */
    private int maxVendorId = 0;

    @SerializedName("lastUpdated")
    private String lastUpdated;

    @SerializedName("features")
    private HashMap<String, Feature> features;

    @SerializedName("vendors")
    private HashMap<String, Vendor> vendors;

    @SerializedName("specialPurposes")
    private HashMap<String, SpecialPurpose> specialPurposes;

    /**
     * Kept apart from the lastUpdated string, and nothing here parses one into the other, so it
     * stays null until setLastUpdatedDate runs.
     */
    private Date lastUpdatedDate;

    @Override
    public int getVersion() {
        return vendorListVersion;
    }

    @Override
    public int getTcfPolicyVersion() {
        return tcfPolicyVersion;
    }

    @Override
    public String getLastUpdated() {
        return lastUpdated;
    }

    @Override
    public Date getLastUpdatedDate() {
        return lastUpdatedDate;
    }

    @Override
    public void setLastUpdatedDate(Date date) {
        lastUpdatedDate = date;
    }

    @Override
    public HashMap<String, Feature> getFeatures() {
        if (this.features == null) {
            this.features = new HashMap<>();
        }
        return features;
    }

    @Override
    public HashMap<String, Vendor> getVendors() {
        if (this.vendors == null) {
            this.vendors = new HashMap<>();
        }
        return vendors;
    }

    @Override
    public int getMaxVendorId() {
        return maxVendorId;
    }

    @Override
    public void setMaxVendorId(int maxVendorId) {
        this.maxVendorId = maxVendorId;
    }

    @Override
    public HashMap<String, SpecialPurpose> getSpecialPurposes() {
        if (this.specialPurposes == null) {
            this.specialPurposes = new HashMap<>();
        }
        return specialPurposes;
    }
}
