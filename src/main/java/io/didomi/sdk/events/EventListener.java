package io.didomi.sdk.events;

import android.support.annotation.UiThread;

import io.didomi.sdk.functionalinterfaces.DidomiEventListener;

/**
 * Definition of each listener that you can subscribe to. You may extend this class instead of
 * implementing the {@link DidomiEventListener} interface. This avoids implementing all
 * event listeners and lets you override only the ones you're interested in.
 * <p>
 * Note that all events handlers are executed in UI thread.
 */
public class EventListener implements DidomiEventListener {

    /**
     * Triggered if any user consent changes.
     *
     * @param event The consent changed event
     */
    @Override
    @UiThread
    public void consentChanged(ConsentChangedEvent event) {

    }

    /**
     * Triggered when the cookie notice hides
     *
     * @param event The hide notice event
     */
    @Override
    @UiThread
    public void hideNotice(HideNoticeEvent event) {

    }

    /**
     * Triggered when the SDK is ready to be used.
     *
     * @param event The ready event
     */
    @Override
    @UiThread
    public void ready(ReadyEvent event) {

    }

    /**
     * Triggered when the cookie notice shows up.
     *
     * @param event The show notice event
     */
    @Override
    @UiThread
    public void showNotice(ShowNoticeEvent event) {

    }

    /**
     * When the user agrees in the cookie notice
     *
     * @param event The event
     */
    @Override
    @UiThread
    public void noticeClickAgree(NoticeClickAgreeEvent event) {

    }

    /**
     * When the user decides to access the preference page from the notice
     *
     * @param event The event
     */
    @Override
    @UiThread
    public void noticeClickMoreInfo(NoticeClickMoreInfoEvent event) {

    }

    /**
     * When the user agrees to all in the preferences.
     *
     * @param event The event
     */
    @Override
    @UiThread
    public void preferencesClickAgreeToAll(PreferencesClickAgreeToAllEvent event) {

    }

    /**
     * When the user disagrees to all in the preferences
     *
     * @param event The event
     */
    @Override
    @UiThread
    public void preferencesClickDisagreeToAll(PreferencesClickDisagreeToAllEvent event) {

    }

    /**
     * When the user enables a purpose
     *
     * @param event The event
     */
    @Override
    @UiThread
    public void preferencesClickPurposeAgree(PreferencesClickPurposeAgreeEvent event) {

    }

    /**
     * When the user disables a purpose
     *
     * @param event The event
     */
    @Override
    @UiThread
    public void preferencesClickPurposeDisagree(PreferencesClickPurposeDisagreeEvent event) {

    }

    /**
     * When the user decides to access the vendors tab.
     *
     * @param event The event
     */
    @Override
    @UiThread
    public void preferencesClickViewVendors(PreferencesClickViewVendorsEvent event) {

    }

    /**
     * When the user decides to save his choices in the preferences
     *
     * @param event The event
     */
    @Override
    @UiThread
    public void preferencesClickSaveChoices(PreferencesClickSaveChoicesEvent event) {

    }

    /**
     * When the user enables a vendor
     *
     * @param event The event
     */
    @Override
    @UiThread
    public void preferencesClickVendorAgree(PreferencesClickVendorAgreeEvent event) {

    }

    /**
     * When the user disables a vendor
     *
     * @param event The event
     */
    @Override
    @UiThread
    public void preferencesClickVendorDisagree(PreferencesClickVendorDisagreeEvent event) {

    }

    /**
     * When the user decides to save his choices for vendors.
     *
     * @param event The event
     */
    @Override
    @UiThread
    public void preferencesClickVendorSaveChoices(PreferencesClickVendorSaveChoicesEvent event) {

    }

    /**
     * When an error occurs.
     *
     * @param event The event containing an error object
     */
    @Override
    public void error(ErrorEvent event) {

    }

}
