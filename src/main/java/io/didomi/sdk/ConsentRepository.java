package io.didomi.sdk;

import android.content.SharedPreferences;

import com.google.gson.Gson;

import io.didomi.sdk.TCF.TCFRepository;
import io.didomi.sdk.config.ConfigurationRepository;
import io.didomi.sdk.config.IABConfiguration;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds the user's ConsentToken. It is read from SharedPreferences when the repository is built,
 * and every change is written back there and into the IAB keys through the TCF repository.
 * Essential purposes (app.essentialPurposes) are never stored as enabled or disabled: they count
 * as enabled.
 */
public class ConsentRepository {
    private static final String CONSENT_TOKEN_KEY = "Consent_Token";

    public enum ConsentStatus {
        ENABLED,
        DISABLED,
        UNKNOWN
    }

    private final SharedPreferences sharedPreferences;
    private final VendorRepository vendorRepository;
    private final ConfigurationRepository configurationRepository;
    private final ContextHelper contextHelper;
    private final TCFRepository tcfRepository;
    private final LanguagesHelper languagesHelper;
    private ConsentToken consentToken;

    /**
     * Stored form of the token: dates in milliseconds and ids only. The ids are mapped back through
     * the vendor repository, so ids that no longer exist are dropped. A new instance holds an empty
     * token created now.
     */
    private static class StoredToken {
        long created = DateHelper.getTimestamp();
        long updated = created;
        Set<String> enabledPurposes = new HashSet<>();
        Set<String> disabledPurposes = new HashSet<>();
        Set<String> enabledLegitimatePurposes = new HashSet<>();
        Set<String> disabledLegitimatePurposes = new HashSet<>();
        Set<String> enabledVendors = new HashSet<>();
        Set<String> disabledVendors = new HashSet<>();
        Set<String> enabledLegIntVendors = new HashSet<>();
        Set<String> disabledLegIntVendors = new HashSet<>();
    }

    public ConsentRepository(SharedPreferences sharedPreferences,
                             VendorRepository vendorRepository,
                             ConfigurationRepository configurationRepository,
                             ContextHelper contextHelper,
                             TCFRepository tcfRepository,
                             LanguagesHelper languagesHelper) {
        this.sharedPreferences = sharedPreferences;
        this.vendorRepository = vendorRepository;
        this.configurationRepository = configurationRepository;
        this.contextHelper = contextHelper;
        this.tcfRepository = tcfRepository;
        this.languagesHelper = languagesHelper;

        String json = sharedPreferences.getString(CONSENT_TOKEN_KEY, null);
        consentToken = toConsentToken(json == null ? new StoredToken() : new Gson().fromJson(json, StoredToken.class));
    }

    private ConsentToken toConsentToken(StoredToken stored) {
        return new ConsentToken(contextHelper.getAdvertisingId(),
                new Date(stored.created),
                new Date(stored.updated),
                vendorRepository.getPurposesByID(stored.enabledPurposes),
                vendorRepository.getPurposesByID(stored.disabledPurposes),
                vendorRepository.getPurposesByID(stored.enabledLegitimatePurposes),
                vendorRepository.getPurposesByID(stored.disabledLegitimatePurposes),
                vendorRepository.getVendorsByID(stored.enabledVendors),
                vendorRepository.getVendorsByID(stored.disabledVendors),
                vendorRepository.getVendorsByID(stored.enabledLegIntVendors),
                vendorRepository.getVendorsByID(stored.disabledLegIntVendors));
    }

    /**
     * Writes the token to SharedPreferences, then has the TCF repository write the IAB data.
     */
    private void saveConsentToken() {
        StoredToken stored = new StoredToken();
        stored.created = consentToken.getCreated().getTime();
        stored.updated = consentToken.getUpdated().getTime();
        stored.enabledPurposes = consentToken.getEnabledPurposeIds();
        stored.disabledPurposes = consentToken.getDisabledPurposeIds();
        stored.enabledLegitimatePurposes = consentToken.getEnabledLegitimatePurposeIds();
        stored.disabledLegitimatePurposes = consentToken.getDisabledLegitimatePurposeIds();
        stored.enabledVendors = consentToken.getEnabledVendorIds();
        stored.disabledVendors = consentToken.getDisabledVendorIds();
        stored.enabledLegIntVendors = consentToken.getEnabledLegIntVendorIds();
        stored.disabledLegIntVendors = consentToken.getDisabledLegIntVendorIds();
        sharedPreferences.edit().putString(CONSENT_TOKEN_KEY, new Gson().toJson(stored)).apply();

        IABConfiguration iabConfiguration = configurationRepository.getIabConfiguration();
        tcfRepository.saveConsentInformation(sharedPreferences,
                iabConfiguration.getMaxVendorId(),
                iabConfiguration.getVersion(),
                consentToken,
                iabConfiguration,
                languagesHelper.getSelectedLanguage());
    }

    /**
     * The ids of the eight choice sets, in a fixed order.
     */
    private static List<Set<String>> getIds(ConsentToken token) {
        return Arrays.asList(token.getEnabledPurposeIds(), token.getDisabledPurposeIds(),
                token.getEnabledLegitimatePurposeIds(), token.getDisabledLegitimatePurposeIds(),
                token.getEnabledVendorIds(), token.getDisabledVendorIds(),
                token.getEnabledLegIntVendorIds(), token.getDisabledLegIntVendorIds());
    }

    private static ConsentStatus getStatus(String id, Map<String, ?> enabled, Map<String, ?> disabled) {
        if (enabled.containsKey(id)) {
            return ConsentStatus.ENABLED;
        }
        if (disabled.containsKey(id)) {
            return ConsentStatus.DISABLED;
        }
        return ConsentStatus.UNKNOWN;
    }

    private static boolean hasAllStatus(Set<String> ids, Map<String, ?> enabled, Map<String, ?> disabled) {
        for (String id : ids) {
            if (getStatus(id, enabled, disabled) == ConsentStatus.UNKNOWN) {
                return false;
            }
        }
        return true;
    }

    public ConsentToken getConsentToken() {
        return consentToken;
    }

    /**
     * Replaces all the choices with the given sets (essential purposes are left out of the
     * consent purposes). The token is saved, with a new updated date, only when an id set changed.
     *
     * @return true if anything changed
     */
    public boolean setUserConsentStatus(Set<Purpose> enabledPurposes,
                                        Set<Purpose> disabledPurposes,
                                        Set<Purpose> enabledLegitimatePurposes,
                                        Set<Purpose> disabledLegitimatePurposes,
                                        Set<Vendor> enabledVendors,
                                        Set<Vendor> disabledVendors,
                                        Set<Vendor> enabledLegIntVendors,
                                        Set<Vendor> disabledLegIntVendors) {
        ConsentToken token = new ConsentToken(consentToken.getUserId(),
                consentToken.getCreated(),
                DateHelper.getCurrentDate(),
                removeEssentialPurposes(enabledPurposes),
                removeEssentialPurposes(disabledPurposes),
                enabledLegitimatePurposes,
                disabledLegitimatePurposes,
                enabledVendors,
                disabledVendors,
                enabledLegIntVendors,
                disabledLegIntVendors);

        if (getIds(token).equals(getIds(consentToken))) {
            return false;
        }

        consentToken = token;
        saveConsentToken();
        return true;
    }

    /**
     * Essential purposes are ENABLED.
     */
    public ConsentStatus getPurposeConsentStatus(String purposeId) {
        if (isEssentialPurpose(purposeId)) {
            return ConsentStatus.ENABLED;
        }
        return getStatus(purposeId, consentToken.getEnabledPurposes(), consentToken.getDisabledPurposes());
    }

    public ConsentStatus getVendorConsentStatus(String vendorId) {
        return getStatus(vendorId, consentToken.getEnabledVendors(), consentToken.getDisabledVendors());
    }

    /**
     * DISABLED when the vendor or any of its (known) purposes is disabled, ENABLED when the vendor
     * and all those purposes are enabled, UNKNOWN otherwise.
     */
    public ConsentStatus getVendorAndRequiredPurposesConsentStatus(String vendorId) {
        ConsentStatus status = getVendorConsentStatus(vendorId);
        Vendor vendor = vendorRepository.getVendor(vendorId);
        if (status == ConsentStatus.DISABLED || vendor == null) {
            return status;
        }
        for (Purpose purpose : vendorRepository.getPurposesByID(new HashSet<>(vendor.getPurposeIds()))) {
            ConsentStatus purposeStatus = getPurposeConsentStatus(purpose.getId());
            if (purposeStatus == ConsentStatus.DISABLED) {
                return ConsentStatus.DISABLED;
            }
            if (purposeStatus == ConsentStatus.UNKNOWN) {
                status = ConsentStatus.UNKNOWN;
            }
        }
        return status;
    }

    /**
     * True when every given purpose (essential ones aside) and vendor has a stored consent choice.
     */
    public boolean hasAllConsentStatus(Set<Purpose> purposes, Set<Vendor> vendors) {
        return hasAllStatus(Purpose.getIds(removeEssentialPurposes(purposes)),
                consentToken.getEnabledPurposes(), consentToken.getDisabledPurposes())
                && hasAllStatus(Vendor.getIds(vendors),
                consentToken.getEnabledVendors(), consentToken.getDisabledVendors());
    }

    /**
     * True when every given purpose and vendor has a stored legitimate interest choice.
     */
    public boolean hasAllLegitimateInterestStatus(Set<Purpose> purposes, Set<Vendor> vendors) {
        return hasAllStatus(Purpose.getIds(purposes),
                consentToken.getEnabledLegitimatePurposes(), consentToken.getDisabledLegitimatePurposes())
                && hasAllStatus(Vendor.getIds(vendors),
                consentToken.getEnabledLegIntVendors(), consentToken.getDisabledLegIntVendors());
    }

    public boolean hasAnyConsentStatus() {
        for (Set<String> ids : getIds(consentToken)) {
            if (!ids.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when more whole days than notice.daysBeforeShowingAgain have passed since the last
     * update.
     */
    public boolean numberOfDaysHasExceeded() {
        int daysSinceUpdate = -DateHelper.getNumberOfDaysBetweenTodayAndADate(consentToken.getUpdated());
        return daysSinceUpdate > configurationRepository.getAppConfiguration().getNotice().getDaysBeforeShowingAgain();
    }

    private List<String> getEssentialPurposeIds() {
        return configurationRepository.getAppConfiguration().getApp().getEssentialPurposes();
    }

    public boolean isEssentialPurpose(String purposeId) {
        return getEssentialPurposeIds().contains(purposeId);
    }

    public Set<Purpose> removeEssentialPurposes(Set<Purpose> purposes) {
        Set<Purpose> result = new HashSet<>();
        for (Purpose purpose : purposes) {
            if (!isEssentialPurpose(purpose.getId())) {
                result.add(purpose);
            }
        }
        return result;
    }

    public Set<String> getRequiredEssentialPurposesIds() {
        Set<String> ids = new HashSet<>();
        for (Purpose purpose : vendorRepository.getRequiredPurposes()) {
            if (isEssentialPurpose(purpose.getId())) {
                ids.add(purpose.getId());
            }
        }
        return ids;
    }

    /**
     * The enabled purposes of the token plus the required essential purposes.
     */
    public Set<Purpose> getEnabledPurposes() {
        Set<Purpose> purposes = new HashSet<>(consentToken.getEnabledPurposes().values());
        purposes.addAll(vendorRepository.getPurposesByID(getRequiredEssentialPurposesIds()));
        return purposes;
    }

    public Set<String> getEnabledPurposeIds() {
        return Purpose.getIds(getEnabledPurposes());
    }

    /**
     * Clears every choice (a new token, created now), then saves it and rewrites the IAB data.
     */
    public void resetConsentToken() {
        consentToken = toConsentToken(new StoredToken());
        saveConsentToken();
    }
}
