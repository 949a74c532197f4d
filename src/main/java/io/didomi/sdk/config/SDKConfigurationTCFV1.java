/*
 * Plain holder for a configuration with vendors, purposes, GDPR country codes and languages, read
 * by Gson from the JSON keys named on each field.
 */
package io.didomi.sdk.config;

import com.google.gson.annotations.SerializedName;

import io.didomi.sdk.Purpose;
import io.didomi.sdk.Vendor;

import java.util.ArrayList;
import java.util.Collection;

/**
 * getSpecialFeatures is not overridden, so the interface default hands back a new empty list on
 * each call.
 */
public class SDKConfigurationTCFV1 implements SDKConfiguration {

    /**
     * Every field starts non-null, so getters return empty collections or a default Languages when
     * the JSON omits a key; the setters may still store null.
     */
    @SerializedName("vendors")
    Collection<Vendor> vendors = new ArrayList<>();

    @SerializedName("purposes")
    Collection<Purpose> purposes = new ArrayList<>();

    @SerializedName("gdprCountryCodes")
    public Collection<String> gdprCountryCodes = new ArrayList<>();

    @SerializedName("languages")
    public Languages languages = new Languages();

    public SDKConfigurationTCFV1() {
    }

    @Override
    public Collection<Vendor> getVendors() {
        return vendors;
    }

    public void setVendors(Collection<Vendor> vendors) {
        this.vendors = vendors;
    }

    @Override
    public Collection<Purpose> getPurposes() {
        return purposes;
    }

    public void setPurposes(Collection<Purpose> purposes) {
        this.purposes = purposes;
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
