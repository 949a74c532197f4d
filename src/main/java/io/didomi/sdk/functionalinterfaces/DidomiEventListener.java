package io.didomi.sdk.functionalinterfaces;

import android.support.annotation.UiThread;

import io.didomi.sdk.events.ConsentChangedEvent;
import io.didomi.sdk.events.ErrorEvent;
import io.didomi.sdk.events.HideNoticeEvent;
import io.didomi.sdk.events.NoticeClickAgreeEvent;
import io.didomi.sdk.events.NoticeClickMoreInfoEvent;
import io.didomi.sdk.events.PreferencesClickAgreeToAllEvent;
import io.didomi.sdk.events.PreferencesClickDisagreeToAllEvent;
import io.didomi.sdk.events.PreferencesClickPurposeAgreeEvent;
import io.didomi.sdk.events.PreferencesClickPurposeDisagreeEvent;
import io.didomi.sdk.events.PreferencesClickSaveChoicesEvent;
import io.didomi.sdk.events.PreferencesClickVendorAgreeEvent;
import io.didomi.sdk.events.PreferencesClickVendorDisagreeEvent;
import io.didomi.sdk.events.PreferencesClickVendorSaveChoicesEvent;
import io.didomi.sdk.events.PreferencesClickViewVendorsEvent;
import io.didomi.sdk.events.ReadyEvent;
import io.didomi.sdk.events.ShowNoticeEvent;

/**
 * Interface defining the various callbacks that can be called by the SDK
 * All the following callbacks are called on the UI thread
 */
public interface DidomiEventListener {
    /**
     * The SDK is ready
     */
    @UiThread
    void ready(ReadyEvent event);

    /**
     * Notice is shown to the user
     */
    @UiThread
    void showNotice(ShowNoticeEvent event);

    /**
     * Notice is hidden
     */
    @UiThread
    void hideNotice(HideNoticeEvent event);

    /**
     * Consent changed by the user
     */
    @UiThread
    void consentChanged(ConsentChangedEvent event);

    /**
     * User agreed from the notice
     */
    @UiThread
    void noticeClickAgree(NoticeClickAgreeEvent event);

    /**
     * User clicked on "More info" from the notice
     */
    @UiThread
    void noticeClickMoreInfo(NoticeClickMoreInfoEvent event);

    /**
     * User agreed from the preferences screen
     */
    @UiThread
    void preferencesClickAgreeToAll(PreferencesClickAgreeToAllEvent event);

    /**
     * User disagreed from the preferences screen
     */
    @UiThread
    void preferencesClickDisagreeToAll(PreferencesClickDisagreeToAllEvent event);

    /**
     * User agreed to a purpose from the preferences screen
     */
    @UiThread
    void preferencesClickPurposeAgree(PreferencesClickPurposeAgreeEvent event);

    /**
     * User disagreed to a purpose from the preferences screen
     */
    @UiThread
    void preferencesClickPurposeDisagree(PreferencesClickPurposeDisagreeEvent event);

    /**
     * User clicked to view the vendors from the preferences screen
     */
    @UiThread
    void preferencesClickViewVendors(PreferencesClickViewVendorsEvent event);

    /**
     * User clicked to save their choices from the preferences screen
     */
    @UiThread
    void preferencesClickSaveChoices(PreferencesClickSaveChoicesEvent event);

    /**
     * User clicked "Agree" for a vendor from the vendors view.
     */
    @UiThread
    void preferencesClickVendorAgree(PreferencesClickVendorAgreeEvent event);

    /**
     * User clicked "Disagree" for a vendor from the vendors view.
     */
    @UiThread
    void preferencesClickVendorDisagree(PreferencesClickVendorDisagreeEvent event);

    /**
     * User clicked to save their vendor choices from the vendors view.
     */
    @UiThread
    void preferencesClickVendorSaveChoices(PreferencesClickVendorSaveChoicesEvent event);

    /**
     * An error occurred
     */
    @UiThread
    void error(ErrorEvent event);
}
