/*
 * Lets callers read any TCF version's vendor list the same way. An implementation may lack some
 * data: the v1 class returns 0 for the policy version and an empty special-purpose map.
 */
package io.didomi.sdk.config;

import io.didomi.sdk.Vendor;
import io.didomi.sdk.models.Feature;
import io.didomi.sdk.models.SpecialPurpose;

import java.util.Date;
import java.util.HashMap;

/**
 * IAB vendor list, whatever its TCF version. Maps are keyed by id.
 */
public interface IABConfiguration {
    int getVersion();

    int getTcfPolicyVersion();

    String getLastUpdated();

    Date getLastUpdatedDate();

    void setLastUpdatedDate(Date date);

    HashMap<String, Feature> getFeatures();

    HashMap<String, Vendor> getVendors();

    int getMaxVendorId();

    void setMaxVendorId(int maxVendorId);

    HashMap<String, SpecialPurpose> getSpecialPurposes();
}
