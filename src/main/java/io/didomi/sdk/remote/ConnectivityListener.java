package io.didomi.sdk.remote;

/**
 * Told by ConnectivityHelper when the device is online again.
 */
public interface ConnectivityListener {
    void onBackOnline();
}
