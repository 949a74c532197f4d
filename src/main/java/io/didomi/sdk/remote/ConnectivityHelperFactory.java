package io.didomi.sdk.remote;

import android.content.Context;

/**
 * Builds the connectivity helper that Didomi uses.
 */
public class ConnectivityHelperFactory {
    public ConnectivityHelper createConnectivityHelper(Context context) {
        return new ConnectivityHelper(context);
    }
}
