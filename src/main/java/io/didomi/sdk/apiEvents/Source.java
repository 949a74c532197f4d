/*
 * Describes the sending SDK inside an API event. The type is fixed to "sdk-mobile", while the API
 * key, domain and version come from the caller and are serialized under "type", "key", "domain"
 * and "version".
 */
package io.didomi.sdk.apiEvents;

import com.google.gson.annotations.SerializedName;

public class Source {
    private static final String SDK_MOBILE_TYPE = "sdk-mobile";

    @SerializedName("type")
    private String type;
    @SerializedName("key")
    private String key;
    @SerializedName("domain")
    private String domain;
    @SerializedName("version")
    private String version;

    public Source(String apiKey, String domain, String version) {
        this.type = SDK_MOBILE_TYPE;
        this.key = apiKey;
        this.domain = domain;
        this.version = version;
    }

    /**
     * Gives static access to the fixed type, so callers can compare against it without a Source
     * instance.
     */
    public static String getSdkMobileType() {
        return SDK_MOBILE_TYPE;
    }

    public String getType() {
        return type;
    }

    public String getKey() {
        return key;
    }

    public String getDomain() {
        return domain;
    }

    public String getVersion() {
        return version;
    }
}
