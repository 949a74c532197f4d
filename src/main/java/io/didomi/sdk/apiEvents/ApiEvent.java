/*
 * Base payload for the analytics events posted to the API, serialized by Gson under the listed
 * JSON names. The timestamp is captured at construction as a decimal string. rate is the sampling
 * threshold that ApiEventsRepository compares against a value taken from the user id.
 */
package io.didomi.sdk.apiEvents;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import io.didomi.sdk.DateHelper;

public class ApiEvent {

    @SerializedName("type")
    private String type;

    @SerializedName("timestamp")
    private String timestamp;

    @SerializedName("rate")
    private float rate;

    @SerializedName("user")
    private User user;

    @SerializedName("source")
    private Source source;

    @SerializedName("parameters")
    @Nullable
    private ApiEventParameters parameters;

    protected ApiEvent(String type, float rate, User user, Source source, ApiEventParameters parameters) {
        this.type = type;
        this.timestamp = Long.toString(DateHelper.getTimestamp());
        this.rate = rate;
        this.user = user;
        this.source = source;
        this.parameters = parameters;
    }

    public float getThresholdRate() {
        return rate;
    }

    public String getType() {
        return type;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public Source getSource() {
        return source;
    }

    public User getUser() {
        return user;
    }

    /**
     * Subclasses such as ConsentAskedApiEvent override this as public with their own narrowed
     * parameters type.
     */
    protected ApiEventParameters getParameters() {
        return parameters;
    }
}
