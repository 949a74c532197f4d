/*
 * Holder for a configuration with vendors, purposes, special features, GDPR country codes and
 * languages, read by Gson from the JSON keys named on each field; unlike the TCFV1 holder, it
 * stores and returns its own special features.
 */
package io.didomi.sdk.config;

import com.google.gson.annotations.SerializedName;

import io.didomi.sdk.Purpose;
import io.didomi.sdk.Vendor;
import io.didomi.sdk.models.SpecialFeature;

import java.util.ArrayList;
import java.util.Collection;

public class SDKConfigurationTCFV2 implements SDKConfiguration {

    /**
     * Each field starts non-null, so getters return empty values when a key is absent, though the
     * setters accept null.
     */
    @SerializedName("vendors")
    Collection<Vendor> vendors = new ArrayList<>();

    /**
     * Purposes come from the "purposesV2" key, not "purposes", so JSON that has only "purposes"
     * leaves this list empty.
     */
    @SerializedName("purposesV2")
    Collection<Purpose> purposes = new ArrayList<>();

    @SerializedName("specialFeatures")
    Collection<SpecialFeature> specialFeatures = new ArrayList<>();

    @SerializedName("gdprCountryCodes")
    public Collection<String> gdprCountryCodes = new ArrayList<>();

    @SerializedName("languages")
    public Languages languages = new Languages();

    @Override
    public Collection<Vendor> getVendors() {
        return this.vendors;
    }

    public void setVendors(Collection<Vendor> vendors) {
        this.vendors = vendors;
    }

    @Override
    public Collection<Purpose> getPurposes() {
        return this.purposes;
    }

    public void setPurposes(Collection<Purpose> purposes) {
        this.purposes = purposes;
    }

    /**
     * Returns the stored list, replacing the interface default that builds a new empty list on
     * each call.
     */
    @Override
    public Collection<SpecialFeature> getSpecialFeatures() {
        return this.specialFeatures;
    }

    public void setSpecialFeatures(Collection<SpecialFeature> specialFeatures) {
        this.specialFeatures = specialFeatures;
    }

    @Override
    public Collection<String> getGdprCountryCodes() {
        return gdprCountryCodes;
    }

    public void setGdprCountryCodes(Collection<String> gdprCountryCodes) {
        this.gdprCountryCodes = gdprCountryCodes;
    }

    @Override
    public Languages getLanguages() {
        return languages;
    }

    public void setLanguages(Languages languages) {
        this.languages = languages;
    }

}
