package io.didomi.sdk.apiEvents;

import com.google.gson.annotations.SerializedName;

/**
 * Payload of the ui.action events, serialized as {"action": "..."}.
 */
public class UIActionApiEventParameters extends ApiEventParameters {

    @SerializedName("action")
    private String action;

    public UIActionApiEventParameters(String action) {
        this.action = action;
    }
}
