/*
 * Backs the purposes preference screen by keeping editable enabled and disabled sets of consent
 * purposes, legitimate-interest purposes and consent and legitimate-interest vendors. The
 * constructor seeds these sets from the stored consent token, limited to the required purposes. V2
 * mode adds the legitimate-interest data, and V1 leaves it empty. The UI reads labels, theme
 * colors and switch states from it and mutates the sets through the enable, disable and unset
 * methods. saveConsent or updateVendorsAndSaveConsent then writes all eight sets back through the
 * Didomi singleton. The selected purpose and its two switch states are held in LiveData for the
 * detail view.
 */
package io.didomi.sdk.purpose;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import io.didomi.sdk.ConsentRepository;
import io.didomi.sdk.ContextHelper;
import io.didomi.sdk.Didomi;
import io.didomi.sdk.LanguagesHelper;
import io.didomi.sdk.Purpose;
import io.didomi.sdk.Vendor;
import io.didomi.sdk.VendorRepository;
import io.didomi.sdk.common.ButtonThemeHelper;
import io.didomi.sdk.common.PurposeAndVendorViewModelUtils;
import io.didomi.sdk.config.AppConfiguration;
import io.didomi.sdk.config.ConfigurationRepository;
import io.didomi.sdk.events.Event;
import io.didomi.sdk.events.EventsRepository;
import io.didomi.sdk.exceptions.DidomiNotReadyException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PurposesViewModel extends ViewModel {

    @NonNull
    private EventsRepository eventsRepository;

    @NonNull
    private ConfigurationRepository configurationRepository;

    @NonNull
    private ConsentRepository consentRepository;

    @NonNull
    private VendorRepository vendorRepository;

    @NonNull
    private LanguagesHelper languagesHelper;

    @NonNull
    private ContextHelper contextHelper;

    @NonNull
    private AppConfiguration appConfiguration;

    /**
     * Purposes shown on the screen; it is the reference set for the bulk enable and disable
     * methods and for the size checks, and the second preparePurposesForPresentation overload
     * replaces it.
     */
    @NonNull
    private Set<Purpose> requiredPurposes;

    /**
     * Consent vendors to update in bulk, taken from the V2 consent list or, in V1, from all
     * required vendors.
     */
    @Nullable
    private Set<Vendor> requiredVendorsConsent;

    /**
     * Stays null unless V2 mode is on, which is why the legitimate-interest vendor bulk methods
     * check it for null.
     */
    @Nullable
    private Set<Vendor> requiredVendorsLegInt;

    /**
     * Legitimate-interest purposes; it stays empty in V1, so every legitimate-interest check and
     * size comparison then sees zero.
     */
    @NonNull
    private Set<Purpose> requiredPurposesLegInt = new HashSet<>();

    @NonNull
    private Set<Purpose> enabledLegitimatePurposes = new HashSet<>();

    @NonNull
    private Set<Purpose> disabledLegitimatePurposes = new HashSet<>();

    @NonNull
    private Set<Purpose> enabledPurposes = new HashSet<>();

    @NonNull
    private Set<Purpose> disabledPurposes = new HashSet<>();

    @NonNull
    private Set<Vendor> enabledVendorsConsent = new HashSet<>();

    @NonNull
    private Set<Vendor> disabledVendorsConsent = new HashSet<>();

    @NonNull
    private Set<Vendor> enabledVendorsLegInt = new HashSet<>();

    @NonNull
    private Set<Vendor> disabledVendorsLegInt = new HashSet<>();

    /**
     * Set by the UI once the list has been scrolled to its end, and read only by
     * shouldSuggestScrolling.
     */
    private boolean hasScrolledToTheBottom = false;

    private boolean disableButtonsUntilScroll = false;

    /**
     * Becomes true when at least one assigned category icon resolves to a non-zero image resource,
     * so rows can reserve space for icons.
     */
    private boolean shouldAddRoomForIcon = false;

    private int themeColor;

    private int linkColor;

    private boolean isLinkColorSet;

    /**
     * This and the colors below are computed once in applyTheme; only the highlight background can
     * be rebuilt afterwards, through recalculateHighlightBackground.
     */
    @NonNull
    private GradientDrawable highlightBackground;

    @NonNull
    private GradientDrawable regularBackground;

    private int highlightTextColor;

    private int regularTextColor;

    /**
     * Kept so that recalculateHighlightBackground can rebuild the drawable from the same theme.
     */
    @Nullable
    private AppConfiguration.Theme theme;

    @NonNull
    private MutableLiveData<Purpose> selectedPurpose = new MutableLiveData<>();

    /**
     * Switch states use 0 for disabled, 1 for unset and 2 for enabled, the same codes that
     * getPurposeSwitchStatus returns.
     */
    @NonNull
    private MutableLiveData<Integer> selectedPurposeLegIntState = new MutableLiveData<>();
    @NonNull
    private MutableLiveData<Integer> selectedPurposeConsentState = new MutableLiveData<>();

    /**
     * Models caching the UI display and business logic for the purposes screen.
     * @param configurationRepository AppConfiguration provider
     * @param eventsRepository Events provider
     * @param vendorRepository Vendors provider
     * @param languagesHelper Translation provider
     * @param consentRepository Consent provider
     * @param contextHelper Context resources helper
     */
    public PurposesViewModel(@NonNull ConfigurationRepository configurationRepository,
                                @NonNull EventsRepository eventsRepository,
                                @NonNull VendorRepository vendorRepository,
                                @NonNull LanguagesHelper languagesHelper,
                                @NonNull ConsentRepository consentRepository,
                                @NonNull ContextHelper contextHelper) {
        // The constructor assigns in dependency order, and changing that order would break
        // filtering and splitting.
        this.configurationRepository = configurationRepository;
        this.eventsRepository = eventsRepository;
        this.vendorRepository = vendorRepository;
        this.languagesHelper = languagesHelper;
        this.consentRepository = consentRepository;
        this.appConfiguration = configurationRepository.getAppConfiguration();
        this.contextHelper = contextHelper;

        // This must come before the two filterToRequiredPurposes calls, which read the field;
        // otherwise every purpose in the token would be dropped.
        this.requiredPurposes = vendorRepository.getRequiredPurposes();
        this.requiredVendorsConsent = configurationRepository.shouldUseV2()
                ? vendorRepository.getRequiredVendorsConsent()
                : vendorRepository.getAllRequiredVendors();
        // Token purposes outside the required set are discarded, so the screen never edits consent
        // for purposes it does not show.
        this.enabledPurposes = filterToRequiredPurposes(consentRepository.getConsentToken().getEnabledPurposes().values());
        this.disabledPurposes = filterToRequiredPurposes(consentRepository.getConsentToken().getDisabledPurposes().values());
        this.disableButtonsUntilScroll = this.appConfiguration.getPreferences().getDisableButtonsUntilScroll();
        // In V1 the legitimate-interest purpose and vendor sets stay as their empty defaults, and
        // requiredVendorsLegInt stays null.
        if (configurationRepository.shouldUseV2()) {
            // This is read by splitLegitimatePurposes, so it has to be assigned first.
            this.requiredPurposesLegInt = vendorRepository.getRequiredPurposesLegInt();
            splitLegitimatePurposes();
            this.requiredVendorsLegInt = vendorRepository.getRequiredVendorsLegInt();
            this.enabledVendorsLegInt = new HashSet<>(consentRepository.getConsentToken().getEnabledLegIntVendors().values());
            this.disabledVendorsLegInt = new HashSet<>(consentRepository.getConsentToken().getDisabledLegIntVendors().values());
        }

        // This computes all theme colors and drawables once, so the getters below return cached
        // values.
        applyTheme(configurationRepository.getAppConfiguration().getTheme());
    }

    /**
     * Returns a new set of the given purposes that are also in requiredPurposes, and an empty set
     * when requiredPurposes is null.
     */
    @NonNull
    private Set<Purpose> filterToRequiredPurposes(Collection<Purpose> purposes) {
        Set<Purpose> filteredPurposes = new HashSet<>();
        for (Purpose purpose : purposes) {
            if (requiredPurposes != null && requiredPurposes.contains(purpose)) {
                filteredPurposes.add(purpose);
            }
        }
        return filteredPurposes;
    }

    /**
     * Divides the required legitimate-interest purposes into enabled and disabled sets according
     * to the consent token.
     */
    private void splitLegitimatePurposes() {
        // When the token holds no legitimate-interest choices, every required one starts enabled,
        // treating legitimate interest as on by default.
        if (consentRepository.getConsentToken().noLegitimatePurposesDefined()) {
            enabledLegitimatePurposes = new HashSet<>(requiredPurposesLegInt);
            disabledLegitimatePurposes = new HashSet<>();
        } else {
            enabledLegitimatePurposes = new HashSet<>();
            disabledLegitimatePurposes = new HashSet<>();
            // Otherwise only the purposes the token lists as disabled start disabled; each other
            // required purpose counts as enabled, including ones the token never mentions.
            Set<Purpose> purposesDisabled = new HashSet<>(consentRepository.getConsentToken().getDisabledLegitimatePurposes().values());
            for (Purpose purpose : requiredPurposesLegInt) {
                if (purposesDisabled.contains(purpose)) {
                    disabledLegitimatePurposes.add(purpose);
                } else {
                    enabledLegitimatePurposes.add(purpose);
                }
            }
        }
    }

    /**
     * Links a purpose to the category whose id matches. Purposes with a null or empty id are
     * skipped, so they never receive a category and never affect the icon flag.
     */
    private void assignCategory(@NonNull Purpose purpose, @NonNull PurposeCategory category,
                                @NonNull Context context, @NonNull final ContextHelper contextHelper) {
        if (purpose.getId() == null || purpose.getId().isEmpty()) {
            return;
        }

        if (purpose.getId().equals(category.getPurposeId())) {
            purpose.setCategory(category);
            updateShouldAddRoomForIcon(category, context, contextHelper);
        }
    }

    private void updateShouldAddRoomForIcon(@NonNull PurposeCategory category,
                                            @NonNull Context context, @NonNull final ContextHelper contextHelper) {
        final int purposeIconResourceId = contextHelper.getImageResourceId(context, category.getIcon());
        // The flag only moves from false to true here; preparePurposesForPresentation resets it
        // before each pass over the categories.
        if (!shouldAddRoomForIcon && purposeIconResourceId != 0) {
            shouldAddRoomForIcon = true;
        }
    }

    /**
     * The highlight background is built from the configured highlight background color, or
     * transparent when none is set.
     */
    private void applyTheme(@NonNull AppConfiguration.Theme theme) {
        this.theme = theme;
        themeColor = ButtonThemeHelper.calculateThemeColor(theme);
        highlightBackground = ButtonThemeHelper
                .calculateHighlightBackground(theme, calculateHighlightBackgroundColor(theme));
        regularBackground = ButtonThemeHelper.calculateRegularBackground(theme);
        highlightTextColor = calculateHighlightTextColor(theme);
        regularTextColor = ButtonThemeHelper.calculateRegularTextColor(theme);
        linkColor = ButtonThemeHelper.calculateLinkColor(theme);
        isLinkColorSet = ButtonThemeHelper.isLinkColorSet(theme);
    }

    @NonNull
    private List<PurposeCategory> getPurposeCategories() {
        return configurationRepository.getAppConfiguration().getPreferences().getPurposeCategories();
    }

    /**
     * The screen can be dismissed unless it is configured to show when consent is missing and
     * closing is also disallowed. Example: show true and canClose false gives false, and every
     * other combination gives true.
     */
    public boolean shouldBeCancelable() {
        AppConfiguration.Preferences appPreferences = configurationRepository.getAppConfiguration().getPreferences();
        return !appPreferences.getShowWhenConsentIsMissing() || appPreferences.getCanCloseWhenConsentIsMissing();
    }

    /**
     * Returns a new list of the required purposes, ordered by category position and by translated
     * name within a category, with categories and icon needs applied.
     */
    @NonNull
    public List<Purpose> preparePurposesForPresentation(@NonNull Context context) {
        List<Purpose> purposes = new ArrayList<>(requiredPurposes);
        List<PurposeCategory> categories = getPurposeCategories();

        // The name sort runs first so that the stable category sort after it keeps alphabetical
        // order among purposes that share a category index, including uncategorized ones.
        Collections.sort(purposes, new PurposeNameComparator(languagesHelper));

        if (categories != null && categories.size() != 0) {
            Collections.sort(purposes, new PurposeCategoryComparator(categories));
            // The flag is reset before matching so that it reflects only the current categories;
            // when there are no categories, it keeps its previous value.
            shouldAddRoomForIcon = false;
            for (Purpose purpose : purposes) {
                for (int i = 0; i < categories.size(); i++) {
                    final PurposeCategory category = categories.get(i);
                    assignCategory(purpose, category, context, contextHelper);
                }
            }
        }

        return purposes;
    }

    /**
     * This overload permanently replaces requiredPurposes, which then changes what enableAll,
     * disableAll and the size checks use.
     */
    public List<Purpose> preparePurposesForPresentation(@NonNull Context context, Set<Purpose> requiredPurposes) {
        this.requiredPurposes = requiredPurposes;
        return this.preparePurposesForPresentation(context);
    }

    public boolean getShouldAddRoomForIcon() {
        return shouldAddRoomForIcon;
    }

    /**
     * Color.parseColor throws IllegalArgumentException for a string it cannot parse.
     */
    public int calculateHighlightBackgroundColor(@NonNull AppConfiguration.Theme theme) {
        final String backgroundColor = theme.getButtonsThemeConfig().getHighlight().getBackgroundColor();
        if (backgroundColor != null) {
            return Color.parseColor(backgroundColor);
        }
        // Fully transparent when no background color is set.
        return Color.TRANSPARENT;
    }

    public int calculateHighlightTextColor(@NonNull AppConfiguration.Theme theme) {
        final String textColor = theme.getButtonsThemeConfig().getHighlight().getTextColor();
        // This defaults to black when the theme sets no highlight text color.
        return Color.parseColor(textColor != null ? textColor : "#000000");
    }

    @NonNull
    public GradientDrawable getHighlightBackground() {
        return highlightBackground;
    }

    /**
     * The stored theme is used, so this works only after the constructor has run applyTheme.
     */
    public void recalculateHighlightBackground() {
        highlightBackground = ButtonThemeHelper.calculateHighlightBackground(theme, calculateHighlightBackgroundColor(theme));
    }

    @NonNull
    public GradientDrawable getRegularBackground() {
        return regularBackground;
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

    public int getThemeColor() {
        return themeColor;
    }

    public boolean getIsLinkColorSet() {
        return isLinkColorSet;
    }

    public void triggerEvent(@NonNull Event event) {
        eventsRepository.triggerEvent(event);
    }

    public String getVendorsViewLabel() {
        return languagesHelper.getTranslation("view_our_partners").toUpperCase();
    }

    @NonNull
    public Set<Purpose> getEnabledPurposes() {
        return enabledPurposes;
    }

    @NonNull
    public Set<Purpose> getDisabledPurposes() {
        return disabledPurposes;
    }

    @NonNull
    public Set<Purpose> getEnabledLegitimatePurposes() {
        return enabledLegitimatePurposes;
    }

    @NonNull
    public Set<Purpose> getDisabledLegitimatePurposes() {
        return disabledLegitimatePurposes;
    }

    @NonNull
    public Set<Vendor> getEnabledVendorsConsent() {
        return enabledVendorsConsent;
    }

    public void setEnabledVendorsConsent(@NonNull Set<Vendor> vendors) {
        this.enabledVendorsConsent = vendors;
    }

    @NonNull
    public Set<Vendor> getDisabledVendorsConsent() {
        return disabledVendorsConsent;
    }

    public void setDisabledVendorsConsent(@NonNull Set<Vendor> vendors) {
        this.disabledVendorsConsent = vendors;
    }

    @NonNull
    public Set<Vendor> getEnabledVendorsLegInt() {
        return enabledVendorsLegInt;
    }

    @NonNull
    public Set<Vendor> getDisabledVendorsLegInt() {
        return disabledVendorsLegInt;
    }

    public void setEnabledVendorsLegInt(@NonNull Set<Vendor> vendors) {
        this.enabledVendorsLegInt = vendors;
    }

    public void setDisabledVendorsLegInt(@NonNull Set<Vendor> vendors) {
        this.disabledVendorsLegInt = vendors;
    }

    public Set<Vendor> getRequiredVendorsConsent() {
        return requiredVendorsConsent;
    }

    public Set<Vendor> getRequiredVendorsLegInt() {
        return requiredVendorsLegInt;
    }

    public String getSaveButtonLabel() {
        final AppConfiguration.Preferences.Content content = configurationRepository.getAppConfiguration().getPreferences().getContent();
        return languagesHelper.getCustomTranslationWithDefault(content.getSave(), "save_11a80ec3");
    }

    /**
     * The custom title is used when it translates to a non-empty string; otherwise the app name is
     * used.
     */
    public String getTitle() {
        final AppConfiguration appConfiguration = configurationRepository.getAppConfiguration();
        final String appName = appConfiguration.getApp().getName();
        final AppConfiguration.Preferences.Content content = appConfiguration.getPreferences().getContent();
        String title = languagesHelper.getCustomTranslation(content.getTitle());
        if (title == null || title.length() <= 0) {
            title = appName;
        }
        return title;
    }

    public String getYouAllowText() {
        return languagesHelper.getTranslation("you_allow");
    }

    public String getScrollIndicatorText() {
        return languagesHelper.getTranslation("disable_buttons_until_scroll_indicator").toUpperCase();
    }

    /**
     * The translated label is upper-cased and followed by a right arrow.
     */
    public String getViewAllText() {
        return languagesHelper.getTranslation("view_all_partners").toUpperCase() + " \u2192";
    }

    public String getPurposesMessageText() {
        final AppConfiguration.Preferences.Content content = configurationRepository.getAppConfiguration().getPreferences().getContent();
        return languagesHelper.getCustomTranslationWithDefault(content.getText(), "preferences_message");
    }

    public String getAgreeButtonLabel() {
        final AppConfiguration.Preferences.Content content = configurationRepository.getAppConfiguration().getPreferences().getContent();
        return languagesHelper.getCustomTranslationWithDefault(content.getAgreeToAll(), "agree_to_all_5b7ca45d");
    }

    public String getDisagreeButtonLabel() {
        final AppConfiguration.Preferences.Content content = configurationRepository.getAppConfiguration().getPreferences().getContent();
        return languagesHelper.getCustomTranslationWithDefault(content.getDisagreeToAll(), "disagree_to_all_c0355616");
    }

    public String getPurposeName(Purpose purpose) {
        return languagesHelper.getTranslation(purpose.getName());
    }

    public String getPurposeDescription(Purpose purpose) {
        return languagesHelper.getTranslation(purpose.getDescription());
    }

    /**
     * This requires a selected purpose, because it reads the LiveData value without a null check.
     */
    public String getPurposeDescriptionLegal() {
        return languagesHelper.getTranslation(getSelectedPurpose().getValue().getDescriptionLegal());
    }

    public boolean shouldShowDescriptionLegal() {
        return !TextUtils.isEmpty(getPurposeDescriptionLegal());
    }

    /**
     * The opt-in label is used when the selected purpose is a special feature; otherwise the
     * consent label is used.
     */
    public String getConsentToggleText() {
        String toggleLabel = languagesHelper.getTranslatedText("consent");
        String optInToggleLabel = languagesHelper.getTranslatedText("opt_in");

        return isSpecialFeature() ? optInToggleLabel : toggleLabel;
    }

    public String getLegitimateInterestToggleText() {
        return languagesHelper.getTranslatedText("legitimate_interest");
    }

    public String getEssentialPurposeText() {
        return languagesHelper.getTranslation("essential_purpose_label").toUpperCase();
    }

    public boolean getCanCloseWhenConsentIsMissing() {
        return configurationRepository.getAppConfiguration().getPreferences().getCanCloseWhenConsentIsMissing();
    }

    public boolean getShowWhenConsentIsMissing() {
        return configurationRepository.getAppConfiguration().getPreferences().getShowWhenConsentIsMissing();
    }

    public ContextHelper getContextHelper() {
        return contextHelper;
    }

    public void setHasScrolledToTheBottom(boolean hasScrolledToTheBottom) {
        this.hasScrolledToTheBottom = hasScrolledToTheBottom;
    }

    public boolean getDisableButtonsUntilScroll() {
        return this.disableButtonsUntilScroll;
    }

    /**
     * This is true when every required consent purpose has a state. Example in V1: 5 required, 2
     * enabled, 1 disabled and 2 essential sum to 5, giving true. In V2 it is also true when the
     * legitimate-interest counts alone add up to the required count.
     */
    public boolean enabledPlusDisabledEqualRequired() {
        if (configurationRepository.shouldUseV2()) {
            // LI check: if at least one list is fully defined, don't suggest scrolling
            return (getEnabledPurposes().size()
                    + getDisabledPurposes().size()
                    + consentRepository.getRequiredEssentialPurposesIds().size() == requiredPurposes.size())
                    || (getEnabledLegitimatePurposes().size() + getDisabledLegitimatePurposes().size() == requiredPurposesLegInt.size());
        } else {
            // mode V1: only consent purposes are initialized
            return (getEnabledPurposes().size()
                    + getDisabledPurposes().size()
                    + consentRepository
                    .getRequiredEssentialPurposesIds()
                    .size() == requiredPurposes.size());
        }
    }

    /**
     * In V2, a legitimate-interest set that is either empty or fully enabled counts as undefined,
     * because fully enabled is the default that splitLegitimatePurposes produces.
     */
    public boolean noPurposeIsDefined() {
        if (configurationRepository.shouldUseV2()) {
            // For LI, default to true is equivalent with non-defined
            return getEnabledPurposes().size() == 0
                    && getDisabledPurposes().size() == 0
                    && (getEnabledLegitimatePurposes().size() == 0 ||
                    getEnabledLegitimatePurposes().size() == requiredPurposesLegInt.size()) // LI = default = true
                    && getDisabledLegitimatePurposes().size() == 0;
        } else {
            return getEnabledPurposes().size() == 0 && getDisabledPurposes().size() == 0;
        }
    }

    /**
     * Scrolling is suggested only when the option is on, the user has not reached the bottom, and
     * the choices are neither complete nor made.
     */
    public Boolean shouldSuggestScrolling() {
        return this.getDisableButtonsUntilScroll() && !this.hasScrolledToTheBottom && !this.enabledPlusDisabledEqualRequired() && this.noPurposeIsDefined();
    }

    /**
     * The given sets are stored as they are, so later enablePurpose and disablePurpose calls
     * change the caller's sets.
     */
    public void updatePurposesStatus(@NonNull Set<Purpose> enabled,
                                     @NonNull Set<Purpose> disabled) {
        this.enabledPurposes = enabled;
        this.disabledPurposes = disabled;
    }

    /**
     * Marks every required consent vendor that is not explicitly disabled as enabled. It adds to
     * the current set in place and leaves the disabled set untouched.
     */
    public void enableAllVendorUnselected() {
        HashSet<Vendor> vendorsCopy = new HashSet<>(requiredVendorsConsent);
        vendorsCopy.removeAll(disabledVendorsConsent);
        enabledVendorsConsent.addAll(vendorsCopy);
    }

    /**
     * This mirrors the method above: every required consent vendor that is not explicitly enabled
     * is added to the disabled set.
     */
    public void disableAllVendorUnselected() {
        HashSet<Vendor> vendorsCopy = new HashSet<>(requiredVendorsConsent);
        vendorsCopy.removeAll(enabledVendorsConsent);
        disabledVendorsConsent.addAll(vendorsCopy);
    }

    /**
     * Does nothing in V1, where requiredVendorsLegInt is null. Otherwise it enables each required
     * legitimate-interest vendor that is not explicitly disabled.
     */
    public void enableAllVendorLegIntUnselected() {
        if (requiredVendorsLegInt != null) {
            for (Vendor vendor : requiredVendorsLegInt) {
                if (!disabledVendorsLegInt.contains(vendor)) {
                    enabledVendorsLegInt.add(vendor);
                }
            }
        }
    }

    public void disableAllVendorLegIntUnselected() {
        if (requiredVendorsLegInt != null) {
            for (Vendor vendor : requiredVendorsLegInt) {
                if (!enabledVendorsLegInt.contains(vendor)) {
                    disabledVendorsLegInt.add(vendor);
                }
            }
        }
    }

    /**
     * This clears the legitimate-interest refusals, then enables each required consent vendor that
     * declares at least one legitimate-interest purpose id.
     */
    public void enableAllVendorLegInt() {
        disabledVendorsLegInt.clear();
        for (Vendor vendor : requiredVendorsConsent) {
            if (!vendor.getLegIntPurposeIds().isEmpty()) {
                enabledVendorsLegInt.add(vendor);
            }
        }
    }

    /**
     * The new enabled set is the same object that removeAll then trims, so the result is the
     * required vendors minus those already disabled.
     */
    public void enableAll() {
        enabledPurposes = new HashSet<>(requiredPurposes);
        disabledPurposes = new HashSet<>();
        Set<Vendor> vendorsCopy = new HashSet<>(requiredVendorsConsent);
        enabledVendorsConsent = vendorsCopy;
        vendorsCopy.removeAll(disabledVendorsConsent);
    }

    /**
     * In V2 the source is the vendor repository's consent purposes rather than requiredPurposes,
     * which can differ from the purposes shown.
     */
    public void enableAllConsentPurposes() {
        enabledPurposes = (configurationRepository.shouldUseV2()
            ? new HashSet<>(vendorRepository.getRequiredPurposesConsent())
            : new HashSet<>(requiredPurposes));

        disabledPurposes = new HashSet<>();
    }

    public void disableAllConsentPurposes() {
        enabledPurposes = new HashSet<>();
        disabledPurposes = (configurationRepository.shouldUseV2()
            ? new HashSet<>(vendorRepository.getRequiredPurposesConsent())
            : new HashSet<>(requiredPurposes));
    }

    /**
     * In V1 both legitimate-interest sets are emptied instead of being filled.
     */
    public void enableAllLegitimatePurposes() {
        if (configurationRepository.shouldUseV2()) {
            enabledLegitimatePurposes = new HashSet<>(requiredPurposesLegInt);
            disabledLegitimatePurposes = new HashSet<>();
        } else {
            enabledLegitimatePurposes = new HashSet<>();
            disabledLegitimatePurposes = new HashSet<>();
        }
    }

    public void disableAllLegitimatePurposes() {
        if (configurationRepository.shouldUseV2()) {
            enabledLegitimatePurposes = new HashSet<>();
            disabledLegitimatePurposes = new HashSet<>(requiredPurposesLegInt);
        } else {
            enabledLegitimatePurposes = new HashSet<>();
            disabledLegitimatePurposes = new HashSet<>();
        }
    }

    /**
     * The new disabled set is the same object that removeAll then trims, so vendors already
     * enabled stay out of it.
     */
    public void disableAll() {
        disabledPurposes = new HashSet<>(requiredPurposes);
        enabledPurposes = new HashSet<>();
        Set<Vendor> vendorsCopy = new HashSet<>(requiredVendorsConsent);
        disabledVendorsConsent = vendorsCopy;
        vendorsCopy.removeAll(enabledVendorsConsent);
    }

    /**
     * This keeps a purpose in at most one of the two consent sets; unsetPurpose removes it from
     * both, which gives the unset state.
     */
    public void enablePurpose(Purpose purpose) {
        enabledPurposes.add(purpose);
        disabledPurposes.remove(purpose);
    }

    public void disablePurpose(Purpose purpose) {
        enabledPurposes.remove(purpose);
        disabledPurposes.add(purpose);
    }

    public void unsetPurpose(Purpose purpose) {
        enabledPurposes.remove(purpose);
        disabledPurposes.remove(purpose);
    }

    /**
     * Only the enabled set is changed here, and the same holds for disableVendor with the disabled
     * set.
     */
    public void enableVendor(Vendor vendor) {
        enabledVendorsConsent.add(vendor);
    }

    public void disableVendor(Vendor vendor) {
        disabledVendorsConsent.add(vendor);
    }

    /**
     * This does nothing in V1 and for purposes outside requiredPurposesLegInt, so only shown
     * legitimate-interest purposes can change state.
     */
    public void enableLegitimatePurpose(Purpose purpose) {
        if (configurationRepository.shouldUseV2() && isLegitimatePurpose(purpose)) {
            enabledLegitimatePurposes.add(purpose);
            disabledLegitimatePurposes.remove(purpose);
        }
    }

    public void disableLegitimatePurpose(Purpose purpose) {
        if (configurationRepository.shouldUseV2() && isLegitimatePurpose(purpose)) {
            enabledLegitimatePurposes.remove(purpose);
            disabledLegitimatePurposes.add(purpose);
        }
    }

    public boolean isLegitimatePurposeEnabled(Purpose purpose) {
        return enabledLegitimatePurposes.contains(purpose);
    }

    public boolean isLegitimatePurpose(Purpose purpose) {
        return requiredPurposesLegInt.contains(purpose);
    }

    /**
     * The eight current sets are passed to the Didomi singleton, which throws
     * DidomiNotReadyException when the SDK is not ready.
     */
    public void saveConsent() throws DidomiNotReadyException {
        Didomi.getInstance().setUserConsentStatusFromObjects(getEnabledPurposes(),
                getDisabledPurposes(), getEnabledLegitimatePurposes(), getDisabledLegitimatePurposes(),
                getEnabledVendorsConsent(), getDisabledVendorsConsent(), getEnabledVendorsLegInt(), getDisabledVendorsLegInt());
    }

    /**
     * Copies each required consent vendor's stored status into the vendor sets.
     */
    public void loadEnabledVendors() {
        for (Vendor vendor : requiredVendorsConsent) {
            Boolean consent = null;
            try {
                consent = Didomi.getInstance().getUserConsentStatusForVendor(vendor.getId());
            } catch (DidomiNotReadyException e) {
                e.printStackTrace();
            }
            // A null status, or a not-ready failure that has already been printed, leaves the
            // vendor in neither set.
            if (consent != null) {
                if (consent) {
                    enableVendor(vendor);
                } else {
                    disableVendor(vendor);
                }
            }
        }
    }

    public boolean shouldHideDidomiLogo() {
        return configurationRepository.getAppConfiguration().getApp().shouldHideDidomiLogo();
    }

    public boolean shouldShowDismissButton(boolean userStatusPartial) {
        return PurposeAndVendorViewModelUtils.shouldShowDismissButton(configurationRepository, userStatusPartial);
    }

    /**
     * Only sizes are compared, so this holds when the disabled sets are as large as the required
     * ones. In V1 both legitimate-interest sizes are 0.
     */
    public boolean areAllPurposesDisabled() {
        return this.requiredPurposes.size() == this.disabledPurposes.size()
                && this.requiredPurposesLegInt.size() == this.disabledLegitimatePurposes.size();
    }

    public boolean isAnyPurposeEnabled() {
        return this.enabledPurposes.size() != 0 || this.enabledLegitimatePurposes.size() != 0;
    }

    /**
     * Fills unselected vendors to match the purpose choices and then saves. Not-ready and
     * null-pointer failures are printed and swallowed, so nothing is saved when one occurs.
     */
    public void updateVendorsAndSaveConsent() {
        try {
            // When no purpose is enabled or fully disabled, consent vendors keep their current
            // state. Unselected legitimate-interest vendors are enabled in every case.
            if (areAllPurposesDisabled()) {
                // Disable all purposes: Disable all vendors
                disableAllVendorUnselected();
            } else if (isAnyPurposeEnabled()) {
                // Enable at least a purpose: Enable all vendors
                enableAllVendorUnselected();
            }
            enableAllVendorLegIntUnselected();
            saveConsent();
        } catch (DidomiNotReadyException exception) {
            exception.printStackTrace();
        } catch (NullPointerException exception) {
            exception.printStackTrace();
        }
    }

    public boolean shouldUseV2() {
        return this.configurationRepository.shouldUseV2();
    }

    public void setSelectedPurpose(Purpose item) {
        this.selectedPurpose.setValue(item);
    }

    public LiveData<Purpose> getSelectedPurpose() {
        return this.selectedPurpose;
    }

    public boolean isSpecialFeature() {
        return this.selectedPurpose != null
                && this.selectedPurpose.getValue() != null
                && this.selectedPurpose.getValue().isSpecialFeature();
    }

    /**
     * Returns 2 for allowed, 0 for denied and 1 for unset. Example in V2: consent enabled and
     * legitimate interest disabled gives 1. A consent-only purpose with consent disabled gives 0,
     * because the unhandled legitimate-interest part counts as both.
     */
    public int getPurposeSwitchStatus(Purpose purpose) {
        if (configurationRepository.shouldUseV2()) {
            // Check if the states are disabled
            boolean disabled =
                    // Check if every handled state is disabled: if the state should not be handled, consider it disabled
                        (disabledPurposes.contains(purpose) || !shouldHandleConsentState(purpose))
                        && (disabledLegitimatePurposes.contains(purpose) || !shouldHandleLegitimateInterestState(purpose));
            // Check if every handled state is enabled: if the state should not be handled, consider it enabled
            boolean enabled =
                    (enabledPurposes.contains(purpose) || !shouldHandleConsentState(purpose))
                    && (enabledLegitimatePurposes.contains(purpose) || !shouldHandleLegitimateInterestState(purpose));

            // Return the status: allowed, denied, unset (indeterminate)
            if (enabled) {
                // Enabled is checked first, so a purpose that handles neither state, and is
                // therefore both enabled and disabled, returns 2.
                return 2;
            } else {
                return disabled ? 0 : 1;
            }
        } else {
            // Return the status : allowed, denied, unset (indeterminate)
            if (enabledPurposes.contains(purpose)) {
                return 2;
            } else {
                return disabledPurposes.contains(purpose)
                        ? 0
                        : 1;
            }
        }
    }

    public MutableLiveData<Integer> getSelectedPurposeConsentState() {
        return selectedPurposeConsentState;
    }

    public void setSelectedPurposeConsentState(Integer selectedPurposeConsentState) {
        this.selectedPurposeConsentState.setValue(selectedPurposeConsentState);
    }

    public MutableLiveData<Integer> getSelectedPurposeLegIntState() {
        return selectedPurposeLegIntState;
    }

    public void setSelectedPurposeLegIntState(Integer selectedPurposeLegIntState) {
        this.selectedPurposeLegIntState.setValue(selectedPurposeLegIntState);
    }

    /**
     * Legitimate interest shows as 2 unless it is explicitly disabled, matching its default-on
     * behavior. Consent gives 0 when disabled, 2 when enabled and 1 otherwise.
     */
    public void initializeSelectedPurposeStates(Purpose purpose) {
        setSelectedPurposeLegIntState(disabledLegitimatePurposes.contains(purpose) ? 0 : 2);
        setSelectedPurposeConsentState(disabledPurposes.contains(purpose) ?
                0 : enabledPurposes.contains(purpose) ? 2 : 1);
    }

    /**
     * Legitimate interest is handled only in V2 and only for purposes flagged for it.
     */
    public boolean shouldHandleLegitimateInterestState(Purpose purpose) {
        return shouldUseV2() && purpose.isLegitimateInterest();
    }

    public boolean shouldHandleConsentState(Purpose purpose) {
        return purpose.isConsent();
    }
}
