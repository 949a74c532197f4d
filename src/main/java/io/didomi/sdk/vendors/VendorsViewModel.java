/*
 * Backs the vendor selection screen: it holds the user's per-vendor choices and derives switch
 * states, texts and theme values from them. Consent choices are kept in two sets (enabled and
 * disabled); a vendor in neither set is unspecified. Legitimate-interest choices are kept in two
 * sets of their own. Call initVendorsIfNeeded once with the saved choices. After that, switch
 * changes go through handleVendorSwitchChanged or updateAllVendors, and getVendorSwitchStatus and
 * the allVendors checks read the sets back. Which of the two choice kinds applies to a vendor
 * depends on shouldUseV2 and on the vendor's purpose lists. The selected vendor and its two states
 * are exposed as LiveData for the vendor detail view.
 */
package io.didomi.sdk.vendors;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import io.didomi.sdk.LanguagesHelper;
import io.didomi.sdk.Purpose;
import io.didomi.sdk.R;
import io.didomi.sdk.Vendor;
import io.didomi.sdk.VendorRepository;
import io.didomi.sdk.common.ButtonThemeHelper;
import io.didomi.sdk.common.PurposeAndVendorViewModelUtils;
import io.didomi.sdk.config.AppConfiguration;
import io.didomi.sdk.config.ConfigurationRepository;
import io.didomi.sdk.events.Event;
import io.didomi.sdk.events.EventsRepository;
import io.didomi.sdk.purpose.PurposeNameComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class VendorsViewModel extends ViewModel {

    private ConfigurationRepository configurationRepository;
    /**
     * The two consent sets are kept disjoint by the consent setters and enable/disable helpers,
     * which is what gives consent three states (0 disabled, 1 unspecified, 2 enabled).
     */
    private Set<Vendor> enabledVendorsConsent = new HashSet<>();
    private Set<Vendor> disabledVendorsConsent = new HashSet<>();
    private Set<Vendor> enabledVendorsLegInt = new HashSet<>();
    private Set<Vendor> disabledVendorsLegInt = new HashSet<>();
    private GradientDrawable highlightBackground;
    private int highlightTextColor;
    private int themeColor;
    private int linkColor;
    private boolean linkColorSet;
    private VendorRepository vendorRepository;
    private EventsRepository eventsRepository;
    private LanguagesHelper languagesHelper;
    /**
     * A sorted copy of the repository's required vendors; every bulk operation and the "all
     * enabled/disabled" checks iterate over this list.
     */
    private List<Vendor> allRequiredVendors;
    /**
     * Set by the first initVendorsIfNeeded call so later calls cannot overwrite choices made on
     * this screen.
     */
    private boolean vendorsInitialized;
    private MutableLiveData<Vendor> selectedVendor = new MutableLiveData<>();
    private MutableLiveData<Integer> selectedVendorConsentState = new MutableLiveData<>();
    private MutableLiveData<Integer> selectedVendorLegIntState = new MutableLiveData<>();

    public VendorsViewModel(ConfigurationRepository configurationRepository, VendorRepository vendorRepository, EventsRepository eventsRepository, LanguagesHelper languagesHelper) {
        this.configurationRepository = configurationRepository;
        this.vendorRepository = vendorRepository;
        this.eventsRepository = eventsRepository;
        this.languagesHelper = languagesHelper;
        allRequiredVendors = new ArrayList<>(vendorRepository.getAllRequiredVendors());

        // Names are compared ignoring case, so "abc" and "Abd" sort together.
        Collections.sort(allRequiredVendors, (v1, v2) -> v1.getName().compareToIgnoreCase(v2.getName()));

        // Theme values are computed once here; later changes to the configuration's theme are not
        // reflected in the getters below.
        applyTheme(configurationRepository.getAppConfiguration().getTheme());
    }

    private void applyTheme(AppConfiguration.Theme theme) {
        themeColor = ButtonThemeHelper.calculateThemeColor(theme);
        highlightBackground = ButtonThemeHelper.calculateHighlightBackground(theme);
        highlightTextColor = ButtonThemeHelper.calculateHighlightTextColor(theme);
        linkColor = ButtonThemeHelper.calculateLinkColor(theme);
        linkColorSet = ButtonThemeHelper.isLinkColorSet(theme);
    }

    /**
     * May return null for an unknown id; the description builders skip such ids.
     */
    private Purpose findPurpose(String id) {
        return vendorRepository.getPurpose(id);
    }

    public MutableLiveData<Integer> getSelectedVendorConsentState() {
        return selectedVendorConsentState;
    }

    public void setSelectedVendorConsentState(Integer state) {
        selectedVendorConsentState.setValue(state);
    }

    public void initializeSelectedVendorStates(Vendor selectedVendor) {
        // Legitimate interest has only two states here: 0 if the vendor is in the disabled set,
        // else 2. Consent uses 0 for disabled, 2 for enabled and 1 when the vendor is in neither
        // set.
        setSelectedVendorLegIntState(disabledVendorsLegInt.contains(selectedVendor) ? 0 : 2);
        setSelectedVendorConsentState(
                disabledVendorsConsent.contains(selectedVendor) ?
                        0 :
                        enabledVendorsConsent.contains(selectedVendor) ? 2 : 1);
    }

    public MutableLiveData<Integer> getSelectedVendorLegIntState() {
        return selectedVendorLegIntState;
    }

    public void setSelectedVendorLegIntState(Integer state) {
        selectedVendorLegIntState.setValue(state);
    }

    public MutableLiveData<Vendor> getSelectedVendor() {
        return selectedVendor;
    }

    public void setSelectedVendor(Vendor vendor) {
        selectedVendor.setValue(vendor);
    }

    /**
     * Only the first call has any effect, and null arguments leave the matching set empty. Because
     * enabled consent is applied before disabled consent, a vendor present in both input sets ends
     * up only in the disabled set.
     */
    public void initVendorsIfNeeded(Set<Vendor> enabledVendorsConsent, Set<Vendor> disabledVendorsConsent,
                                    Set<Vendor> enabledVendorsLegInt, Set<Vendor> disabledVendorsLegInt) {
        if (!vendorsInitialized) {
            if (enabledVendorsConsent != null) {
                setEnabledVendorsConsent(enabledVendorsConsent);
            }
            if (disabledVendorsConsent != null) {
                setDisabledVendorsConsent(disabledVendorsConsent);
            }
            if (enabledVendorsLegInt != null) {
                setEnabledVendorsLegInt(enabledVendorsLegInt);
            }
            if (disabledVendorsLegInt != null) {
                setDisabledVendorsLegInt(disabledVendorsLegInt);
            }

            vendorsInitialized = true;
        }
    }

    public GradientDrawable getHighlightBackground() {
        return highlightBackground;
    }

    public int getHighlightTextColor() {
        return highlightTextColor;
    }

    public int getThemeColor() {
        return themeColor;
    }

    public int getLinkColor() {
        return linkColor;
    }

    public boolean getIsLinkColorSet() {
        return linkColorSet;
    }

    public Spanned getText() {
        String text = languagesHelper.getCustomTranslation(configurationRepository.getAppConfiguration().getPreferences().getContent().getTextVendors());
        return Html.fromHtml(text);
    }

    public Spanned getSubText() {
        String text = languagesHelper.getCustomTranslation(configurationRepository.getAppConfiguration().getPreferences().getContent().getSubTextVendors());
        return Html.fromHtml(text);
    }

    public AppConfiguration.Theme getTheme() {
        return configurationRepository.getAppConfiguration().getTheme();
    }

    public void triggerEvent(Event event) {
        eventsRepository.triggerEvent(event);
    }

    public String getAllVendorsText() {
        // The count is the size of the required-vendor list, e.g. 12 vendors gives the
        // "all_partners" translation followed by " (12)".
        return languagesHelper.getTranslation("all_partners") + " (" + allRequiredVendors.size() + ")";
    }

    public CharSequence getVendorNameWithTag(Context context, Vendor vendor, Bitmap iabTagLeft, Bitmap iabTagRight) {
        String vendorName = vendor.getName();
        if (vendor.isIABVendor()) {
            // For a name of length 3, the text is the name, a space, then the tag string. The left
            // image covers the space at [3, 4) and the right image covers the tag from index 4 to
            // the end.
            SpannableString ss = new SpannableString(vendorName + " " + context.getResources().getString(R.string.iab_tag));
            ss.setSpan(new ImageSpan(context, iabTagLeft), vendorName.length(), vendorName.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new ImageSpan(context, iabTagRight), vendorName.length() + 1, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return ss;
        }

        return vendorName;
    }

    @Nullable
    public String[] getConsentDataProcessingDescription(Vendor vendor) {
        // Purpose ids that the repository cannot resolve are dropped; if none remain the method
        // returns null instead of an empty description.
        List<Purpose> purposes = new ArrayList<>();
        for (String purposeId : vendor.getPurposeIds()) {
            Purpose purpose = findPurpose(purposeId);
            if (purpose != null) {
                purposes.add(purpose);
            }
        }

        if (purposes.size() == 0) {
            return null;
        }

        String title = getConsentDataProcessingTitle();

        StringBuilder description = new StringBuilder();
        // Purposes are sorted with the language helper's comparator, then each translated name is
        // written on its own line, with a trailing newline after the last one too.
        Collections.sort(purposes, new PurposeNameComparator(languagesHelper));
        for (Purpose purpose : purposes) {
            description.append(languagesHelper.getTranslation(purpose.getName()));
            description.append("\n");
        }

        return new String[]{title, description.toString()};
    }

    public String getConsentDataProcessingTitle() {
        return languagesHelper.getTranslation("data_processing_based_consent");
    }


    @Nullable
    public String[] getLegitimateInterestDataProcessingDescription(Vendor vendor) {
        // Same shape as the consent description, but built from the legitimate-interest purpose
        // ids under its own title key.
        List<Purpose> purposes = new ArrayList<>();
        for (String purposeId : vendor.getLegIntPurposeIds()) {
            Purpose purpose = findPurpose(purposeId);
            if (purpose != null) {
                purposes.add(purpose);
            }
        }

        if (purposes.size() == 0) {
            return null;
        }

        String title = languagesHelper.getTranslation("data_processing_based_legitimate_interest");

        StringBuilder description = new StringBuilder();
        Collections.sort(purposes, new PurposeNameComparator(languagesHelper));
        for (Purpose purpose : purposes) {
            description.append(languagesHelper.getTranslation(purpose.getName()));
            description.append("\n");
        }

        return new String[]{title, description.toString()};
    }

    public String getPrivacyPolicyDisclaimer(Vendor vendor) {
        boolean isIabVendor = vendor.isIABVendor();
        String disclaimerKey = isIabVendor
                ? "iab_vendor_disclaimer"
                : "non_iab_vendor_disclaimer";

        // The translation for the chosen key has these placeholders replaced; the extra policy URL
        // macro is added only for vendors flagged by isIABVendor.
        Map<String, String> macros = new HashMap<>();
        macros.put("{name}", vendor.getName());
        macros.put("{policyUrl}", vendor.getPrivacyPolicyUrl());
        if (isIabVendor) {
            macros.put("{IABPolicyUrl}", "https://iabeurope.eu/transparency-consent-framework/");
        }

        return languagesHelper.getTranslation(disclaimerKey, macros);
    }

    public String getTitle() {
        return languagesHelper.getTranslation("select_partners");
    }

    public String getSaveButtonLabel() {
        return languagesHelper.getTranslation("save_11a80ec3");
    }

    /**
     * Replaces the enabled set with a copy and removes the same vendors from the disabled set, so
     * the two consent sets stay disjoint.
     */
    public void setEnabledVendorsConsent(Set<Vendor> vendors) {
        enabledVendorsConsent = new HashSet<>(vendors);
        for (Vendor vendor : vendors) {
            disabledVendorsConsent.remove(vendor);
        }
    }

    public Set<Vendor> getEnabledVendorsConsent() {
        return enabledVendorsConsent;
    }

    /**
     * Mirror of setEnabledVendorsConsent: the given vendors leave the enabled set.
     */
    public void setDisabledVendorsConsent(Set<Vendor> vendors) {
        disabledVendorsConsent = new HashSet<>(vendors);
        for (Vendor vendor : vendors) {
            enabledVendorsConsent.remove(vendor);
        }
    }

    /**
     * The given set is stored as is, not copied, and nothing is removed from the opposite
     * legitimate-interest set; later enable, disable and clear calls modify the caller's set.
     */
    public void setEnabledVendorsLegInt(Set<Vendor> vendors) {
        enabledVendorsLegInt = vendors;
    }

    public void setDisabledVendorsLegInt(Set<Vendor> vendors) {
        disabledVendorsLegInt = vendors;
    }

    public Set<Vendor> getDisabledVendorsConsent() {
        return disabledVendorsConsent;
    }

    public Set<Vendor> getEnabledVendorsLegInt() {
        return enabledVendorsLegInt;
    }

    public Set<Vendor> getDisabledVendorsLegInt() {
        return disabledVendorsLegInt;
    }

    /**
     * All four sets are cleared first, so the result depends only on vendorState. For example,
     * with state 1 handled vendors get no consent entry (unspecified) but are added to the enabled
     * legitimate-interest set, because any state other than 0 counts as enabled there.
     */
    public void updateAllVendors(int vendorState) {
        enabledVendorsConsent.clear();
        disabledVendorsConsent.clear();
        enabledVendorsLegInt.clear();
        disabledVendorsLegInt.clear();

        for (Vendor v : allRequiredVendors) {
            if (shouldHandleConsentState(v)) {
                if (vendorState == 0) {
                    disabledVendorsConsent.add(v);
                } else if (vendorState == 2) {
                    enabledVendorsConsent.add(v);
                }
            }

            if (shouldHandleLegitimateInterestState(v)) {
                if (vendorState == 0) {
                    disabledVendorsLegInt.add(v);
                } else {
                    enabledVendorsLegInt.add(v);
                }
            }
        }
    }

    public void disableVendor(Vendor vendor) {
        enabledVendorsConsent.remove(vendor);
        disabledVendorsConsent.add(vendor);
    }

    /**
     * A vendor blocks "all enabled" if it has handled consent that is not explicitly enabled, or
     * handled legitimate interest that is explicitly disabled. An unspecified consent therefore
     * counts as not enabled.
     */
    public boolean allVendorsEnabled() {
        for (Vendor v : allRequiredVendors) {
            if ((shouldHandleConsentState(v) && !enabledVendorsConsent.contains(v))
                    || (shouldHandleLegitimateInterestState(v) && disabledVendorsLegInt.contains(v))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Here both kinds must be explicitly disabled; a vendor absent from the disabled
     * legitimate-interest set blocks the result.
     */
    public boolean allVendorsDisabled() {
        for (Vendor v : allRequiredVendors) {
            if ((shouldHandleConsentState(v) && !disabledVendorsConsent.contains(v))
                    || (shouldHandleLegitimateInterestState(v) && !disabledVendorsLegInt.contains(v))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Looks only at consent; legitimate-interest choices do not affect this result.
     */
    public boolean vendorIsEnabled(Vendor vendor) {
        return enabledVendorsConsent.contains(vendor);
    }

    public void enableVendor(Vendor vendor) {
        enabledVendorsConsent.add(vendor);
        disabledVendorsConsent.remove(vendor);
    }

    public void enableVendorLegInt(Vendor vendor) {
        disabledVendorsLegInt.remove(vendor);
        enabledVendorsLegInt.add(vendor);
    }

    public void disableVendorLegInt(Vendor vendor) {
        enabledVendorsLegInt.remove(vendor);
        disabledVendorsLegInt.add(vendor);
    }

    public void unsetVendor(Vendor vendor) {
        enabledVendorsConsent.remove(vendor);
        disabledVendorsConsent.remove(vendor);
    }

    public List<Vendor> getAllRequiredVendors() {
        return allRequiredVendors;
    }

    public boolean shouldHideDidomiLogo() {
        return configurationRepository.getAppConfiguration().getApp().shouldHideDidomiLogo();
    }

    /**
     * Each kind is updated only if it applies to the vendor, so a vendor without
     * legitimate-interest purposes never enters those sets.
     */
    public void handleVendorSwitchChanged(Vendor vendor, int state) {
        // Set all the user choices to match the corresponding switch state for that vendor
        if (state == 0) { // Disabled state
            if (shouldHandleConsentState(vendor)) {
                disableVendor(vendor);
            }

            if (shouldHandleLegitimateInterestState(vendor)) {
                disableVendorLegInt(vendor);
            }
        } else if (state == 1) { // Unspecified state
            if (shouldHandleConsentState(vendor)) {
                unsetVendor(vendor);
            }

            if (shouldHandleLegitimateInterestState(vendor)) {
                enableVendorLegInt(vendor);
            }
        } else if (state == 2) { // Enabled state
            if (shouldHandleConsentState(vendor)) {
                enableVendor(vendor);
            }

            if (shouldHandleLegitimateInterestState(vendor)) {
                enableVendorLegInt(vendor);
            }
        }
    }

    /**
     * A kind that does not apply to the vendor counts as satisfied in both checks. For example,
     * with v2 on, a vendor with only consent purposes and no consent entry fails both checks and
     * gets 1. The same vendor in the enabled consent set gets 2. A vendor to which neither kind
     * applies always gets 2.
     */
    public int getVendorSwitchStatus(Vendor vendor) {
        // Compute the switch status from the user choices for each vendor
        if ((enabledVendorsConsent.contains(vendor) || !shouldHandleConsentState(vendor))
                && (!disabledVendorsLegInt.contains(vendor) || !shouldHandleLegitimateInterestState(vendor))) {
            return 2;
        } else if ((disabledVendorsConsent.contains(vendor) || !shouldHandleConsentState(vendor))
                && (disabledVendorsLegInt.contains(vendor) || !shouldHandleLegitimateInterestState(vendor))) {
            return 0;
        }

        return 1;
    }

    public boolean shouldHandleLegitimateInterestState(Vendor vendor) {
        // Legitimate interest applies only under v2 and only for vendors with at least one
        // legitimate-interest purpose.
        return shouldUseV2() && !vendor.getLegIntPurposeIds().isEmpty();
    }

    public boolean shouldHandleConsentState(Vendor vendor) {
        // Without v2 consent always applies; with v2 it applies only to vendors with at least one
        // consent purpose id.
        return !shouldUseV2() || !vendor.getPurposeIds().isEmpty();
    }

    public boolean getCanCloseWhenConsentIsMissing() {
        return configurationRepository.getAppConfiguration().getPreferences().getCanCloseWhenConsentIsMissing();
    }

    public boolean shouldShowDismissButton(boolean isUserStatusPartial) {
        return PurposeAndVendorViewModelUtils.shouldShowDismissButton(configurationRepository, isUserStatusPartial);
    }

    public boolean shouldUseV2() {
        // Read from the configuration on each call, so every shouldHandle check reflects the
        // current configuration.
        return configurationRepository.getAppConfiguration().getApp().getVendors().getIab().shouldUseV2();
    }
}
