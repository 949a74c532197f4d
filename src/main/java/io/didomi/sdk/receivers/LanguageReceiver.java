package io.didomi.sdk.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.didomi.sdk.Didomi;
import io.didomi.sdk.Log;
import io.didomi.sdk.exceptions.DidomiNotReadyException;

/**
 * Follows device locale changes: the SDK language is chosen again and the vendor repository is
 * rebuilt so purpose and vendor texts use it. Didomi registers it in initialize.
 */
public class LanguageReceiver extends BroadcastReceiver {

    public LanguageReceiver(Context context) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction())) {
            return;
        }
        try {
            Didomi.getInstance().getLanguagesHelper().resetLanguage();
            Didomi.getInstance().resetVendorRepository();
        } catch (DidomiNotReadyException e) {
            // Before the SDK is ready, initialization still makes the language choice itself.
            Log.d("Locale changed before the SDK is ready", e);
        }
    }
}
