package io.didomi.sdk.remote;

/**
 * Marker for the listeners that HttpRequestHelper calls back with a response.
 */
public interface HttpResponseListener {
}
