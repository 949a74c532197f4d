package io.didomi.sdk.remote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * A helper class to check Internet connectivity or to listen for connectivity changes
 */
public class ConnectivityHelper extends BroadcastReceiver {
    /**
     * Fetched once in the constructor and reused by every isConnected() call.
     */
    private ConnectivityManager connectivityManager;
    private ConnectivityListener delegate;

    /**
     * @param context an android Context object
     */
    public ConnectivityHelper(Context context) {
        connectivityManager = (ConnectivityManager)context.
                getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * @return true if the device is connected and false otherwise
     */
    public boolean isConnected() {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A null active network means offline. A network that is still connecting already counts
        // as connected.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    /**
     * @param delegate a ConnectivityListener object that will be called back when the device has
     *                 reestablished the Internet connection
     */
    public void setDelegate(ConnectivityListener delegate) {
        this.delegate = delegate;
    }

    /**
     * Android callback when connectivity is triggered
     * @param context Android context that posted the event
     * @param intent intent that originated the event
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Runs on every broadcast while a delegate is set and the device is online, so
        // onBackOnline() may fire more than once per reconnection.
        if (delegate != null && isConnected()) {
            delegate.onBackOnline();
        }
    }
}
