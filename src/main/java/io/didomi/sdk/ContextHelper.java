/*
 * Gathers per-app identifiers and endpoint strings for the SDK. The constructor builds the HTTP
 * user agent. initialize must run before getPackageName or getAdvertisingId return anything but
 * null. The URL builders read the package name when no notice id is given. The advertising
 * identifier comes from Google Play services; when that lookup fails, a random UUID stored in
 * SharedPreferences is used instead, so the device keeps one identifier across launches.
 */
package io.didomi.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import io.didomi.sdk.common.DidomiConstants;

import java.io.IOException;
import java.util.UUID;

public class ContextHelper {

    private String agentName = null;
    private String packageName = null;
    private String advertisingId = null;

    public ContextHelper() {
        setUserAgent("Consent SDK", BuildConfig.VERSION_NAME);
    }

    /**
     * Reads the stored UUID, creating and saving one on first use; apply updates the in-memory
     * preferences at once and writes to disk in the background, so a second call in the same run
     * already sees the saved value.
     */
    private String getFallbackId(SharedPreferences sharedPreferences) {
        // Retrieve the id if it was already saved
        String fallbackId = sharedPreferences.getString(DidomiConstants.DIDOMI_FALLBACK_ID, null);
        if (fallbackId == null) {
            // generate a new UUID
            fallbackId = UUID.randomUUID().toString();
            // and save it so we always get the same identifier
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(DidomiConstants.DIDOMI_FALLBACK_ID, fallbackId);
            editor.apply();
        }
        return fallbackId;
    }

    public void initialize(Context context, SharedPreferences sharedPreferences) {
        this.packageName = context.getPackageName();

        // Only the three checked Play services failures are caught and switched to the fallback
        // id; any other exception leaves this method.
        try {
            advertisingId = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        } catch (IOException exception) {
            // Error connecting to Google Play services
            Log.w("Unable to get the Advertising ID, using fallback identifier instead.");
            advertisingId = getFallbackId(sharedPreferences);
        } catch (GooglePlayServicesRepairableException exception) {
            Log.w("Unable to get the Advertising ID, using fallback identifier instead.");
            advertisingId = getFallbackId(sharedPreferences);
        } catch (GooglePlayServicesNotAvailableException exception) {
            // Google Play services is not available entirely.
            Log.w("Unable to get the Advertising ID, using fallback identifier instead.");
            advertisingId = getFallbackId(sharedPreferences);
        }
    }

    public void setUserAgent(String sdkName, String sdkVersion) {
        // Yields "<sdkName>/<sdkVersion> <system http.agent>"; the constructor calls this with the
        // SDK's own name and build version, and a later call replaces that value.
        agentName = sdkName + "/" + sdkVersion + " " + System.getProperty("http.agent");
    }

    public String getAgentName() {
        return agentName;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getAdvertisingId() {
        return advertisingId;
    }

    public String getSDKVersionName() {
        return BuildConfig.VERSION_NAME;
    }

    public String getAPIURL() {
        return "https://api.consent-platform.example/";
    }

    public String getSDKURL() {
        return "https://sdk.consent-platform.example/";
    }

    public String getDidomiRemoteConfigurationURL(String apiKey, String noticeId) {
        String url = getSDKURL() + apiKey + "/didomi_config.json?platform=app&";
        // A null or empty noticeId targets the app by package name, e.g. apiKey "k" gives "<sdk
        // base>k/didomi_config.json?platform=app&target=<package>", while noticeId "n" appends
        // "target_type=notice&target=n" instead; the package name is null until initialize has
        // run.
        if (noticeId == null || noticeId.length() <= 0) {
            url += "target=" + getPackageName();
        } else {
            url += "target_type=notice&target=" + noticeId;
        }
        return url;
    }

    public String getDidomiIABConfigurationURL(String iabVersion) {
        return getSDKURL() + "tcf/" + iabVersion + "/vendor-list.json";
    }

    public int getImageResourceId(Context context, String imageName) {
        // Looks up a drawable by name in the app's own resources; Android returns 0 when no such
        // drawable exists.
        return context.getResources().getIdentifier(imageName, "drawable", context.getPackageName());
    }
}
