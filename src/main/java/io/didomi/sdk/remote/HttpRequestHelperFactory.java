package io.didomi.sdk.remote;

import io.didomi.sdk.ContextHelper;

/**
 * Builds the HTTP request helper that Didomi uses.
 */
public class HttpRequestHelperFactory {
    public HttpRequestHelper createHttpRequestHelper(ContextHelper contextHelper) {
        return new HttpRequestHelper(contextHelper);
    }
}
