/*
 * Checks what the SDK writes to the shared preferences after each choice, and what a restarted SDK
 * reads back. consentString and tcString decode the stored IAB strings with the IAB libraries, so
 * the tests can compare purpose and vendor ids. The parsed keys hold one character per id, where
 * the character at position n stands for id n + 1. The v1 test also restarts and compares the four
 * id sets, while the v2 test checks the CMP keys, the TC string and its per-id strings.
 */
package io.didomi.sdk;

import static io.didomi.sdk.SdkTestSupport.setOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.iab.gdpr.consent.VendorConsent;
import com.iab.gdpr.consent.VendorConsentDecoder;
import com.iabtcf.decoder.TCString;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The choices survive a restart and are shared with other SDKs as IAB TCF data. */
@RunWith(RobolectricTestRunner.class)
public class KeepConsentTest {

    private final Set<String> none = setOf();
    private final SharedPreferences preferences = SdkTestSupport.preferences();

    private VendorConsent consentString() {
        // Reads IABConsent_ConsentString, which the SDK rewrites after each choice below.
        return VendorConsentDecoder.fromBase64String(preferences.getString("IABConsent_ConsentString", null));
    }

    private TCString tcString() {
        return TCString.decode(preferences.getString("IABTCF_TCString", null));
    }

    @Test
    public void choicesSurviveARestartAndAreSharedAsAV1ConsentString() throws Exception {
        Didomi didomi = SdkTestSupport.startOffline("didomi_config.json");
        // Starting alone writes the CMP-present flag and subject-to-GDPR as the string 1.
        assertTrue(preferences.getBoolean("IABConsent_CMPPresent", false));
        assertEquals("1", preferences.getString("IABConsent_SubjectToGDPR", null));

        didomi.setUserAgreeToAll();
        // Agreeing to all enables IAB vendors 1, 2, 8, 10 and 25.
        assertEquals(setOf(1, 2, 8, 10, 25), consentString().getAllowedVendorIds());

        // The sets hold the SDK's own ids. The asserts expect storage and ad_selection to appear
        // as IAB purposes 1 and 3, and only the numeric vendors 1 and 25, so example-analytics has
        // no place in the IAB string.
        didomi.setUserConsentStatus(setOf("storage", "ad_selection"), setOf("measurement"), none, none,
                setOf("1", "25", "example-analytics"), setOf("2"), none, none);
        VendorConsent consent = consentString();
        assertEquals(setOf(1, 3), consent.getAllowedPurposeIds());
        assertEquals(setOf(1, 25), consent.getAllowedVendorIds());
        assertEquals(180, consent.getVendorListVersion());
        assertEquals(25, consent.getMaxVendorId());
        // Purposes 1 and 3 set characters 0 and 2 of 20. Vendors 1 and 25 set the first and last
        // of 25 characters, a length that matches the max vendor id of 25.
        assertEquals("10100000000000000000", preferences.getString("IABConsent_ParsedPurposeConsents", null));
        assertEquals("1000000000000000000000001", preferences.getString("IABConsent_ParsedVendorConsents", null));

        // A second SDK reading the same preferences returns every set as written, including the
        // non-IAB vendor.
        Didomi restarted = SdkTestSupport.startOffline("didomi_config.json");
        assertNotSame(didomi, restarted);
        assertEquals(setOf("storage", "ad_selection"), restarted.getEnabledPurposeIds());
        assertEquals(setOf("measurement"), restarted.getDisabledPurposeIds());
        assertEquals(setOf("1", "25", "example-analytics"), restarted.getEnabledVendorIds());
        assertEquals(setOf("2"), restarted.getDisabledVendorIds());
    }

    @Test
    public void withVendorListV2TheTcStringAndItsKeysAreWritten() throws Exception {
        Didomi didomi = SdkTestSupport.startOffline("didomi_config_v2.json");
        // These TCF v2 keys are written at start, before any choice is made.
        assertEquals(7, preferences.getInt("IABTCF_CmpSdkID", -1));
        assertEquals(1, preferences.getInt("IABTCF_CmpSdkVersion", -1));
        assertEquals(1, preferences.getInt("IABTCF_gdprApplies", -1));

        didomi.setUserAgreeToAll();
        TCString tc = tcString();
        assertEquals(2, tc.getVersion());
        assertEquals(50, tc.getVendorListVersion());
        assertEquals(setOf(1, 2, 3, 4, 5, 6, 7, 8, 9, 10), tc.getPurposesConsent().toSet());
        assertEquals(setOf(2, 7, 8, 9, 10), tc.getPurposesLITransparency().toSet());
        assertEquals(setOf(1, 2), tc.getSpecialFeatureOptIns().toSet());
        assertEquals(setOf(1, 2, 10, 25), tc.getVendorConsent().toSet());
        assertEquals(setOf(1, 2, 8), tc.getVendorLegitimateInterest().toSet());
        // One character per id: purposes 1 to 10 of 24, legitimate-interest purposes 2, 7, 8, 9
        // and 10, special features 1 and 2 of 12, vendors 1, 2, 10 and 25, and legitimate-interest
        // vendors 1, 2 and 8, both of 25.
        assertEquals("111111111100000000000000", preferences.getString("IABTCF_PurposeConsents", null));
        assertEquals("010000111100000000000000", preferences.getString("IABTCF_PurposeLegitimateInterests", null));
        assertEquals("110000000000", preferences.getString("IABTCF_SpecialFeaturesOptIns", null));
        assertEquals("1100000001000000000000001", preferences.getString("IABTCF_VendorConsents", null));
        assertEquals("1100000100000000000000000", preferences.getString("IABTCF_VendorLegitimateInterests", null));

        // Narrowing the choice rewrites the TC string to only purpose 1 and vendor 10. The vendor
        // string keeps its 25 characters, with only the tenth set.
        didomi.setUserConsentStatus(setOf("storage"), none, none, none, setOf("10"), none, none, none);
        assertEquals(setOf(1), tcString().getPurposesConsent().toSet());
        assertEquals(setOf(10), tcString().getVendorConsent().toSet());
        assertEquals("0000000001000000000000000", preferences.getString("IABTCF_VendorConsents", null));

        // A fresh start reads the narrowed choice back from the same preferences.
        assertEquals(setOf("10"), SdkTestSupport.startOffline("didomi_config_v2.json").getEnabledVendorIds());
    }
}
