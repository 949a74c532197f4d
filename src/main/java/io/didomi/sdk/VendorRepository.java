package io.didomi.sdk;

import io.didomi.sdk.config.AppConfiguration;
import io.didomi.sdk.config.ConfigurationRepository;
import io.didomi.sdk.models.SpecialFeature;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Builds the purpose and vendor lookups and the required sets once, in the constructor, from the
 * configuration.
 */
public class VendorRepository {
    private Map<String, Purpose> purposes;
    private Map<String, Vendor> vendors;
    private Set<Vendor> requiredVendors;
    private Set<Purpose> requiredPurposes;

    /**
     * Takes all the purposes, both from the SDK configuration and custom ones provided by the app,
     * and builds a map of them by id.
     */
    public static Map<String, Purpose> buildAvailablePurposes(
            Collection<Purpose> availablePurposes,
            Collection<CustomPurpose> customPurposes,
            LanguagesHelper languagesHelper
    ) {
        Map<String, Purpose> purposesById = new HashMap<>();

        // Add all the purposes to a lookup-able map
        for (Purpose purpose: availablePurposes) {
            // Purposes keyed by the same id replace earlier ones. The last one in iteration order
            // wins.
            purposesById.put(purpose.getId(), purpose);
        }

        // Add in custom purposes
        Pattern pattern = Pattern.compile("^[A-Za-z0-9-_]+$");
        for (CustomPurpose customPurpose: customPurposes) {
            if (pattern.matcher(customPurpose.getId()).matches()) {
                Purpose purpose = new Purpose(
                        customPurpose.getId(),
                        null,
                        languagesHelper.getCustomTranslation(customPurpose.getName()),
                        languagesHelper.getCustomTranslation(customPurpose.getDescription()),
                        true
                );
                purposesById.put(customPurpose.getId(), purpose);
            } else {
                Log.e("The custom purpose ID \"" + customPurpose.getId() + "\" is invalid. It must be a lowercase string with only alphabetical characters, numbers, - or _ ([a-z0-9-_)])");
            }
        }

        return purposesById;
    }

    /**
     * Merge all the vendors (IAB, Didomi and custom from the config file) from one collection
     */
    public static Map<String, Vendor> buildAvailableVendors(
            Collection<Vendor> iabVendors,
            Collection<Vendor> didomiVendors,
            Collection<Vendor> customVendors
    ) {
        // Insertion order sets precedence for duplicate ids: custom beats Didomi, which beats IAB.
        Map<String, Vendor> vendors = new HashMap<>();

        // load all IAB vendors
        for (Vendor vendor : iabVendors) {
            vendors.put(vendor.getId(), vendor);
        }

        // load all Didomi vendors
        for (Vendor vendor : didomiVendors) {
            vendors.put(vendor.getId(), vendor);
        }

        for (Vendor vendor : customVendors) {
            vendors.put(vendor.getId(), vendor);
        }

        return vendors;
    }

    /**
     * Takes all the purposes that a user has to give (or at least indicate) consent/legitimate interest to,
     * e.g. those that the client's app has selected by including respective vendors in the app's configuration,
     * and builds a lookup-able collection of them
     */
    public static Set<Purpose> buildRequiredPurposes(
            ConfigurationRepository configurationRepository,
            Map<String, Purpose> availablePurposes,
            Set<Vendor> requiredVendors
    ) {
        Set<Purpose> requiredPurposes = new HashSet<>();

        // Get the list of all purposes
        for (Vendor vendor : requiredVendors) {
            // The flags are set on the shared Purpose objects held in availablePurposes, so they
            // also show through getPurposes. A purpose can end up flagged for both consent and
            // legitimate interest. Unknown purpose ids are skipped.
            for (String purposeId : vendor.getPurposeIds()) {
                if (availablePurposes.containsKey(purposeId)) {
                    Purpose purpose = availablePurposes.get(purposeId);
                    purpose.setConsent(true);
                    requiredPurposes.add(purpose);
                }
            }

            for (String purposeId : vendor.getLegIntPurposeIds()) {
                if (availablePurposes.containsKey(purposeId)) {
                    Purpose purpose = availablePurposes.get(purposeId);
                    purpose.setLegitimateInterest(true);
                    requiredPurposes.add(purpose);
                }
            }

            if (configurationRepository.shouldUseV2()) {
                // The helper returns a new set, so the local variable is replaced once per vendor.
                requiredPurposes = collectSpecialFeaturePurposes(availablePurposes, requiredPurposes, vendor);
            }
        }

        return requiredPurposes;
    }

    /**
     * Returns a copy of the available purposes with the special features added as purposes
     */
    static HashMap<String, Purpose> buildSpecialFeaturePurposes(
            Collection<SpecialFeature> specialFeatures,
            Map<String, Purpose> availablePurposes
    ) {
        // The input map is copied, not modified. A special feature replaces any purpose with the
        // same id.
        HashMap<String, Purpose> resultPurposes = new HashMap<>(availablePurposes);

        for (SpecialFeature feature: specialFeatures) {
            resultPurposes.put(feature.getId(), createSpecialFeaturePurpose(feature));
        }

        return resultPurposes;
    }

    /**
     * Returns a copy of the required purposes with the special feature purposes of the vendor added
     */
    static Set<Purpose> collectSpecialFeaturePurposes(
            Map<String, Purpose> availablePurposes,
            Collection<Purpose> requiredPurposes,
            Vendor vendor
    ) {
        Set<Purpose> requiredSet = new HashSet<>(requiredPurposes);

        // Add special features as purposes
        for (String vendorFeatureId : vendor.getSpecialFeatureIds()) {
            // Special features are matched by IAB id, not by map key, so every purpose is scanned
            // for each feature id the vendor lists. Regular purposes share those IAB numbers, so
            // only special feature purposes match.
            for (Map.Entry<String, Purpose> entry : availablePurposes.entrySet()) {
                String iabId = entry.getValue().getIabId();
                if (iabId != null && iabId.equals(vendorFeatureId) && entry.getValue().isSpecialFeature()) {
                    // This is the right special feature purpose, add it
                    String purposeId = entry.getValue().getId();
                    Purpose specialFeaturePurpose = availablePurposes.get(purposeId);
                    specialFeaturePurpose.setConsent(true);
                    requiredSet.add(specialFeaturePurpose);
                }
            }
        }

        return requiredSet;
    }

    /**
     * Create special feature purpose
     */
    static Purpose createSpecialFeaturePurpose(SpecialFeature feature) {
        return new Purpose(
                feature.getId(),
                feature.getIabId(),
                feature.getName(),
                feature.getDescription(),
                feature.getDescriptionLegal(),
                false,
                true
        );
    }

    /**
     * Takes all the vendors that a user has to give (or at least indicate) consent/legitimate interest to.
     * The provided sets contain vendor IDs that the app's config selected. The final set will consist of IAB,
     * Didomi and custom vendors whose IDs are valid
     */
    public static Set<Vendor> buildRequiredVendors(
            Map<String, Vendor> availableVendors,
            AppConfiguration.App.Vendors.IABVendors iabVendors,
            Set<String> selectedDidomiVendors,
            Set<Vendor> customVendors
    ) {
        Set<Vendor> requiredVendors = new HashSet<>();

        // If we got a general 'I want all of them' instead get all IAB vendors, excluding specific IDs
        if (iabVendors.getAll()) {
            for (Vendor vendor : availableVendors.values()) {
                if (vendor.isIABVendor() && !iabVendors.getExclude().contains(vendor.getId())) {
                    requiredVendors.add(vendor);
                }
            }
        } else {
            // Find the included vendors, excluding specific IDs
            for (String id : iabVendors.getInclude()) {
                Vendor vendor = availableVendors.get(id);
                // Check if we got a valid ID to set
                if (vendor != null && !iabVendors.getExclude().contains(vendor.getId())) {
                    requiredVendors.add(vendor);
                }
            }
        }

        // Find existing Didomi vendors
        for (String id : selectedDidomiVendors) {
            // Check if we got a valid ID to set
            Vendor v = availableVendors.get(id);
            if (v != null) {
                requiredVendors.add(v);
            }
        }

        // Add custom vendors
        for (Vendor customVendor : customVendors) {
            // Custom vendors are added as given, without a lookup in availableVendors.
            requiredVendors.add(customVendor);
        }

        return requiredVendors;
    }

    VendorRepository(ConfigurationRepository configurationRepository, LanguagesHelper languagesHelper) {
        // 1. Get all reference purposes
        purposes = buildAvailablePurposes(configurationRepository.getSdkConfiguration().getPurposes(),
                configurationRepository.getAppConfiguration().getApp().getCustomPurposes(), languagesHelper);
        // The screens read the essential flag (app.essentialPurposes) from the purpose objects
        for (Purpose purpose : getPurposesByID(new HashSet<>(configurationRepository.getAppConfiguration().getApp().getEssentialPurposes()))) {
            purpose.setEssential(true);
        }

        // Special features have to be in the purpose map before step 4, because
        // collectSpecialFeaturePurposes only finds them there.
        if (configurationRepository.shouldUseV2()) {
            // Add special feature purposes
            purposes = buildSpecialFeaturePurposes(configurationRepository.getSdkConfiguration().getSpecialFeatures(), purposes);
        }

        // 2. Get all vendors
        Map<String, Vendor> availableVendors = buildAvailableVendors(configurationRepository.getIabConfiguration().getVendors().values(),
                configurationRepository.getSdkConfiguration().getVendors(),
                configurationRepository.getAppConfiguration().getApp().getVendors().getCustom());
        vendors = availableVendors;

        // 3. Apply the app's vendors selector to build required vendors
        requiredVendors = buildRequiredVendors(availableVendors,
                configurationRepository.getAppConfiguration().getApp().getVendors().getIab(),
                configurationRepository.getAppConfiguration().getApp().getVendors().getDidomi(),
                configurationRepository.getAppConfiguration().getApp().getVendors().getCustom());

        // 4. Build purposes
        requiredPurposes = buildRequiredPurposes(configurationRepository,
                purposes,
                requiredVendors);
    }

    /**
     * Returns the internal map itself, so changes made by a caller affect this repository.
     */
    public Map<String, Purpose> getPurposes() {
        return purposes;
    }

    /**
     * For a given collection of purpose IDs returns a collection of known purposes.
     * IDs which do not match any purposes will be ignored.
     */
    public Set<Purpose> getPurposesByID(Set<String> ids) {
        Set<Purpose> set = new HashSet<>();
        for (String id : ids) {
            Purpose purpose = getPurpose(id);
            if (purpose != null) {
                set.add(purpose);
            }
        }
        return set;
    }

    /**
     * For a given collection of vendor IDs returns a collection of known vendors.
     * IDs which do not match any vendors will be ignored.
     */
    public Set<Vendor> getVendorsByID(Set<String> ids) {
        Set<Vendor> set = new HashSet<>();
        for (String id : ids) {
            Vendor vendor = getVendor(id);
            if (vendor != null) {
                set.add(vendor);
            }
        }
        return set;
    }

    public Map<String, Vendor> getVendors() {
        return vendors;
    }

    public Vendor getVendor(String id) {
        return vendors.get(id);
    }

    public Purpose getPurpose(String id) {
        return purposes.get(id);
    }

    public Set<Vendor> getAllRequiredVendors() {
        return requiredVendors;
    }

    public Set<String> getAllRequiredVendorsIds() {
        Set<String> ids = new HashSet<>();
        for (Vendor vendor : requiredVendors) {
            ids.add(vendor.getId());
        }
        return ids;
    }

    public Set<String> getRequiredVendorConsentIds() {
        Set<String> ids = new HashSet<>();
        for (Vendor vendor : getRequiredVendorsConsent()) {
            ids.add(vendor.getId());
        }
        return ids;
    }

    public Set<Vendor> getRequiredVendorsConsent() {
        Set<Vendor> consentVendors = new HashSet<>();
        for (Vendor vendor : requiredVendors) {
            // A vendor with any consent purpose counts here. The same vendor can also count in
            // getRequiredVendorsLegInt.
            if (!vendor.getPurposeIds().isEmpty()) {
                consentVendors.add(vendor);
            }
        }
        return consentVendors;
    }

    public Set<Vendor> getRequiredVendorsLegInt() {
        Set<Vendor> legIntVendors = new HashSet<>();
        for (Vendor vendor : requiredVendors) {
            if (!vendor.getLegIntPurposeIds().isEmpty()) {
                legIntVendors.add(vendor);
            }
        }
        return legIntVendors;
    }

    public Set<String> getRequiredVendorLegIntIds() {
        Set<String> ids = new HashSet<>();
        for (Vendor vendor : getRequiredVendorsLegInt()) {
            ids.add(vendor.getId());
        }
        return ids;
    }

    public Set<Purpose> getRequiredPurposesLegInt() {
        Set<Purpose> legIntPurposes = new HashSet<>();
        for (Purpose purpose : requiredPurposes) {
            // Relies on the flags set in buildRequiredPurposes, so a purpose appears here only if
            // a required vendor lists it for legitimate interest.
            if (purpose.isLegitimateInterest()) {
                legIntPurposes.add(purpose);
            }
        }
        return legIntPurposes;
    }

    public Set<String> getRequiredPurposeLegIntIds() {
        Set<String> ids = new HashSet<>();
        for (Purpose purpose : getRequiredPurposesLegInt()) {
            ids.add(purpose.getId());
        }
        return ids;
    }

    public Set<Purpose> getRequiredPurposesConsent() {
        Set<Purpose> consentPurposes = new HashSet<>();
        for (Purpose purpose : requiredPurposes) {
            if (purpose.isConsent()) {
                consentPurposes.add(purpose);
            }
        }
        return consentPurposes;
    }

    public Set<String> getRequiredPurposesConsentIds() {
        Set<String> ids = new HashSet<>();
        for (Purpose purpose : getRequiredPurposesConsent()) {
            ids.add(purpose.getId());
        }
        return ids;
    }

    public Set<Purpose> getRequiredPurposes() {
        return requiredPurposes;
    }

    public Set<String> getRequiredPurposeIds() {
        Set<String> ids = new HashSet<>();
        for (Purpose purpose : getRequiredPurposes()) {
            ids.add(purpose.getId());
        }
        return ids;
    }
}
