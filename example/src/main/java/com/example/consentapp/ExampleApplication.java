/*
 * Registers one listener on the SDK singleton and then starts the SDK, so the app logs each SDK
 * event from initialization on. When the SDK reports ready or a consent change, the listener reads
 * state back from that same singleton. If initialize throws, the app logs the refusal and keeps
 * running.
 */
package com.example.consentapp;

import android.app.Application;

import io.didomi.sdk.Didomi;
import io.didomi.sdk.events.ConsentChangedEvent;
import io.didomi.sdk.events.ErrorEvent;
import io.didomi.sdk.events.EventListener;
import io.didomi.sdk.events.HideNoticeEvent;
import io.didomi.sdk.events.ReadyEvent;
import io.didomi.sdk.events.ShowNoticeEvent;

/**
 * The host app: starts the SDK with its API key, its bundled assets/didomi_config.json and the
 * platform's configuration for it, and prints what the SDK tells it.
 */
public class ExampleApplication extends Application {
    public static final String API_KEY = "example0-0000-4000-8000-000000000001";

    /**
     * Package-visible and static so the anonymous listener's callbacks can call it. The prefix
     * sets the app's lines apart from the "[example run]" lines printed by the Robolectric runner.
     */
    static void print(String line) {
        System.out.println("[example app] " + line);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Didomi didomi = Didomi.getInstance();
        // The listener is added before initialize is called, so events the SDK raises while
        // initializing can already reach it.
        didomi.addEventListener(new EventListener() {
            @Override
            public void ready(ReadyEvent event) {
                // The getter chain can throw, so any exception is printed here rather than
                // escaping the SDK's callback.
                try {
                    print("SDK ready with \"" + didomi.getConfigurationRepository().getAppConfiguration().getApp().getName()
                            + "\", country " + didomi.getCountryHelper().getCode()
                            + ", consent required: " + didomi.isConsentRequired());
                } catch (Exception e) {
                    print("SDK ready, but " + e);
                }
            }

            @Override
            public void error(ErrorEvent event) {
                print("SDK error: " + event.getErrorMessage());
            }

            @Override
            public void showNotice(ShowNoticeEvent event) {
                print("consent notice shown");
            }

            @Override
            public void consentChanged(ConsentChangedEvent event) {
                // As in ready, a failure while reading the enabled ids is printed instead of being
                // thrown back into the SDK.
                try {
                    print("consent stored: purposes " + didomi.getEnabledPurposeIds() + ", vendors " + didomi.getEnabledVendorIds());
                } catch (Exception e) {
                    print("consent changed, but " + e);
                }
            }

            @Override
            public void hideNotice(HideNoticeEvent event) {
                print("consent notice hidden");
            }
        });
        // Catching here keeps onCreate from failing, so the application still starts when the SDK
        // rejects initialization.
        try {
            // the configuration from the platform by API key, else the bundled one
            didomi.initialize(this, API_KEY, null, null, null, false);
        } catch (Exception e) {
            print("initialize refused: " + e.getMessage());
        }
    }
}
