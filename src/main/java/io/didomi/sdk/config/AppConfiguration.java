/*
 * Holds the app-level consent settings that Gson fills from the configuration JSON. They are split
 * into nested groups for the app and its vendors, the notice, the preferences screen, the theme,
 * the languages and the translated texts. Gson writes the annotated fields by reflection and
 * leaves any missing key as null. Each getter that has a default replaces that null with the
 * default and stores it, so later calls return the same object and changes made to returned
 * collections stick. A few getters do more than apply a default: essential purposes are pruned to
 * known custom purposes, custom vendor ids are prefixed once, and the notice position is narrowed
 * to two values.
 */
package io.didomi.sdk.config;

import com.google.gson.annotations.SerializedName;

import io.didomi.sdk.CustomPurpose;
import io.didomi.sdk.Vendor;
import io.didomi.sdk.common.ColorHelper;
import io.didomi.sdk.common.DidomiConstants;
import io.didomi.sdk.purpose.PurposeCategory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Root of the parsed document. Every section getter creates an empty section when its key is
 * absent, so callers can chain calls such as getApp().getVendors().getIab() without null checks at
 * any level.
 */
public class AppConfiguration {

    @SerializedName("app") private App app;
    @SerializedName("notice") private Notice notice;
    @SerializedName("preferences") private Preferences preferences;
    @SerializedName("theme") private Theme theme;
    @SerializedName("languages") private Languages languages;
    /**
     * Two-level string map taken as is from the "texts" object. getTextsConfiguration exposes it
     * as a plain Map and puts an empty HashMap in its place when the key is missing.
     */
    @SerializedName("texts") private HashMap<String, Map<String, String>> texts;

    public App getApp() {
        if (app == null) {
            app = new App();
        }
        return app;
    }

    public Notice getNotice() {
        if (notice == null) {
            notice = new Notice();
        }
        return notice;
    }

    public Preferences getPreferences() {
        if (preferences == null) {
            preferences = new Preferences();
        }
        return preferences;
    }

    public Theme getTheme() {
        if (theme == null) {
            theme = new Theme();
        }
        return theme;
    }

    public Languages getLanguages() {
        if (languages == null) {
            languages = new Languages();
        }
        return languages;
    }

    public Map<String, Map<String, String>> getTextsConfiguration() {
        if (texts == null) {
            texts = new HashMap<>();
        }
        return texts;
    }

    /**
     * App identity, legal and vendor settings. The string fields here fall back to "" rather than
     * null, and the collection fields fall back to empty collections.
     */
    public static class App {
        @SerializedName("name") private String name;
        @SerializedName("privacyPolicyURL") private String privacyPolicyURL;
        @SerializedName("vendors") private Vendors vendors;
        /**
         * These flags are boxed so that a missing key can be told apart from an explicit false.
         * Both GDPR flags default to true in their getters.
         */
        @SerializedName("gdprAppliesGlobally") private Boolean gdprAppliesGlobally;
        @SerializedName("gdprAppliesWhenUnknown") private Boolean gdprAppliesWhenUnknown;
        @SerializedName("customPurposes") private List<CustomPurpose> customPurposes;
        @SerializedName("essentialPurposes") private List<String> essentialPurposes;
        @SerializedName("logoUrl") private String logoUrl;
        @SerializedName("shouldHideDidomiLogo") private Boolean shouldHideDidomiLogo;

        public String getName() {
            if (name == null) {
                name = "";
            }
            return name;
        }

        public String getPrivacyPolicyURL() {
            if (privacyPolicyURL == null) {
                privacyPolicyURL = "";
            }
            return privacyPolicyURL;
        }

        public Vendors getVendors() {
            if (this.vendors == null) {
                this.vendors = new Vendors();
            }
            return vendors;
        }

        public boolean getGdprAppliesGlobally() {
            if (gdprAppliesGlobally == null) {
                gdprAppliesGlobally = true;
            }
            return gdprAppliesGlobally;
        }

        public boolean getGdprAppliesWhenUnknown() {
            if (gdprAppliesWhenUnknown == null) {
                gdprAppliesWhenUnknown = true;
            }

            return gdprAppliesWhenUnknown;
        }

        public List<CustomPurpose> getCustomPurposes() {
            if (customPurposes == null) {
                customPurposes = new ArrayList<>();
            }
            return customPurposes;
        }

        /**
         * Returns the stored list itself after removing, in place, every id that has no matching
         * custom purpose id. For example, with custom purposes "a" and "b", an essential list
         * ["a", "x"] becomes ["a"] and stays so for every later caller. Removal goes through the
         * iterator because removing through the list inside a for-each loop would throw
         * ConcurrentModificationException.
         */
        public List<String> getEssentialPurposes() {
            if (essentialPurposes == null) {
                essentialPurposes = new ArrayList<>();
            }
            // Filter out custom purpose ids that do not actually exist
            Iterator<String> iterator = essentialPurposes.iterator();
            while (iterator.hasNext()) {
                String purposeId = iterator.next();
                if (!hasCustomPurpose(purposeId)) {
                    iterator.remove();
                }
            }
            return essentialPurposes;
        }

        /**
         * Linear scan over getCustomPurposes(), so it also creates the empty list when none was
         * parsed. With no custom purposes, every essential id is dropped. Ids are compared with
         * equals on the custom purpose's id.
         */
        private boolean hasCustomPurpose(String purposeId){
            for (CustomPurpose customPurpose : getCustomPurposes()) {
                if (customPurpose.getId().equals(purposeId)) {
                    return true;
                }
            }
            return false;
        }

        public String getLogoUrl() {
            if (logoUrl == null) {
                logoUrl = "";
            }
            return logoUrl;
        }

        /**
         * Returns a Boolean object rather than a primitive, but the null check above guarantees it
         * is non-null from here on.
         */
        public Boolean shouldHideDidomiLogo() {
            if (shouldHideDidomiLogo == null) {
                shouldHideDidomiLogo = false;
            }
            return shouldHideDidomiLogo;
        }

        public static class Vendors {
            @SerializedName("iab") private IABVendors iab;
            @SerializedName("didomi") private Set<String> didomi;
            @SerializedName("custom") private Set<Vendor> custom;

            /**
             * Transient, so Gson neither reads nor writes it. It guards prefixCustomVendors so
             * that repeated getCustom() calls on the same Vendors object prefix each id only once.
             */
            private transient boolean customPrefixed = false; // we need to make sure we've done it only once

            /**
             * Prefix the IDs of the custom vendors
             */
            private void prefixCustomVendors() {
                // Example: a custom vendor with id "abc" becomes "c:abc" in namespace "custom" on
                // the first getCustom() call. Without this flag, a second call would turn it into
                // "c:c:abc".
                if(!customPrefixed) {
                    // Creating the empty set here means getCustom() never returns null, and the
                    // flag is still set so the loop is not repeated.
                    if (custom == null) {
                        custom = new HashSet<>();
                    }
                    for (Vendor vendor : custom) {
                        // The change is made on the Vendor objects held in the set, so any code
                        // that already holds those objects sees the prefixed id and the new
                        // namespace.
                        vendor.setId("c:" + vendor.getId());
                        vendor.setNamespace("custom");
                    }
                    customPrefixed = true;
                }
            }

            public Set<Vendor> getCustom() {
                prefixCustomVendors();
                return custom;
            }

            public Set<String> getDidomi() {
                if (didomi == null) {
                    didomi = new HashSet<>();
                }
                return didomi;
            }

            /**
             * With no "iab" key, the defaults are: all vendors on, no forced update, timeout null
             * (read as 0), empty include and exclude sets, and no version, so shouldUseV2() is
             * false. testDownloadGVL is not passed and is left null, which its getter turns into
             * false.
             */
            public IABVendors getIab() {
                if (iab == null) {
                    iab = new IABVendors(true, false, null, new HashSet<String>(), new HashSet<String>(), null);
                }
                return iab;
            }

            public static class IABVendors {
                @SerializedName("all") private Boolean all;
                @SerializedName("requireUpdatedGVL") private Boolean requireUpdatedGVL;
                @SerializedName("updateGVLTimeout") private Integer updateGVLTimeout;
                @SerializedName("include") private Set<String> include;
                @SerializedName("exclude") private Set<String> exclude;
                @SerializedName("version") private Integer version;
                @SerializedName("testDownloadGVL") private Boolean testDownloadGVL;

                /**
                 * Gson does not call a constructor with arguments, so this one only serves the
                 * default built in getIab(). Parsed instances get their values straight from the
                 * JSON fields.
                 */
                public IABVendors(Boolean all, Boolean requireUpdatedGVL, Integer updateGVLTimeout,
                                  Set<String> include, Set<String> exclude, Integer version) {
                    this.all = all;
                    this.requireUpdatedGVL = requireUpdatedGVL;
                    this.updateGVLTimeout = updateGVLTimeout;
                    this.include = include;
                    this.exclude = exclude;
                    this.version = version;
                }

                public boolean getAll() {
                    if (all == null) {
                        all = true;
                    }
                    return all;
                }

                public boolean getRequireUpdatedGVL() {
                    if (requireUpdatedGVL == null) {
                        requireUpdatedGVL = false;
                    }
                    return requireUpdatedGVL;
                }

                /**
                 * ConfigurationRepository multiplies this value by 1000 before passing it to
                 * RemoteFile; for example, 10 becomes 10000. A missing value gives 0.
                 */
                public int getUpdateGVLTimeout() {
                    if (updateGVLTimeout == null) {
                        updateGVLTimeout = 0;
                    }
                    return updateGVLTimeout;
                }

                public Set<String> getInclude() {
                    if (this.include == null) {
                        this.include = new HashSet<>();
                    }
                    return this.include;
                }

                public Set<String> getExclude() {
                    if (this.exclude == null) {
                        this.exclude = new HashSet<>();
                    }
                    return this.exclude;
                }

                /**
                 * Unlike the other getters here, this one applies no default and returns null when
                 * no version was given.
                 */
                public Integer getVersion() {
                    return version;
                }

                /**
                 * True only for a non-null version equal to TCF_VERSION_2. The null check comes
                 * first, so a missing version yields false. ConfigurationRepository uses this
                 * result to pick the v1 or v2 parsers and file names.
                 */
                public boolean shouldUseV2() {
                    return version != null && version == DidomiConstants.TCF_VERSION_2;
                }

                /**
                 * ConfigurationRepository reads this flag to choose between downloading the IAB
                 * vendor list and reading the bundled asset. It defaults to false, which means the
                 * bundled file is used.
                 */
                public boolean shouldTestDownloadGVL() {
                    if (this.testDownloadGVL == null) {
                        this.testDownloadGVL = false;
                    }

                    return this.testDownloadGVL;
                }
            }
        }
    }

    public static class Notice {
        @SerializedName("daysBeforeShowingAgain") private Integer daysBeforeShowingAgain;
        @SerializedName("enable") private Boolean enable;
        @SerializedName("content") private Content content;
        @SerializedName("position") private String position;

        public Integer getDaysBeforeShowingAgain() {
            if (daysBeforeShowingAgain == null) {
                daysBeforeShowingAgain = 0;
            }
            return daysBeforeShowingAgain;
        }

        public boolean isEnabled() {
            if (enable == null) {
                enable = true;
            }
            return enable;
        }

        /**
         * Only "bottom" is kept. Null or any other value, for example "top", is replaced by
         * "popup" and stored, so after this call the field holds one of those two strings.
         */
        public String getPosition() {
            if (position == null || !position.equals("bottom")) {
                position = "popup";
            }
            return position;
        }

        public Content getContent() {
            if (content == null) {
                content = new Content();
            }
            return content;
        }

        public static class Content {
            /**
             * The JSON key "dismiss" fills the agree-button label, so the key and the field name
             * differ. Each map is returned as parsed, with an empty map in place of a missing one.
             */
            @SerializedName("notice") private Map<String, String> noticeText;
            @SerializedName("dismiss") private Map<String, String> agreeButtonLabel;
            @SerializedName("learnMore") private Map<String, String> learnMoreButtonLabel;

            public Map<String, String> getNoticeText() {
                if (noticeText == null) {
                    noticeText = new HashMap<>();
                }
                return noticeText;
            }

            public Map<String, String> getAgreeButtonLabel() {
                if (agreeButtonLabel == null) {
                    agreeButtonLabel = new HashMap<>();
                }
                return agreeButtonLabel;
            }

            public Map<String, String> getLearnMoreButtonLabel() {
                if (learnMoreButtonLabel == null) {
                    learnMoreButtonLabel = new HashMap<>();
                }
                return learnMoreButtonLabel;
            }
        }
    }

    public static class Theme {
        @SerializedName("color") private String color;
        @SerializedName("linkColor") private String linkColor;
        @SerializedName("buttons") private ButtonsThemeConfig buttons;
        /**
         * Transient, so it is never read from the JSON. It is filled lazily by getTextOnColor().
         */
        private transient String textOnColor;

        public String getColor() {
            if (color == null) {
                color = "#05687b";
            }
            return color;
        }

        /**
         * Returns a text color to be used on top of the #getColor() color, depending on its value
         */
        public String getTextOnColor() {
            // Computed once from getColor(), which may itself apply the "#05687b" default, and
            // then cached. The result is whatever ColorHelper.getOppositeColorString returns for
            // that color string.
            if (textOnColor == null) {
                textOnColor = ColorHelper.getOppositeColorString(getColor());
            }
            return textOnColor;
        }

        public String getLinkColor() {
            if (linkColor == null) {
                linkColor = "#05687b";
            }

            return linkColor;
        }

        public ButtonsThemeConfig getButtonsThemeConfig() {
            if (buttons == null) {
                buttons = new ButtonsThemeConfig();
            }
            return buttons;
        }

        /**
         * Regular and highlighted buttons each get their own ButtonTheme. A missing group becomes
         * an empty ButtonTheme, whose colors are null.
         */
        public static class ButtonsThemeConfig {
            @SerializedName("regularButtons") private ButtonTheme regularButtons;
            @SerializedName("highlightButtons") private ButtonTheme highlightButtons;

            public ButtonTheme getRegular() {
                if (regularButtons == null) {
                    regularButtons = new ButtonTheme();
                }
                return regularButtons;
            }

            public ButtonTheme getHighlight() {
                if (highlightButtons == null) {
                    highlightButtons = new ButtonTheme();
                }
                return highlightButtons;
            }

            /**
             * The colors here have no default and may be null, so callers must handle a missing
             * value. Only the border width and radius fall back to the string "0".
             */
            public static class ButtonTheme {
                @SerializedName("backgroundColor") private String backgroundColor;
                @SerializedName("textColor") private String textColor;
                @SerializedName("borderColor") private String borderColor;
                @SerializedName("borderWidth") private String borderWidth;
                @SerializedName("borderRadius") private String borderRadius;

                public String getBackgroundColor() {
                    return backgroundColor;
                }

                public String getTextColor() {
                    return textColor;
                }

                public String getBorderColor() {
                    return borderColor;
                }

                public String getBorderWidth() {
                    if (borderWidth == null) {
                        borderWidth = "0";
                    }
                    return borderWidth;
                }

                public String getBorderRadius() {
                    if (borderRadius == null) {
                        borderRadius = "0";
                    }
                    return borderRadius;
                }
            }
        }
    }

    public static class Languages {
        @SerializedName("enabled") private Set<String> enabled;
        @SerializedName("default") private String defaultLanguage;

        public Set<String> getEnabled() {
            if (enabled == null) {
                enabled = new HashSet<>();
            }
            return enabled;
        }

        /**
         * Defaults to "en" when no default is given. That value is not added to the set returned
         * by getEnabled(), which is empty when absent.
         */
        public String getDefaultLanguage() {
            if (defaultLanguage == null) {
                defaultLanguage = "en";
            }
            return defaultLanguage;
        }
    }

    public static class Preferences {
        @SerializedName("showWhenConsentIsMissing") private Boolean showWhenConsentIsMissing;
        @SerializedName("canCloseWhenConsentIsMissing") private Boolean canCloseWhenConsentIsMissing;
        @SerializedName("content") private Content content;
        @SerializedName("categories") private List<PurposeCategory> categories;
        @SerializedName("disableButtonsUntilScroll") private Boolean disableButtonsUntilScroll;

        public boolean getShowWhenConsentIsMissing() {
            if (showWhenConsentIsMissing == null) {
                showWhenConsentIsMissing = false;
            }
            return showWhenConsentIsMissing;
        }

        /**
         * Unlike showWhenConsentIsMissing, which defaults to false, this flag defaults to true.
         */
        public boolean getCanCloseWhenConsentIsMissing() {
            if (canCloseWhenConsentIsMissing == null) {
                canCloseWhenConsentIsMissing = true;
            }
            return canCloseWhenConsentIsMissing;
        }

        public Content getContent() {
            if (content == null) {
                content = new Content();
            }
            return content;
        }

        /**
         * The parsed category list is returned directly, with an empty list when the key is
         * absent.
         */
        public List<PurposeCategory> getPurposeCategories() {
            if (categories == null) {
                categories = new ArrayList<>();
            }
            return categories;
        }

        public boolean getDisableButtonsUntilScroll() {
            if (disableButtonsUntilScroll == null) {
                disableButtonsUntilScroll = false;
            }
            return disableButtonsUntilScroll;
        }

        /**
         * Unlike the notice Content class, these getters apply no default, so each one returns
         * null when its key is missing from the JSON.
         */
        public static class Content {
            @SerializedName("agreeToAll") private Map<String, String> agreeToAll;
            @SerializedName("disagreeToAll") private Map<String, String> disagreeToAll;
            @SerializedName("save") private Map<String, String> save;
            @SerializedName("text") private Map<String, String> text;
            @SerializedName("title") private Map<String, String> title;
            @SerializedName("textVendors") private Map<String, String> textVendors;
            @SerializedName("subTextVendors") private Map<String, String> subTextVendors;

            public Map<String, String> getAgreeToAll() {
                return agreeToAll;
            }

            public Map<String, String> getDisagreeToAll() {
                return disagreeToAll;
            }

            public Map<String, String> getSave() {
                return save;
            }

            public Map<String, String> getText() {
                return text;
            }

            public Map<String, String> getTitle() {
                return title;
            }

            public Map<String, String> getTextVendors() {
                return textVendors;
            }

            public Map<String, String> getSubTextVendors() {
                return subTextVendors;
            }
        }
    }
}
