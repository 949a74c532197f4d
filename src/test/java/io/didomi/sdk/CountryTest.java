/*
 * Checks where the SDK takes the user's country from, with PlatformStandIn started to answer US
 * and ParisGeocoder in place of Geocoder. Each run serves a copy of didomi_config.json with both
 * GDPR flags turned off, so whether consent is required follows the country that is found. Without
 * the coarse location permission the API's US is used. Once the permission is granted, the last
 * known network location resolves through the geocoder to FR.
 */
package io.didomi.sdk;

import static io.didomi.sdk.SdkTestSupport.application;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import io.didomi.sdk.config.ConfigurationRepository;

/** The user's country, from the device's location or else from the platform's API. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CountryTest.ParisGeocoder.class)
public class CountryTest {

    /** A geocoder that knows one place. */
    @Implements(Geocoder.class)
    public static class ParisGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Coordinates are rounded, so 48.86 becomes 49 and 2.35 becomes 2, which gives FR; any
            // other place gets an address with no country code.
            Address address = new Address(Locale.FRANCE);
            address.setCountryCode(Math.round(latitude) == 49 && Math.round(longitude) == 2 ? "FR" : null);
            return Collections.singletonList(address);
        }
    }

    @BeforeClass
    public static void startStandIn() throws Exception {
        PlatformStandIn.start("US");
    }

    @AfterClass
    public static void stopStandIn() throws Exception {
        PlatformStandIn.stop();
    }

    /**
     * The edited text is stored under API_KEY/didomi_config.json before a fresh SDK initializes.
     * awaitBackground then lets the country be settled by the time this returns.
     */
    private static Didomi initialize() throws Exception {
        // consent is required only in a GDPR country
        PlatformStandIn.store(SdkTestSupport.API_KEY + "/didomi_config.json",
                ConfigurationRepository.readFileFromAssets(application(), "didomi_config.json")
                        .replace("\"gdprAppliesGlobally\": true", "\"gdprAppliesGlobally\": false")
                        .replace("\"gdprAppliesWhenUnknown\": true", "\"gdprAppliesWhenUnknown\": false"));
        Didomi didomi = SdkTestSupport.newDidomi();
        didomi.initialize(application(), SdkTestSupport.API_KEY, "didomi_config.json", null, null, false);
        SdkTestSupport.awaitBackground();
        return didomi;
    }

    @Test
    public void theCountryComesFromTheDeviceLocationWhenPermittedElseFromTheApi() throws Exception {
        Location paris = new Location(LocationManager.NETWORK_PROVIDER);
        paris.setLatitude(48.86);
        paris.setLongitude(2.35);
        // The location is set before both runs, so only the permission granted between them
        // decides whether it is read.
        shadowOf((LocationManager) application().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, paris);

        Didomi didomi = initialize();
        assertEquals("US", didomi.getCountryHelper().getCode());
        assertFalse(didomi.isConsentRequired());

        // The permission lasts for the rest of this test, so the second initialize can read the
        // location while the first could not.
        shadowOf(application()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        didomi = initialize();
        assertEquals("FR", didomi.getCountryHelper().getCode());
        assertTrue(didomi.isConsentRequired());
    }
}
