package io.didomi.sdk.remote;

/**
 * Receives the response body as text; a missing body arrives as "".
 */
public interface HttpResponseStringListener extends HttpResponseListener {
    void onSuccess(String response);

    void onFailure(String response);
}
