package io.didomi.sdk.config;

import com.google.gson.annotations.SerializedName;

import io.didomi.sdk.Purpose;
import io.didomi.sdk.Vendor;
import io.didomi.sdk.models.SpecialFeature;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Base interface for SDK configuration
 */
public interface SDKConfiguration {

    /**
     * Get purposes for this configuration
     *
     * @return the purposes
     */
    Collection<Purpose> getPurposes();


    /**
     * Get vendors for this configuration
     *
     * @return the vendors
     */
    Collection<Vendor> getVendors();

    /**
     * Get special features. This defaults to an empty list as not all configurations use it.
     *
     * @return the special features
     */
    default Collection<SpecialFeature> getSpecialFeatures() {
        // A new empty list is built on each call, so items a caller adds are not kept.
        // Configurations that hold special features override this.
        return new ArrayList<>();
    }

    /**
     * Languages configuration
     *
     * @return the languages object
     */
    Languages getLanguages();

    /**
     * Get GDPR country codes for this configuration
     *
     * @return a collection of country codes
     */
    Collection<String> getGdprCountryCodes();

    /**
     * Languages for the SDK
     */
    class Languages {

        /**
         * The JSON key is "default", which is a Java keyword, so the field takes a different name.
         */
        @SerializedName("default")
        private String defaultLanguage;

        @SerializedName("available")
        private Set<String> available;

        @SerializedName("translations")
        private Map<String, Translation> translations;

        /**
         * Get the available languages in this configuration
         *
         * @return the collection of international abbreviations for languages
         */
        public Set<String> getAvailable() {
            // When the JSON has no "available" key, an empty set is stored. Later calls return
            // that same set.
            if (this.available == null) {
                this.available = new HashSet<>();
            }
            return available;
        }

        /**
         * Get the default language
         *
         * @return the international abbreviation for languages
         */
        public String getDefaultLanguage() {
            // Falls back to "en" when the JSON gives no default. The fallback is stored, so every
            // later call returns it.
            if (this.defaultLanguage == null) {
                this.defaultLanguage = "en";
            }
            return defaultLanguage;
        }

        /**
         * Get the translations for this configuration
         *
         * @return the translations map
         */
        public Map<String, Translation> getTranslations() {
            // When the JSON has no "translations" key, an empty map is stored and reused on later
            // calls.
            if (this.translations == null) {
                this.translations = new HashMap<>();
            }
            return translations;
        }

        /**
         * Translation for this configuration
         */
        public static class Translation extends HashMap<String, String> {
        }
    }

    /**
     * Map of Didomi purpose identifiers to IAB purpose identifiers. Note that this is a
     * static that's shared by all the instances. This implies that we cannot use this with
     * more than one configuration and this is a known limitation.
     */
    Map<String, String> didomiPurposeIdsToIAB = new HashMap<>();

    /**
     * Map of IAB purpose identifiers to Didomi purpose identifiers. Note that this is a
     * static that's shared by all the instances. This implies that we cannot use this with
     * more than one configuration and this is a known limitation.
     */
    Map<String, String> iabPurposeIdsToDidomi = new HashMap<>();

}
