package com.example.consentapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import io.didomi.sdk.Didomi;
import io.didomi.sdk.DidomiExecutor;
import io.didomi.sdk.R;

/**
 * Runs the example app under Robolectric (which starts ExampleApplication, named in the manifest),
 * opens its activity, taps Agree on the consent notice as a user would and prints what was stored.
 * Not one of the tests: run it with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class RunExample {

    private static void print(String line) {
        System.out.println("[example run] " + line);
    }

    /** Lets the SDK's background work, and what it posts to the main thread, run to the end. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 3; i++) {
            CountDownLatch done = new CountDownLatch(1);
            DidomiExecutor.getInstance().execute(done::countDown);
            done.await(60, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void run() throws Exception {
        print("the app has started and called initialize(); its activity opens");
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        Didomi didomi = Didomi.getInstance();
        DialogFragment notice = (DialogFragment) activity.get().getSupportFragmentManager()
                .findFragmentByTag("io.didomi.dialog.CONSENT_POPUP");
        if (!didomi.isReady() || notice == null) {
            print("no consent notice to answer");
            return;
        }
        print("the user taps Agree on the notice");
        notice.getDialog().findViewById(R.id.button_agree).performClick();
        settle();
        print("IAB consent string written: " + PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("IABConsent_ConsentString", null));
    }
}
