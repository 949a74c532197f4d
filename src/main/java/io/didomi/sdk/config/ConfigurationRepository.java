/*
 * Loads the three configuration documents the SDK runs on and keeps them for later reads. The app
 * configuration comes from a remote URL, the Didomi API or a bundled asset; the SDK master
 * configuration comes from assets; and the IAB vendor list is either downloaded or bundled. load()
 * must run before the getters, which return what the last load set. The app configuration is read
 * first because its IAB settings choose the TCF version and the download mode used for the other
 * two. The chosen version decides which concrete classes Gson builds through GSONInterfaceAdapter.
 */
package io.didomi.sdk.config;

import android.app.Application;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.didomi.sdk.ContextHelper;
import io.didomi.sdk.Log;
import io.didomi.sdk.Vendor;
import io.didomi.sdk.models.VendorTCFV1;
import io.didomi.sdk.models.VendorTCFV2;
import io.didomi.sdk.remote.GSONInterfaceAdapter;
import io.didomi.sdk.remote.RemoteFile;
import io.didomi.sdk.remote.RemoteFilesHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

public class ConfigurationRepository {

    /**
     * Seven days in seconds (604800), passed to RemoteFile together with the cache file name of
     * the IAB vendor list.
     */
    private static final int WEEK_IN_SECONDS = (int) TimeUnit.DAYS.toSeconds(7);

    /**
     * Package-private fields set by load(). The helpers are created anew on each load, and the IAB
     * helper reads sdkConfiguration, so these fields must be filled in a fixed order.
     */
    SDKConfiguration sdkConfiguration;
    SDKConfigurationHelper sdkConfigurationHelper;
    IABConfiguration iabConfiguration;
    IABConfigurationHelper iabConfigurationHelper;
    AppConfiguration appConfiguration;

    private String apiKey;
    private String configurationFileName;
    private String remoteConfigurationURL;
    private String noticeId;
    private Boolean disableDidomiRemoteConfig;

    private RemoteFilesHelper remoteFilesHelper;
    private ContextHelper contextHelper;

    public ConfigurationRepository(RemoteFilesHelper remoteFilesHelper,
                                   ContextHelper contextHelper,
                                   String apiKey,
                                   @Nullable String configurationFileName,
                                   @Nullable String remoteConfigurationURL,
                                   @Nullable String providerId,
                                   Boolean disableDidomiRemoteConfig,
                                   String noticeId) {
        this.remoteFilesHelper = remoteFilesHelper;
        this.contextHelper = contextHelper;
        this.apiKey = apiKey;
        // A null name falls back to the asset "didomi_config.json", which every app-configuration
        // RemoteFile is given as its fallback file.
        this.configurationFileName = (configurationFileName == null ? "didomi_config.json" : configurationFileName);
        this.remoteConfigurationURL = remoteConfigurationURL;
        this.disableDidomiRemoteConfig = disableDidomiRemoteConfig;
        this.noticeId = noticeId;
    }

    private SDKConfiguration loadSdkConfiguration(Application context, boolean useV2) throws Exception {
        if (useV2) {
            return loadSdkConfigurationV2(context);
        }
        return loadSdkConfigurationV1(context);
    }

    /**
     * Both versions read the same asset. They differ only in the class Gson builds for
     * SDKConfiguration, while Vendor maps to VendorTCFV1 in both.
     */
    private SDKConfigurationTCFV1 loadSdkConfigurationV1(Application context) throws Exception {

        Gson gson = new GsonBuilder()
                .registerTypeAdapter(SDKConfiguration.class, new GSONInterfaceAdapter<>(SDKConfigurationTCFV1.class))
                .registerTypeAdapter(Vendor.class, new GSONInterfaceAdapter<>(VendorTCFV1.class))
                .create();

        String sdkStringContent = readFileFromAssets(context, "didomi_master_config.json");
        return gson.fromJson(sdkStringContent, SDKConfigurationTCFV1.class);
    }

    private SDKConfigurationTCFV2 loadSdkConfigurationV2(Application context) throws Exception {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(SDKConfiguration.class, new GSONInterfaceAdapter<>(SDKConfigurationTCFV2.class))
                .registerTypeAdapter(Vendor.class, new GSONInterfaceAdapter<>(VendorTCFV1.class))
                .create();

        String sdkStringContent = readFileFromAssets(context, "didomi_master_config.json");
        return gson.fromJson(sdkStringContent, SDKConfigurationTCFV2.class);
    }

    /**
     * Chooses the version tag, cache name and bundled asset together. v2 uses
     * "didomi_iab_config_v2" and "didomi_iab_config_v2.json"; v1 uses the same names without the
     * suffix. Initialization runs after parsing and needs sdkConfiguration, which load() sets just
     * before.
     */
    private IABConfiguration loadIabConfiguration(Application context, boolean useV2) throws Exception {
        String majorVersion = useV2 ? "v2" : "v1";
        String cacheFileName = useV2 ? "didomi_iab_config_v2" : "didomi_iab_config";
        String fallbackFileName = useV2 ? "didomi_iab_config_v2.json" : "didomi_iab_config.json";
        String vendorsStringContent = fetchIabConfigurationContent(context, majorVersion, cacheFileName, fallbackFileName);

        IABConfiguration iabConfiguration = useV2 ? parseIabConfigurationV2(vendorsStringContent) : parseIabConfigurationV1(vendorsStringContent);
        iabConfigurationHelper.initialize(sdkConfiguration, sdkConfigurationHelper, iabConfiguration);
        return iabConfiguration;
    }

    private String fetchIabConfigurationContent(Application context, String majorVersion, String cacheFileName, String fallbackFileName) throws Exception {
        String vendorsStringContent;
        if (shouldDownloadGVL()) {
            // Use a remote file having an update timeout and a fallback to the non-updated cache or bundled file if no cache is available
            boolean requireUpToDateData = getAppConfiguration().getApp().getVendors().getIab().getRequireUpdatedGVL();
            // Scaled by 1000 before being handed to RemoteFile; for example, 8 becomes 8000.
            int updateTimeout = getAppConfiguration().getApp().getVendors().getIab().getUpdateGVLTimeout() * 1000;
            // When up-to-date data is required, no bundled fallback name is passed. The last
            // argument is true only when an update is required and the timeout is 0.
            RemoteFile remoteFile = new RemoteFile(contextHelper.getDidomiIABConfigurationURL(majorVersion)
                    , true
                    , cacheFileName
                    , WEEK_IN_SECONDS
                    , requireUpToDateData ? null : fallbackFileName
                    , false
                    , updateTimeout
                    , updateTimeout == 0 && requireUpToDateData);
            vendorsStringContent = remoteFilesHelper.getContent(remoteFile);
        } else {
            // Use the packaged configuration file
            vendorsStringContent = readFileFromAssets(context, fallbackFileName);
        }
        // A null result is turned into an exception, so load() fails rather than handing null to
        // Gson.
        if (vendorsStringContent == null) {
            Log.e("Unable to download the IAB vendors list");
            throw new Exception("Unable to download the IAB vendors list");
        }
        return vendorsStringContent;
    }

    /**
     * The v1 file lists vendors and features as arrays. They are re-keyed into maps by their
     * toString() value before initialize() iterates getVendors().values().
     */
    private IABConfigurationTCFV1 parseIabConfigurationV1(String vendorsStringContent) {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Vendor.class, new GSONInterfaceAdapter<>(VendorTCFV1.class))
                .create();
        IABConfigurationTCFV1 iabConfiguration = gson.fromJson(vendorsStringContent, IABConfigurationTCFV1.class);

        // Convert iab vendors into dictionary
        iabConfigurationHelper.fromArrayToDictionary(iabConfiguration);

        return iabConfiguration;
    }

    private IABConfigurationTCFV2 parseIabConfigurationV2(String vendorsStringContent) {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Vendor.class, new GSONInterfaceAdapter<>(VendorTCFV2.class))
                .create();
        // No need to convert vendors to dictionary here
        return gson.fromJson(vendorsStringContent, IABConfigurationTCFV2.class);
    }

    /**
     * Picks one of three sources in priority order: an explicit remoteConfigurationURL, else the
     * Didomi API URL built from apiKey and noticeId, else no URL with the second argument false.
     * All three share the cache name "didomi_config_cache.json", the value 3600 and the bundled
     * fallback file.
     */
    private AppConfiguration loadAppConfiguration() {
        // Load the remote configuration file
        RemoteFile remoteFile;
        if (remoteConfigurationURL != null) {
            // requesting configuration to a remote URL
            remoteFile = new RemoteFile(remoteConfigurationURL
                    , true
                    , "didomi_config_cache.json"
                    , 3600	// ONE HOUR
                    , configurationFileName
            );
        } else {
            if (!disableDidomiRemoteConfig) {
                // requesting configuration to Didomi API
                remoteFile = new RemoteFile(contextHelper.getDidomiRemoteConfigurationURL(apiKey, noticeId)
                        , true
                        , "didomi_config_cache.json"
                        , 3600	// ONE HOUR
                        , configurationFileName
                );
            } else {
                remoteFile = new RemoteFile(null
                        , false
                        , "didomi_config_cache.json"
                        , 3600	// ONE HOUR
                        , configurationFileName
                );
            }
        }

        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Vendor.class, new GSONInterfaceAdapter<>(VendorTCFV1.class))
                .create();

        String settingsStringContent = remoteFilesHelper.getContent(remoteFile);

        // Vendors inside the app configuration, such as custom vendors, are built as VendorTCFV1
        // whatever TCF version is selected later.
        return gson.fromJson(settingsStringContent, AppConfiguration.class);
    }

    @Nullable
    public static String readFileFromAssets(Application context, String filename) throws Exception {
        String content = "";

        BufferedReader bufferedReader = null;

        try {
            bufferedReader = new BufferedReader(new InputStreamReader(context.getAssets().open(filename)));

            String line;
            while ((line = bufferedReader.readLine()) != null)
                content = content + line;

        } catch (IOException e) {
            Log.e("Unable to read the configuration file", e);
            throw new Exception("Unable to read the configuration file");
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException ex) {
                    Log.e("Unable to close the stream reader for the configuration file", ex);
                }
            }
        }

        return content;
    }

    /**
     * A failing step leaves the fields set by earlier steps in place. Its cause is logged and
     * replaced by a generic Exception.
     */
    public void load(Application context) throws Exception {
        try {
            appConfiguration = loadAppConfiguration();
            sdkConfigurationHelper = new SDKConfigurationHelper();
            iabConfigurationHelper = new IABConfigurationHelper();
            // Must come after loadAppConfiguration, since it reads the app configuration just
            // loaded.
            boolean useV2 = shouldUseV2();
            sdkConfiguration = loadSdkConfiguration(context, useV2);
            iabConfiguration = loadIabConfiguration(context, useV2);
        } catch (Exception e) {
            Log.e("Unable to load the configuration for the Didomi SDK", e);
            throw new Exception("Unable to load the configuration for the Didomi SDK");
        }
    }

    /**
     * Both checks dereference appConfiguration, so they are valid only after load() has set it.
     */
    public boolean shouldUseV2() {
        return getAppConfiguration().getApp().getVendors().getIab().shouldUseV2();
    }

    public boolean shouldDownloadGVL() {
        return getAppConfiguration().getApp().getVendors().getIab().shouldTestDownloadGVL();
    }

    public AppConfiguration getAppConfiguration() {
        return appConfiguration;
    }

    public IABConfiguration getIabConfiguration() {
        return iabConfiguration;
    }

    public SDKConfiguration getSdkConfiguration() {
        return sdkConfiguration;
    }

    public String getApiKey() {
        return apiKey;
    }
}
