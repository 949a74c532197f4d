/*
 * Picks the language for consent texts and resolves display strings from three sources. The first
 * is per-language text maps from the app configuration. The second is the SDK's bundled
 * translations for the selected and default languages. The third is a set of macros substituted
 * into each string. The constructor gathers the text maps, chooses userLanguage through
 * getSelectedLanguage, loads both translations and builds the macros; updateSelectedLanguage and
 * resetLanguage rebuild the same state. getTranslatedText tries the sources in a fixed order and
 * ends with the key itself, so a missing text yields the key rather than null.
 */
package io.didomi.sdk;

import android.support.annotation.Nullable;

import io.didomi.sdk.config.AppConfiguration;
import io.didomi.sdk.config.ConfigurationRepository;
import io.didomi.sdk.config.SDKConfiguration;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class LanguagesHelper {

    /**
     * Cached language code; null means none has been chosen yet, and getSelectedLanguage fills it
     * on first call.
     */
    private String userLanguage = null;
    private String defaultLanguage;
    private SDKConfiguration.Languages.Translation selectedTranslation;
    private SDKConfiguration.Languages.Translation defaultTranslation;
    private ConfigurationRepository configurationRepository;
    private HashMap<String, String> macros;
    private Map<String, Map<String, String>> contentTexts;
    private Map<String, Map<String, String>> configuredTexts;
    /**
     * Maps a text key such as "notice.content.notice" to its texts by language code; getText and
     * getTranslatedText read from it.
     */
    private Map<String, Map<String, String>> textsByKey;

    public LanguagesHelper(ConfigurationRepository configurationRepository) {
        this.configurationRepository = configurationRepository;
        this.contentTexts = buildContentTexts();
        this.configuredTexts = configurationRepository.getAppConfiguration().getTextsConfiguration();
        // textsByKey and contentTexts become the same map object, and putAll then writes the
        // configured texts into it, so a configured key replaces notice or preferences content
        // under the same key.
        textsByKey = contentTexts;
        textsByKey.putAll(configuredTexts);
        // Runs before the translations load because it sets userLanguage, which decides which
        // translation is selected.
        String selectedLanguage = getSelectedLanguage();
        defaultLanguage = configurationRepository.getAppConfiguration().getLanguages().getDefaultLanguage();
        // Both loads share one try, so if the selected language has no SDK translation the default
        // one is not loaded either and defaultTranslation stays null; getTranslatedText then
        // catches the resulting failure and returns the key.
        try {
            selectedTranslation = loadTranslationsForLocale(selectedLanguage);
            defaultTranslation = loadTranslationsForLocale(defaultLanguage);
        } catch (Exception exception) {
            Log.e("Unable to load the translations for the selected language", exception);
        }

        macros = buildMacros();
    }

    /**
     * For each macro the '%'-prefixed form is replaced before the bare form, so no stray '%' is
     * left behind, e.g. "See %{privacyPolicyURL}" becomes "See " followed by the URL; macros are
     * applied in the map's iteration order.
     */
    public static String replaceMacros(String text, Map<String, String> macros) {
        if (text == null) {
            // No text in that language: getTranslatedText then falls back to the next source
            return null;
        }
        String result = text;
        for (Map.Entry<String, String> entry : macros.entrySet()) {
            // Replace both the '%'-prefixed and the plain form of each macro
            result = result.replace("%" + entry.getKey(), entry.getValue())
                    .replace(entry.getKey(), entry.getValue());
        }
        return result;
    }

    /**
     * Both spellings of the app-name macro map to the same name, so templates using either form
     * resolve to it.
     */
    private HashMap<String, String> buildMacros() {
        HashMap<String, String> macros = new HashMap<>();
        AppConfiguration.App appConfig = configurationRepository.getAppConfiguration().getApp();
        String appName = appConfig.getName();
        String privacyPolicyURL = appConfig.getPrivacyPolicyURL();
        macros.put("{privacyPolicyURL}", privacyPolicyURL);
        macros.put("{websiteName}", appName);
        macros.put("{website_name}", appName);
        return macros;
    }

    /**
     * Linear scan with equals that stops at the first match; a null language never matches.
     */
    private boolean containsLanguage(Set<String> languages, String language) {
        boolean isLanguageFound = false;
        Iterator<String> it = languages.iterator();
        while (it.hasNext() && !isLanguageFound) {
            if (it.next().equals(language)) {
                isLanguageFound = true;
            }
        }
        return isLanguageFound;
    }

    /**
     * Keeps the elements of set1 that also occur in set2; the result is a new HashSet, so its
     * iteration order follows neither input.
     */
    private Set<String> intersectLanguages(Set<String> set1, Set<String> set2) {
        Set<String> result = new HashSet<>();
        for (String lang : set1) {
            if (containsLanguage(set2, lang)) {
                result.add(lang);
            }
        }
        return result;
    }

    /**
     * Maps each preferences and notice content key to its per-language texts; a section whose
     * configuration is null adds no keys, leaving those texts to the SDK translations.
     */
    private Map<String, Map<String, String>> buildContentTexts() {
        Map<String, Map<String, String>> result = new HashMap<>();
        if (configurationRepository.getAppConfiguration() != null
                && configurationRepository.getAppConfiguration().getPreferences() != null
                && configurationRepository.getAppConfiguration().getPreferences().getContent() != null) {
            AppConfiguration.Preferences.Content pContent = configurationRepository.getAppConfiguration().getPreferences().getContent();
            result.put("preferences.content.agreeToAll", pContent.getAgreeToAll());
            result.put("preferences.content.disagreeToAll", pContent.getDisagreeToAll());
            result.put("preferences.content.save", pContent.getSave());
            result.put("preferences.content.text", pContent.getText());
            result.put("preferences.content.title", pContent.getTitle());
            result.put("preferences.content.textVendors", pContent.getTextVendors());
            result.put("preferences.content.subTextVendors", pContent.getSubTextVendors());
        }

        if (configurationRepository.getAppConfiguration() != null
                && configurationRepository.getAppConfiguration().getNotice() != null
                && configurationRepository.getAppConfiguration().getNotice().getContent() != null) {
            AppConfiguration.Notice.Content content = configurationRepository.getAppConfiguration().getNotice().getContent();
            result.put("notice.content.notice", content.getNoticeText());
            result.put("notice.content.dismiss", content.getAgreeButtonLabel());
            result.put("notice.content.learnMore", content.getLearnMoreButtonLabel());
        }
        return result;
    }

    private Map<String, String> mergeMacros(@Nullable Map<String, String> otherMacros) {
        // Copies this.macros, so call-specific macros never leak into later lookups; on a shared
        // key the caller's value wins.
        Map<String, String> macros = new HashMap<>(this.macros);
        if (otherMacros != null) {
            macros.putAll(otherMacros);
        }
        return macros;
    }

    /**
     * Throws when the SDK configuration has no translation for the locale; callers in this class
     * catch it and log it.
     */
    public SDKConfiguration.Languages.Translation loadTranslationsForLocale(String locale) throws Exception {
        Map<String, SDKConfiguration.Languages.Translation> translations = configurationRepository.getSdkConfiguration().getLanguages().getTranslations();
        if (translations.containsKey(locale)) {
            return translations.get(locale);
        } else {
            throw new Exception("Language " + locale + " doesn't exist");
        }
    }

    public String getTranslation(String key) {
        return getTranslation(key, selectedTranslation, null);
    }

    public String getTranslation(String key, @Nullable Map<String, String> otherMacros) {
        return getTranslation(key, selectedTranslation, otherMacros);
    }

    public String getTranslation(String key, SDKConfiguration.Languages.Translation translation, @Nullable Map<String, String> otherMacros) {
        // A null key yields "", while a key absent from the translation yields the key itself;
        // getTranslatedText relies on that second case to recognise a miss.
        if (key == null) {
            return "";
        }
        if (!translation.containsKey(key)) {
            return key;
        }
        return replaceMacros(translation.get(key), mergeMacros(otherMacros));
    }

    public String getCustomTranslationWithDefault(Map<String, String> customText, String key) {
        // Uses the custom text for the current language with macros applied; with no such entry,
        // falls back to the SDK translation of key in the selected language.
        if (customText != null && customText.containsKey(userLanguage)) {
            String translation = replaceMacros(customText.get(userLanguage), this.macros);
            if (translation != null) {
                return translation;
            }
        }
        return getTranslation(key);
    }

    /**
     * Unlike the method above, this applies no macros and returns "" when the current language has
     * no entry.
     */
    public String getCustomTranslation(Map<String, String> customText) {
        if (customText != null && customText.containsKey(userLanguage)) {
            String translation = customText.get(userLanguage);
            if (translation != null) {
                return translation;
            }
        }
        return "";
    }

    public String getSelectedLanguage() {
        // If a language was already selected, we can skip the selection logic
        if (userLanguage != null) {
            return userLanguage;
        }

        String deviceLanguageCode = Locale.getDefault().getLanguage();
        String defaultLanguageCode = configurationRepository.getAppConfiguration().getLanguages().getDefaultLanguage();
        Set<String> appLanguages = configurationRepository.getAppConfiguration().getLanguages().getEnabled();
        Set<String> sdkLanguages = configurationRepository.getSdkConfiguration().getLanguages().getAvailable();
        String sdkDefaultLanguageCode = configurationRepository.getSdkConfiguration().getLanguages().getDefaultLanguage();

        // Example: app enabled {en, fr, de}, SDK available {en, de}, device "fr", app default
        // "de": usable is {en, de}, fr is not usable, so step 2 picks "de"; with app default "it",
        // step 3 picks whichever of en and de the HashSet yields first.
        Set<String> usableLanguages = intersectLanguages(appLanguages, sdkLanguages);
        boolean isDefaultLanguageFound = containsLanguage(usableLanguages, defaultLanguageCode);
        boolean isDeviceLanguageUsable = containsLanguage(usableLanguages, deviceLanguageCode);

        String chosenLanguage;
        if (isDeviceLanguageUsable) {
            // 1. Use the device language if it's usable according to the application languages
            chosenLanguage = deviceLanguageCode;
            userLanguage = chosenLanguage;
        } else if (isDefaultLanguageFound) {
            // 2. Use the default language configured according to the application languages
            chosenLanguage = defaultLanguageCode;
            userLanguage = defaultLanguageCode;
        } else {
            // 3. Use the first available language according to the application languages
            Iterator<String> it = usableLanguages.iterator();
            if (usableLanguages.size() > 0) {
                chosenLanguage = it.next();
                userLanguage = chosenLanguage;
            } else {
                // 4. Fallback to the default language from the SDK if none of the application languages are enabled
                chosenLanguage = sdkDefaultLanguageCode;
                userLanguage = sdkDefaultLanguageCode;
            }
        }
        return chosenLanguage;
    }

    /**
     * Forgets the chosen language, picks it again from the device and configuration, and rebuilds
     * the texts, the selected translation and the macros; defaultTranslation is left as it was.
     */
    public void resetLanguage() {
        String selectedLanguage = resetSelectedLanguage();

        this.contentTexts = buildContentTexts();
        this.configuredTexts = configurationRepository.getAppConfiguration().getTextsConfiguration();
        textsByKey = contentTexts;
        textsByKey.putAll(configuredTexts);

        try {
            selectedTranslation = loadTranslationsForLocale(selectedLanguage);
        } catch (Exception exception) {
            Log.e("Unable to load the translations for the selected language", exception);
        }

        macros = buildMacros();
    }

    public void updateSelectedLanguage(String userLanguage) throws Exception {

        // Only two-character codes pass, e.g. "FR" but not "fra"; the code is lowercased before
        // the enabled check, so "FR" is accepted when "fr" is enabled.
        if (userLanguage == null || userLanguage.equals("") || userLanguage.length() != 2) {
            throw new Exception("Error, wrong language code format.");
        }

        String newUserLanguage = userLanguage.toLowerCase();
        if (!configurationRepository.getAppConfiguration().getLanguages().getEnabled().contains(newUserLanguage)) {
            throw new Exception("Error, " + userLanguage + " language not enabled.");
        }

        try {
            // userLanguage is set before the translation loads; if the SDK has no translation for
            // it, the catch calls resetLanguage to choose a language again and then throws a
            // generic error.
            this.userLanguage = newUserLanguage;

            this.contentTexts = buildContentTexts();
            this.configuredTexts = configurationRepository.getAppConfiguration().getTextsConfiguration();
            textsByKey = contentTexts;
            textsByKey.putAll(configuredTexts);

            selectedTranslation = loadTranslationsForLocale(userLanguage.toLowerCase());
            macros = buildMacros();
        } catch (Exception exception) {
            resetLanguage();
            throw new Exception("Error, language not supported.");
        }
    }

    /**
     * Same four-step choice as getSelectedLanguage, but clears the cached language first so that
     * device or configuration changes are picked up; it sets userLanguage and returns it.
     */
    public String resetSelectedLanguage() {
        userLanguage = null;

        String deviceLanguageCode = Locale.getDefault().getLanguage();
        String defaultLanguageCode = configurationRepository.getAppConfiguration().getLanguages().getDefaultLanguage();
        Set<String> appLanguages = configurationRepository.getAppConfiguration().getLanguages().getEnabled();
        Set<String> sdkLanguages = configurationRepository.getSdkConfiguration().getLanguages().getAvailable();
        String sdkDefaultLanguageCode = configurationRepository.getSdkConfiguration().getLanguages().getDefaultLanguage();

        Set<String> usableLanguages = intersectLanguages(appLanguages, sdkLanguages);
        boolean isDefaultLanguageFound = containsLanguage(usableLanguages, defaultLanguageCode);
        boolean isDeviceLanguageUsable = containsLanguage(usableLanguages, deviceLanguageCode);

        String chosenLanguage;
        if (isDeviceLanguageUsable) {
            // 1. Use the device language if it's usable according to the application languages
            chosenLanguage = deviceLanguageCode;
            userLanguage = chosenLanguage;
        } else if (isDefaultLanguageFound) {
            // 2. Use the default language configured according to the application languages
            chosenLanguage = defaultLanguageCode;
            userLanguage = defaultLanguageCode;
        } else {
            // 3. Use the first available language according to the application languages
            Iterator<String> it = usableLanguages.iterator();
            if (usableLanguages.size() > 0) {
                chosenLanguage = it.next();
                userLanguage = chosenLanguage;
            } else {
                // 4. Fallback to the default language from the SDK if none of the application languages are enabled
                chosenLanguage = sdkDefaultLanguageCode;
                userLanguage = sdkDefaultLanguageCode;
            }
        }
        return chosenLanguage;
    }

    /**
     * True only when the lowercased code is both enabled by the app and available in the SDK;
     * userLanguage must not be null, and, unlike updateSelectedLanguage, no length check is made.
     */
    public boolean checkIfLanguageIsEnabledAndAvailable(String userLanguage) {
        Set<String> usableLanguages = new HashSet<>();
        Set<String> appLanguages = configurationRepository.getAppConfiguration().getLanguages().getEnabled();
        Set<String> sdkLanguages = configurationRepository.getSdkConfiguration().getLanguages().getAvailable();

        Iterator<String> it = appLanguages.iterator();
        while(it.hasNext()) {
            String lang = it.next();
            if(containsLanguage(sdkLanguages, lang)) {
                usableLanguages.add(lang);
            }
        }
        if(usableLanguages.contains(userLanguage.toLowerCase())) {
            return true;
        }
        return false;
    }

    /**
     * Returns the per-language map for the key, or null if no configured or content text has that
     * key.
     */
    public Map<String, String> getText(String key) {
        return textsByKey.get(key);
    }

    public String getTranslatedText(String key) {
        return getTranslatedText(key, null);
    }

    /**
     * Tries in order: the app text in the current language, the app text in the default language,
     * the SDK translation for the selected language, then the default-language SDK translation,
     * applying macros to each. A null or empty result moves on to the next source. A
     * selected-translation result equal to key is the not-found marker and is skipped. Any
     * exception, such as one from a translation that never loaded, returns the key.
     */
    public String getTranslatedText(String key, Map<String, String> otherMacros) {
        try {
            String text = getText(key) != null ? replaceMacros(getText(key).get(userLanguage), mergeMacros(otherMacros)) : null;
            if (text != null && text.length() > 0) {
                return text;
            }
            text = getText(key) != null ? replaceMacros(getText(key).get(defaultLanguage), mergeMacros(otherMacros)) : null;
            if (text != null && text.length() > 0) {
                return text;
            }
            text = getTranslation(key, otherMacros);
            if (text != null && text.length() > 0 && !text.equals(key)) {
                return text;
            }
            text = getTranslation(key, defaultTranslation, otherMacros);
            if (text != null && text.length() > 0) {
                return text;
            }
            // Returns the key, otherwise
            return key;
        } catch (Exception exception) {
            return key;
        }
    }

}
