/*
 * Writes TCF v1 consent signals into SharedPreferences. saveConsentInformation turns the consent
 * token's enabled purposes and vendors into numeric id sets and encodes them into a v1 consent
 * string through the library's builder and base64 encoder. It then stores that string with two
 * parsed bit strings. setCMPPresent sets the IABConsent_CMPPresent flag and then removes every
 * listed IABTCF_ key, so only the IABConsent_ keys written here remain from this class.
 */
package io.didomi.sdk.TCF;

import android.content.SharedPreferences;

import com.iab.gdpr_android.consent.VendorConsentEncoder;
import com.iab.gdpr_android.consent.implementation.v1.VendorConsentBuilder;

import io.didomi.sdk.ConsentToken;
import io.didomi.sdk.Log;
import io.didomi.sdk.Purpose;
import io.didomi.sdk.Vendor;
import io.didomi.sdk.common.DidomiConstants;
import io.didomi.sdk.config.IABConfiguration;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class TCFV1Repository implements TCFRepository {
    public TCFV1Repository() {
        Log.d("Enabling support for TCFv1");
    }

    @Override
    public int getVersion() {
        return DidomiConstants.TCF_VERSION_1;
    }

    @Override
    public void clearCMPKeys(SharedPreferences sharedPreferences) {
        // A null preferences object makes this call do nothing.
        if (sharedPreferences != null) {
            // Every listed key is in the IABTCF_ namespace; TCFHelper removes only those actually
            // stored.
            String[] keysToRemove = new String[] {
                    "IABTCF_CmpSdkID",
                    "IABTCF_CmpSdkVersion",
                    "IABTCF_PolicyVersion",
                    "IABTCF_gdprApplies",
                    "IABTCF_PublisherCC",
                    "IABTCF_PurposeOneTreatment",
                    "IABTCF_UseNonStandardStacks",
                    "IABTCF_TCString",
                    "IABTCF_VendorConsents",
                    "IABTCF_VendorLegitimateInterests",
                    "IABTCF_PurposeConsents",
                    "IABTCF_PurposeLegitimateInterests",
                    "IABTCF_SpecialFeaturesOptIns",
                    "IABTCF_PublisherConsent",
                    "IABTCF_PublisherLegitimateInterests",
                    "IABTCF_PublisherCustomPurposesConsents",
                    "IABTCF_PublisherCustomPurposesLegitimateInterests"
            };
            TCFHelper.clearSharedPreferences(sharedPreferences, keysToRemove);
        }
    }

    @Override
    public void setSubjectToGDPR(SharedPreferences sharedPreferences, boolean isSubjectToGDPR) {
        final String subjectToGDPRValue = isSubjectToGDPR ? "1" : "0";
        // Writes "1" or "0" only when the key is missing or holds a different string, so an
        // unchanged value causes no write.
        if (!sharedPreferences.contains("IABConsent_SubjectToGDPR") || !sharedPreferences.getString("IABConsent_SubjectToGDPR", "").equals(subjectToGDPRValue)) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("IABConsent_SubjectToGDPR", subjectToGDPRValue);
            editor.apply();
        }
    }

    @Override
    public void saveConsentInformation(SharedPreferences sharedPreferences, int vendorMaxId, int vendorListVersion, ConsentToken consentToken, IABConfiguration iabVendorList, String languageCode) {
        try {
            Set<String> enabledPurposes = new HashSet<>();
            // Purposes without an iab id are dropped, and the set collapses duplicate ids.
            for (Purpose purpose : consentToken.getEnabledPurposes().values()) {
                if (purpose.getIabId() != null) {
                    enabledPurposes.add(purpose.getIabId());
                }
            }

            Set<String> enabledVendors = new HashSet<>();
            for (Vendor vendor : consentToken.getEnabledVendors().values()) {
                // A vendor flagged as an IAB vendor contributes its own id; any other vendor
                // counts only when it carries an iab id.
                if (vendor.isIABVendor()) {
                    enabledVendors.add(vendor.getId());
                } else if (vendor.getIabId() != null) {
                    enabledVendors.add(vendor.getIabId());
                }
            }

            Set<Integer> enabledPurposesIntegers = new HashSet<>();
            // A non-numeric id makes parseInt throw NumberFormatException, which the catch below
            // logs, and nothing is saved.
            for (String purposeId : enabledPurposes) {
                enabledPurposesIntegers.add(Integer.parseInt(purposeId));
            }
            Set<Integer> enabledVendorsIntegers = new HashSet<>();
            for (String vendorId : enabledVendors) {
                enabledVendorsIntegers.add(Integer.parseInt(vendorId));
            }

            // Build the consent string (v1 format)
            String consentString = buildConsentString(consentToken.getCreated(), consentToken.getUpdated(), vendorMaxId, vendorListVersion, enabledPurposesIntegers, enabledVendorsIntegers);

            // Save it into shared preferences unless it's empty
            if (consentString.length() > 0) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("IABConsent_ConsentString", consentString);
                // The purpose bit string always has 20 positions, so purpose ids above 20 leave no
                // bit. Vendor bits span 1..vendorMaxId; for example, vendors {2,5} with
                // vendorMaxId 5 give "01001".
                editor.putString("IABConsent_ParsedPurposeConsents", TCFHelper.getBitString(enabledPurposesIntegers, 20));
                editor.putString("IABConsent_ParsedVendorConsents", TCFHelper.getBitString(enabledVendorsIntegers, vendorMaxId));
                editor.apply();
            }
        } catch (Exception e) {
            // Any failure, including a null token or null preferences, is logged and swallowed,
            // and previously stored values stay in place.
            Log.e("Unable to save the IAB consent information to shared preferences", e);
        }
    }

    @Override
    public void setCMPPresent(SharedPreferences sharedPreferences) {
        // Unlike TCFHelper.handleCMPPresentFlag, this checks whether the key exists rather than
        // its value, so a stored false is kept as is.
        if (sharedPreferences != null) {
            // Enable the CMP present flag
            if (!sharedPreferences.contains("IABConsent_CMPPresent")) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("IABConsent_CMPPresent", true);
                editor.apply();
            }
            // Clear the IABTCF keys
            clearCMPKeys(sharedPreferences);
        }
    }

    /**
     * Screen id, CMP id, CMP version and language are fixed values. The dates come from the token,
     * and vendor ids are written as a bit field up to maxVendorId with vendor encoding type 0.
     */
    private String buildConsentString(Date createdTime, Date updatedTime, int maxVendorId, int vendorListVersion, Set<Integer> enabledPurposes, Set<Integer> enabledVendors) {
        return VendorConsentEncoder.toBase64String(new VendorConsentBuilder()
                .withConsentRecordCreatedOn(createdTime)
                .withConsentRecordLastUpdatedOn(updatedTime)
                .withConsentScreenID(0)
                .withMaxVendorId(maxVendorId)
                .withVendorListVersion(vendorListVersion)
                .withCmpID(7)
                .withCmpVersion(1)
                .withConsentLanguage("en")
                .withAllowedPurposeIds(enabledPurposes)
                .withVendorEncodingType(0)
                .withBitField(enabledVendors)
                .build());
    }
}
