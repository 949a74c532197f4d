/*
 * Checks, on SDKs started offline from bundled configurations, when consent is required, when the
 * user's status is partial, and when consent should be collected. Choices go in through
 * setUserConsentStatus, whose eight sets are filled one step at a time. A purpose counts as chosen
 * in the first or second set, a vendor in the fifth or sixth, and under vendor list v2 the fourth
 * and seventh sets carry the legitimate-interest choices. The country is forced through
 * SdkTestSupport.setCountry. The last test ages the stored Consent_Token before starting again.
 */
package io.didomi.sdk;

import static io.didomi.sdk.SdkTestSupport.setOf;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Whether consent is required, whether the user's status is partial, when to ask again. */
@RunWith(RobolectricTestRunner.class)
public class ConsentDecisionTest {

    /**
     * One empty set is shared by every argument a step leaves without ids.
     */
    private final Set<String> none = setOf();

    @Test
    public void consentIsAskedUntilEveryRequiredPurposeAndVendorHasAChoice() throws Exception {
        Didomi didomi = SdkTestSupport.startOffline("didomi_config.json");
        assertTrue(didomi.isConsentRequired());
        assertTrue(didomi.isUserStatusPartial());
        assertTrue(didomi.shouldConsentBeCollected());

        Set<String> purposes = didomi.getRequiredPurposeIds();
        Set<String> vendors = didomi.getRequiredVendorIds();
        // The returned sets are changed in place here, so that first storage and then vendor 10
        // are left without any choice.
        purposes.remove("storage");
        didomi.setUserConsentStatus(purposes, none, none, none, vendors, none, none, none);
        assertTrue(didomi.isUserConsentStatusPartial());

        vendors.remove("10");
        // storage now sits in the second set, so it has a choice, but vendor 10 still has none,
        // and the status stays partial.
        didomi.setUserConsentStatus(purposes, setOf("storage"), none, none, vendors, none, none, none);
        assertTrue(didomi.isUserConsentStatusPartial());

        // With vendor 10 in the sixth set, every required purpose and vendor has a choice, so
        // nothing is partial and consent need not be collected.
        didomi.setUserConsentStatus(purposes, setOf("storage"), none, none, vendors, setOf("10"), none, none);
        assertFalse(didomi.isUserConsentStatusPartial());
        // v1 has no legitimate interest status
        assertFalse(didomi.isUserLegitimateInterestStatusPartial());
        assertFalse(didomi.isUserStatusPartial());
        assertFalse(didomi.shouldConsentBeCollected());
    }

    @Test
    public void withVendorListV2TheLegitimateInterestStatusMustBeCompleteToo() throws Exception {
        Didomi didomi = SdkTestSupport.startOffline("didomi_config_v2.json");
        Set<String> purposes = didomi.getRequiredPurposeIds();
        // consentVendors fills the consent vendor set, while allVendors, taken from the required
        // vendors, fills the legitimate-interest vendor set.
        Set<String> consentVendors = didomi.getRequiredVendorIds();
        Set<String> allVendors = Vendor.getIds(didomi.getRequiredVendors());

        // Consent is complete but no legitimate-interest choice exists yet, so the combined status
        // is still partial.
        didomi.setUserConsentStatus(purposes, none, none, none, consentVendors, none, none, none);
        assertFalse(didomi.isUserConsentStatusPartial());
        assertTrue(didomi.isUserLegitimateInterestStatusPartial());
        assertTrue(didomi.isUserStatusPartial());

        // Vendors alone are not enough, because the purposes have no legitimate-interest choice
        // until they also fill the fourth set.
        didomi.setUserConsentStatus(purposes, none, none, none, consentVendors, none, allVendors, none);
        assertTrue(didomi.isUserLegitimateInterestStatusPartial());

        didomi.setUserConsentStatus(purposes, none, none, purposes, consentVendors, none, allVendors, none);
        assertFalse(didomi.isUserLegitimateInterestStatusPartial());
        assertFalse(didomi.isUserStatusPartial());
    }

    @Test
    public void consentIsRequiredInAGdprCountryGloballyOrWhenTheCountryIsUnknown() throws Exception {
        // gdprAppliesGlobally false, gdprAppliesWhenUnknown true
        Didomi didomi = SdkTestSupport.startOffline("didomi_config_local.json");
        // No country is known yet, and gdprAppliesWhenUnknown makes consent required.
        assertNull(didomi.getCountryHelper().getCode());
        assertTrue(didomi.isConsentRequired());

        // US is not a GDPR country, so nothing is required, nothing is partial and nothing is
        // collected.
        SdkTestSupport.setCountry(didomi, "US");
        assertFalse(didomi.isConsentRequired());
        assertFalse(didomi.isUserStatusPartial());
        assertFalse(didomi.shouldConsentBeCollected());

        SdkTestSupport.setCountry(didomi, "FR");
        assertTrue(didomi.isConsentRequired());

        // This configuration applies GDPR globally, so even a US user requires consent.
        didomi = SdkTestSupport.startOffline("didomi_config.json");
        SdkTestSupport.setCountry(didomi, "US");
        assertTrue(didomi.isConsentRequired());
    }

    @Test
    public void aPartialChoiceIsAskedAgainOnlyAfterDaysBeforeShowingAgain() throws Exception {
        // notice.daysBeforeShowingAgain is 3
        Didomi didomi = SdkTestSupport.startOffline("didomi_config_local.json");
        // Only storage and vendor 1 are chosen, so the status is partial, yet a choice this recent
        // is not asked for again.
        didomi.setUserConsentStatus(setOf("storage"), none, none, none, setOf("1"), none, none, none);
        assertTrue(didomi.isUserStatusPartial());
        assertFalse(didomi.shouldConsentBeCollected());

        SharedPreferences preferences = SdkTestSupport.preferences();
        JsonObject token = JsonParser.parseString(preferences.getString("Consent_Token", null)).getAsJsonObject();
        // updated moves 5 days back, 5 × 24 × 3600 × 1000 = 432,000,000 ms, which is past the 3
        // days. The token is committed before the restart reads it.
        token.addProperty("updated", System.currentTimeMillis() - 5 * 24 * 3600 * 1000L);
        preferences.edit().putString("Consent_Token", token.toString()).commit();

        didomi = SdkTestSupport.startOffline("didomi_config_local.json");
        assertTrue(didomi.shouldConsentBeCollected());
    }
}
