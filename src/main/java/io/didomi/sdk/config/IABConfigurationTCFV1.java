package io.didomi.sdk.config;

import com.google.gson.annotations.SerializedName;

import io.didomi.sdk.Vendor;
import io.didomi.sdk.models.Feature;
import io.didomi.sdk.models.SpecialPurpose;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Configuration for IAB definitions from the v1 vendor list, where vendors and features come as
 * lists. IABConfigurationHelper.fromArrayToDictionary turns them into the maps keyed by id.
 */
public class IABConfigurationTCFV1 implements IABConfiguration {

    @SerializedName("vendorListVersion")
    private int vendorListVersion;

    private int maxVendorId = 0;

    @SerializedName("lastUpdated")
    private String lastUpdated;

    @SerializedName("features")
    private List<Feature> featuresJSON;

    @SerializedName("vendors")
    private List<Vendor> vendorsJSON;

    /**
     * Filled by IABConfigurationHelper; transient so Gson does not read them as the JSON keys of
     * the lists above.
     */
    transient HashMap<String, Feature> features;

    transient HashMap<String, Vendor> vendors;

    private Date lastUpdatedDate;

    public List<Feature> getFeaturesJSON() {
        return featuresJSON;
    }

    public List<Vendor> getVendorsJSON() {
        return vendorsJSON;
    }

    @Override
    public int getVersion() {
        return vendorListVersion;
    }

    /**
     * The v1 vendor list has no policy version.
     */
    @Override
    public int getTcfPolicyVersion() {
        return 0;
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
        return features;
    }

    @Override
    public HashMap<String, Vendor> getVendors() {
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

    /**
     * The v1 vendor list has no special purposes.
     */
    @Override
    public HashMap<String, SpecialPurpose> getSpecialPurposes() {
        return new HashMap<>();
    }
}
