/*
 * Checks how the SDK picks its app configuration and IAB vendor list from remote sources. Each
 * test stores files at paths in PlatformStandIn, starts a fresh singleton through initialize,
 * settles the background work, then reads back the configuration the repository holds. The cache
 * timestamp in shared preferences is backdated so a test can cross the one-hour freshness limit
 * without waiting. PlatformStandIn is started once for the class and emptied before each test,
 * while the SDK's cache carries over from one initialize to the next within a test.
 */
package io.didomi.sdk;

import static io.didomi.sdk.SdkTestSupport.API_KEY;
import static io.didomi.sdk.SdkTestSupport.application;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpsServer;

import java.util.TimeZone;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.didomi.sdk.config.ConfigurationRepository;

/** The remote paths: the app configuration and the vendor list from the platform's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RemoteFilesTest {
    /**
     * One hour in milliseconds, the unit of System.currentTimeMillis; for example HOUR / 2 is
     * 1,800,000 ms, 30 minutes.
     */
    private static final long HOUR = 3600_000L;
    /**
     * The path fetched when neither a remote URL nor a notice id is passed: the API key, then
     * io.didomi.sdk, then the file name.
     */
    private static final String BY_PACKAGE = API_KEY + "/io.didomi.sdk/didomi_config.json";
    /**
     * Nothing is ever stored under this path, so a fetch from it fails and the SDK has to fall
     * back.
     */
    private static final String FAILING_URL = "https://sdk.consent-platform.example/unknown/didomi_config.json";

    @BeforeClass
    public static void startStandIn() throws Exception {
        // Started once and shared by every test in the class.
        PlatformStandIn.start();
    }

    @AfterClass
    public static void stopStandIn() throws Exception {
        PlatformStandIn.stop();
    }

    @Before
    public void emptyStandIn() throws Exception {
        // Without this, files stored by an earlier test would still be served to the next one.
        PlatformStandIn.reset();
    }

    /** The host app's bundled configuration, named otherwise, with the IAB settings given. */
    private static String appConfiguration(String name, String iab) throws Exception {
        // The name read back later tells which source won, because "Test App" is the bundled
        // file's own name. Swapping the exact text "\"all\": true" for iab lets a test append IAB
        // settings such as testDownloadGVL; if the asset lacked that text, the replacement would
        // silently do nothing.
        return ConfigurationRepository.readFileFromAssets(application(), "didomi_config.json")
                .replace("Test App", name).replace("\"all\": true", iab);
    }

    private static Didomi initialize(String remoteConfigurationURL, String noticeId) throws Exception {
        Didomi didomi = SdkTestSupport.newDidomi();
        // When both remoteConfigurationURL and noticeId are null, the file comes from BY_PACKAGE.
        // settle runs three rounds of background work, so a fetch and any download it queues
        // finish before the caller asserts.
        didomi.initialize(application(), API_KEY, "didomi_config.json", remoteConfigurationURL, null, false, null, noticeId);
        SdkTestSupport.settle();
        return didomi;
    }

    private static String appName(Didomi didomi) throws Exception {
        return didomi.getConfigurationRepository().getAppConfiguration().getApp().getName();
    }

    private static int vendorListVersion(Didomi didomi) throws Exception {
        return didomi.getConfigurationRepository().getIabConfiguration().getVersion();
    }

    private static void cacheConfigurationFetchedAgo(long millis) {
        PreferenceManager.getDefaultSharedPreferences(application()).edit()
                .putLong("Didomi_CacheDate_didomi_config_cache.json", System.currentTimeMillis() - millis).commit();
    }

    private static void goOffline() {
        // With no active network info the SDK sees no connection and skips the fetch.
        shadowOf((ConnectivityManager) application().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void theAppConfigurationComesFromThePlatformByKeyAndIsCachedForAnHour() throws Exception {
        // Kept so the finally block can restore it; otherwise later tests in the same JVM would
        // run in GMT+05:00.
        TimeZone zone = TimeZone.getDefault();
        // If-Modified-Since is a GMT date whatever the device's zone
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
        try {
            PlatformStandIn.store(BY_PACKAGE, appConfiguration("Platform App", "\"all\": true"));
            // There is no cache yet, so the first start fetches from BY_PACKAGE.
            assertEquals("Platform App", appName(initialize(null, null)));

            PlatformStandIn.store(BY_PACKAGE, appConfiguration("Changed App", "\"all\": true"));
            // A 30-minute-old cache is still fresh, so the changed remote file is not fetched.
            cacheConfigurationFetchedAgo(HOUR / 2);
            assertEquals("Platform App", appName(initialize(null, null)));
            // A two-hour-old cache is stale, so the SDK fetches again and gets Changed App.
            cacheConfigurationFetchedAgo(2 * HOUR);
            assertEquals("Changed App", appName(initialize(null, null)));

            // not modified since the cached copy was fetched: the stand-in answers 304
            PlatformStandIn.store(BY_PACKAGE, appConfiguration("Unseen App", "\"all\": true"), System.currentTimeMillis() - 3 * HOUR);
            // The stored file is dated three hours ago and the cache two hours ago, so the
            // conditional request is answered with 304 and the cached Changed App is kept.
            cacheConfigurationFetchedAgo(2 * HOUR);
            assertEquals("Changed App", appName(initialize(null, null)));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void aRemoteUrlOrANoticeIdChoosesTheConfiguration() throws Exception {
        PlatformStandIn.store("remote/didomi_config.json", appConfiguration("Remote App", "\"all\": true"));
        PlatformStandIn.store(API_KEY + "/notice-1/didomi_config.json", appConfiguration("Notice App", "\"all\": true"));

        // A full remote URL replaces BY_PACKAGE as the source.
        assertEquals("Remote App", appName(initialize("https://sdk.consent-platform.example/remote/didomi_config.json", null)));
        // The cache key is the same whatever the source, so the fresh Remote App copy would
        // otherwise be served again.
        cacheConfigurationFetchedAgo(2 * HOUR);
        // The notice id goes into the path as the API key, then notice-1, then the file name.
        assertEquals("Notice App", appName(initialize(null, "notice-1")));
    }

    @Test
    public void offlineOrWhenTheServerFailsTheCacheOrElseTheBundledFileIsUsed() throws Exception {
        // The fetch fails and there is no cache yet, so the bundled asset with its own name is
        // used.
        assertEquals("Test App", appName(initialize(FAILING_URL, null)));
        // This server answers 404 with no body. It is reached on its own port at the same host and
        // is stopped with no delay in finally.
        HttpsServer bodiless = PlatformStandIn.answeringWithoutABody(404);
        try {
            assertEquals("Test App", appName(initialize("https://sdk.consent-platform.example:"
                    + bodiless.getAddress().getPort() + "/didomi_config.json", null)));
        } finally {
            bodiless.stop(0);
        }
        PlatformStandIn.store(BY_PACKAGE, appConfiguration("Platform App", "\"all\": true"));
        // This successful fetch fills the cache that the next two starts fall back on.
        assertEquals("Platform App", appName(initialize(null, null)));

        PlatformStandIn.store(BY_PACKAGE, appConfiguration("Changed App", "\"all\": true"));
        cacheConfigurationFetchedAgo(2 * HOUR);
        // The cache is stale and FAILING_URL fails, so the stale cached Platform App beats the
        // bundled file; Changed App is never requested.
        assertEquals("Platform App", appName(initialize(FAILING_URL, null)));
        goOffline();
        // Offline, even a stale cache is used as is.
        assertEquals("Platform App", appName(initialize(null, null)));
    }

    @Test
    public void theVendorListIsDownloadedWhenTheAppAsksForIt() throws Exception {
        String bundledV1 = ConfigurationRepository.readFileFromAssets(application(), "didomi_iab_config.json");
        String bundledV2 = ConfigurationRepository.readFileFromAssets(application(), "didomi_iab_config_v2.json");
        // Each remote list is the bundled one with its version raised, 180 to 181 and 50 to 51, so
        // the version read back tells a download from the bundled copy.
        PlatformStandIn.store("tcf/v1/vendor-list.json", bundledV1.replace("\"vendorListVersion\": 180", "\"vendorListVersion\": 181"));
        PlatformStandIn.store("tcf/v2/vendor-list.json", bundledV2.replace("\"vendorListVersion\": 50", "\"vendorListVersion\": 51"));

        // without a timeout: the bundled list now, the downloaded one once the SDK is ready
        PlatformStandIn.store(BY_PACKAGE, appConfiguration("Platform App", "\"all\": true, \"testDownloadGVL\": true"));
        // The bundled v1 version is read because the start does not wait for the download.
        assertEquals(180, vendorListVersion(initialize(null, null)));
        // After the second start the bumped remote version 181 is read.
        assertEquals(181, vendorListVersion(initialize(null, null)));

        // with a timeout, or when an updated list is required: the download is waited for
        PlatformStandIn.store(BY_PACKAGE, appConfiguration("Platform App", "\"all\": true, \"version\": 2, "
                + "\"testDownloadGVL\": true, \"requireUpdatedGVL\": true, \"updateGVLTimeout\": 10"));
        // Backdated so the new configuration, with version 2 and the timeout settings, is fetched
        // instead of the cached one.
        cacheConfigurationFetchedAgo(2 * HOUR);
        // The value 51 comes from the tcf/v2 path, which "version": 2 selects, and it is there as
        // soon as the start settles.
        assertEquals(51, vendorListVersion(initialize(null, null)));
    }
}
