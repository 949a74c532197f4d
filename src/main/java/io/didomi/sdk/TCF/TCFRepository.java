/*
 * Contract for a store tied to one TCF version that writes consent signals into SharedPreferences.
 * It covers the version number, clearing keys, GDPR applicability, the encoded consent and the
 * CMP-present flag.
 */
package io.didomi.sdk.TCF;

import android.content.SharedPreferences;

import io.didomi.sdk.ConsentToken;
import io.didomi.sdk.config.IABConfiguration;

public interface TCFRepository {
    int getVersion();
    void clearCMPKeys(SharedPreferences sharedPreferences);
    void setSubjectToGDPR(SharedPreferences sharedPreferences, boolean isSubjectToGDPR);
    void saveConsentInformation(
            SharedPreferences sharedPreferences,
            int vendorMaxId,
            int vendorListVersion,
            ConsentToken consentToken,
            IABConfiguration iabVendorList,
            String languageCode
    );

    void setCMPPresent(SharedPreferences sharedPreferences);
}
