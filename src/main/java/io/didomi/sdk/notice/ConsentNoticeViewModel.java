/*
 * Shares theme-derived styling, translated labels and event dispatch across the consent notice
 * screens. The constructor reads the theme from the app configuration once and caches the computed
 * backgrounds, colors and link-color flag. The getters return those cached values, so later theme
 * changes in the configuration are not reflected. Labels are looked up again on each call, passing
 * the configured notice content and a fallback translation key to LanguagesHelper. Events pass
 * straight through to EventsRepository.
 */
package io.didomi.sdk.notice;

import android.arch.lifecycle.ViewModel;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;

import io.didomi.sdk.LanguagesHelper;
import io.didomi.sdk.common.ButtonThemeHelper;
import io.didomi.sdk.config.AppConfiguration;
import io.didomi.sdk.config.ConfigurationRepository;
import io.didomi.sdk.events.Event;
import io.didomi.sdk.events.EventsRepository;

/**
 * A common ViewModel to share some data between all the notice screens.
 */
public class ConsentNoticeViewModel extends ViewModel {
    private EventsRepository eventsRepository;
    private ConfigurationRepository configurationRepository;
    /**
     * Each caller of the background getters receives this same drawable object, not a fresh one.
     */
    private GradientDrawable highlightBackground;
    private GradientDrawable regularBackground;
    private int highlightBackgroundColor;
    private int highlightTextColor;
    private int regularTextColor;
    private int linkColor;
    /**
     * Records whether the theme sets a link color, so callers can tell if linkColor came from the
     * theme.
     */
    private boolean linkColorSet;
    private LanguagesHelper languagesHelper;

    public ConsentNoticeViewModel(ConfigurationRepository configurationRepository, EventsRepository eventsRepository, LanguagesHelper languagesHelper) {
        this.configurationRepository = configurationRepository;
        this.eventsRepository = eventsRepository;
        this.languagesHelper = languagesHelper;

        // Runs during construction, so the app configuration must already be loaded. The theme
        // values stay fixed for this ViewModel's lifetime.
        applyTheme(configurationRepository.getAppConfiguration().getTheme());
    }

    private void applyTheme(AppConfiguration.Theme theme) {
        highlightBackground = ButtonThemeHelper.calculateHighlightBackground(theme);
        regularBackground = ButtonThemeHelper.calculateRegularBackground(theme);
        highlightBackgroundColor = ButtonThemeHelper.calculateHighlightBackgroundColor(theme);
        highlightTextColor = ButtonThemeHelper.calculateHighlightTextColor(theme);
        regularTextColor = ButtonThemeHelper.calculateRegularTextColor(theme);
        linkColor = ButtonThemeHelper.calculateLinkColor(theme);
        linkColorSet = ButtonThemeHelper.isLinkColorSet(theme);
    }

    public GradientDrawable getHighlightBackground() {
        return highlightBackground;
    }

    public GradientDrawable getRegularBackground() {
        return regularBackground;
    }

    public int getHighlightBackgroundColor() {
        return highlightBackgroundColor;
    }

    public int getHighlightTextColor() {
        return highlightTextColor;
    }

    public int getRegularTextColor() {
        return regularTextColor;
    }

    public int getLinkColor() {
        return linkColor;
    }

    public boolean getIsLinkColorSet() {
        return linkColorSet;
    }

    /**
     * Trigger an event
     */
    public void triggerEvent(Event event) {
        eventsRepository.triggerEvent(event);
    }

    /**
     * Retrieve and prepare the label for the "Learn more" button
     */
    public String getLearnMoreButtonLabel() {
        // The configuration is read on every call rather than cached, so a changed label shows up
        // on the next call.
        return languagesHelper.getCustomTranslationWithDefault(
                configurationRepository.getAppConfiguration().getNotice().getContent().getLearnMoreButtonLabel(),
                "learn_more_7a8d626"
        );
    }

    /**
     * Retrieve and prepare the label for the "Agree" button
     */
    public String getAgreeButtonLabel() {
        return languagesHelper.getCustomTranslationWithDefault(
                configurationRepository.getAppConfiguration().getNotice().getContent().getAgreeButtonLabel(),
                "agree_close_ea00d5ff"
        );
    }

    /**
     * Get the right string representation of the banner content text
     */
    public String getBannerContentText() {
        // Banner and popup pass the same configured notice text; only the fallback key differs
        // between them.
        return languagesHelper.getCustomTranslationWithDefault(
                configurationRepository.getAppConfiguration().getNotice().getContent().getNoticeText(),
                "notice_banner_message"
        );
    }

    /**
     * Get the right string representation of the popup content text
     */
    public String getPopupContentText() {
        return languagesHelper.getCustomTranslationWithDefault(
                configurationRepository.getAppConfiguration().getNotice().getContent().getNoticeText(),
                "notice_popup_message"
        );
    }

    /**
     * Format and return the label for vendor view link
     */
    public CharSequence getVendorsViewLabel() {
        // toUpperCase() without an argument uses the device's default locale.
        String vendorsViewLabelString = languagesHelper.getTranslation("view_our_partners").toUpperCase();

        // Add underline to the string
        SpannableString vendorsViewLabel = new SpannableString(vendorsViewLabelString);
        // Underlines the whole text, from 0 to its length. SPAN_EXCLUSIVE_EXCLUSIVE means text
        // later inserted at either edge is not underlined.
        vendorsViewLabel.setSpan(new UnderlineSpan(), 0, vendorsViewLabel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return vendorsViewLabel;
    }

    public boolean hasVendorLink(String linkUrl) {
        // A null URL counts as no vendor link instead of throwing.
        if (linkUrl == null) {
            return false;
        }
        // Strips single quotes, backticks and double quotes, so show('vendors') and
        // show("vendors") both become show(vendors) and match.
        String strippedText = linkUrl
                .replace("'", "")
                .replace("`", "")
                .replace("\"", "");
        // Substring match, so the marker may sit anywhere in the URL; added spaces or different
        // casing make it fail.
        return strippedText.contains("javascript:Didomi.preferences.show(vendors)");
    }
}
