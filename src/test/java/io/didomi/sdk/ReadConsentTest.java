/*
 * Checks the getters that read stored choices: status per purpose and per vendor, a vendor's
 * status combined with its required purposes, and the enabled, disabled and required lists. A
 * status is true for enabled, false for disabled and null when no choice was stored. Most tests
 * start the SDK offline from a configuration file and set choices directly with
 * setUserConsentStatus. One test checks that each listed call throws DidomiNotReadyException on an
 * SDK that was never started.
 */
package io.didomi.sdk;

import static io.didomi.sdk.SdkTestSupport.setOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.didomi.sdk.exceptions.DidomiNotReadyException;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Reading the user's choices. */
@RunWith(RobolectricTestRunner.class)
public class ReadConsentTest {

    /**
     * Empty set for the argument slots a test leaves unset.
     */
    private final Set<String> none = setOf();

    @Test
    public void statusesAndGettersReflectTheStoredChoices() throws Exception {
        Didomi didomi = SdkTestSupport.startOffline("didomi_config.json");
        // Of the eight sets, only the first two and the fifth and sixth are filled: enabled and
        // disabled purposes, then enabled and disabled vendors, as the getters below confirm.
        didomi.setUserConsentStatus(setOf("storage", "content_selection"), setOf("measurement"), none, none,
                setOf("1", "10"), setOf("2"), none, none);

        assertTrue(didomi.getUserConsentStatusForPurpose("storage"));
        assertFalse(didomi.getUserConsentStatusForPurpose("measurement"));
        // No choice was stored for personalisation, so the status is null, not false.
        assertNull(didomi.getUserConsentStatusForPurpose("personalisation"));
        assertTrue(didomi.getUserConsentStatusForVendor("10"));
        assertFalse(didomi.getUserConsentStatusForVendor("2"));
        assertNull(didomi.getUserConsentStatusForVendor("25"));
        // vendor 10 needs storage and content_selection, 1 also personalisation, 25 also measurement
        assertTrue(didomi.getUserConsentStatusForVendorAndRequiredPurposes("10"));
        // Vendor 1 is enabled but needs personalisation, which has no status, so the combined
        // status is null. Vendor 25 has no status itself but needs the disabled measurement, so
        // false wins.
        assertNull(didomi.getUserConsentStatusForVendorAndRequiredPurposes("1"));
        assertFalse(didomi.getUserConsentStatusForVendorAndRequiredPurposes("25"));
        // Vendor 2 itself is disabled, so the combined status is false.
        assertFalse(didomi.getUserConsentStatusForVendorAndRequiredPurposes("2"));

        assertEquals(setOf("storage", "content_selection"), Purpose.getIds(didomi.getEnabledPurposes()));
        assertEquals(setOf("measurement"), Purpose.getIds(didomi.getDisabledPurposes()));
        assertEquals(setOf("measurement"), didomi.getDisabledPurposeIds());
        assertEquals(setOf("1", "10"), Vendor.getIds(didomi.getEnabledVendors()));
        assertEquals(setOf("2"), Vendor.getIds(didomi.getDisabledVendors()));
        assertEquals("Test Content Co", didomi.getVendor("10").getName());
        assertEquals("1", didomi.getPurpose("storage").getIabId());
        // An unknown vendor id gives null rather than an exception.
        assertNull(didomi.getVendor("no-such-vendor"));
    }

    @Test
    public void everythingIsAllowedWhenConsentIsNotRequired() throws Exception {
        Didomi didomi = SdkTestSupport.startOffline("didomi_config_local.json");
        // In a country where consent is not required, every status reads true, even right after
        // disagreeing to all.
        SdkTestSupport.setCountry(didomi, "US");
        didomi.setUserDisagreeToAll();

        assertTrue(didomi.getUserConsentStatusForPurpose("storage"));
        assertTrue(didomi.getUserConsentStatusForVendor("2"));
        assertTrue(didomi.getUserConsentStatusForVendorAndRequiredPurposes("2"));
    }

    @Test
    public void everyCallBeforeTheSdkIsReadyThrows() throws Exception {
        // An instance that is never initialized, so it is never ready.
        Didomi didomi = SdkTestSupport.newDidomi();
        // Each call is wrapped as a Callable; reset returns nothing, so its lambda returns null to
        // fit.
        List<Callable<?>> calls = Arrays.asList(
                didomi::isConsentRequired, didomi::isUserStatusPartial, didomi::shouldConsentBeCollected,
                didomi::setUserAgreeToAll, didomi::setUserDisagreeToAll,
                () -> didomi.setUserConsentStatus(none, none, none, none, none, none, none, none),
                () -> didomi.setUserConsentStatusFromObjects(setOf(), setOf(), setOf(), setOf(), setOf(), setOf(), setOf(), setOf()),
                () -> { didomi.reset(); return null; },
                () -> didomi.getUserConsentStatusForPurpose("storage"),
                () -> didomi.getUserConsentStatusForVendor("1"),
                () -> didomi.getUserConsentStatusForVendorAndRequiredPurposes("1"),
                didomi::getEnabledPurposes, didomi::getEnabledPurposeIds, didomi::getDisabledPurposes,
                didomi::getDisabledPurposeIds, didomi::getEnabledVendors, didomi::getEnabledVendorIds,
                didomi::getDisabledVendors, didomi::getDisabledVendorIds, didomi::getRequiredPurposes,
                didomi::getRequiredPurposeIds, didomi::getRequiredVendors, didomi::getRequiredVendorIds,
                () -> didomi.getPurpose("storage"), () -> didomi.getVendor("1"));
        for (Callable<?> call : calls) {
            // Only DidomiNotReadyException is caught, so any other exception also fails the test.
            try {
                call.call();
                fail("a call before the SDK was ready did not throw");
            } catch (DidomiNotReadyException expected) {
                // as documented
            }
        }
    }

    @Test
    public void aVendorsSpecialFeatureAddsThatFeatureAloneToTheRequiredPurposes() throws Exception {
        // vendor 1 names special feature 1, whose IAB number is also that of the purpose storage
        Didomi didomi = SdkTestSupport.startOffline("didomi_config_v2.json");
        // Given the repository's purposes, an empty set and vendor 1, only precise_geolocation
        // comes back, so the shared IAB number does not pull storage in too.
        assertEquals(setOf("precise_geolocation"), Purpose.getIds(VendorRepository.collectSpecialFeaturePurposes(
                didomi.getVendorRepository().getPurposes(), setOf(), didomi.getVendor("1"))));
    }
}
