package io.didomi.sdk.remote;

import org.json.JSONObject;

/**
 * Receives the response body parsed as JSON; an empty or unparseable body arrives as {}.
 */
public interface HttpResponseJSONListener extends HttpResponseListener {
    void onSuccess(JSONObject response);

    void onFailure(JSONObject response);
}
