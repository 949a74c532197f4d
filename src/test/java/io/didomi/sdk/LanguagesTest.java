/*
 * Checks how the SDK picks and switches the language of its texts: from the device locale at
 * start, through updateSelectedLanguage, on a locale-change broadcast, or from the language passed
 * to initialize. Each test sets the JVM default locale before starting the SDK, because the
 * automatic choice is made at start. Two helpers build an SDK in other ways. One swaps the
 * repository's app configuration by reflection and asks a fresh LanguagesHelper for its choice.
 * The other calls initialize with a language code and waits for the background work.
 */
package io.didomi.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;

import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import io.didomi.sdk.config.AppConfiguration;
import io.didomi.sdk.config.ConfigurationRepository;

/** The app configuration used here enables en, fr and de (the SDK has no de) with fr as default. */
@RunWith(RobolectricTestRunner.class)
public class LanguagesTest {
    /**
     * Every test loads this app configuration, and all expected strings come from its texts and
     * languages.
     */
    private static final String CONFIG = "didomi_config_texts.json";
    /**
     * Text key read in most tests; it gives "Save" in English and "Enregistrer" in French, so one
     * lookup tells which language is active.
     */
    private static final String SAVE = "save_11a80ec3";

    @Test
    public void textsStartInTheDeviceLanguageAndFollowUpdateSelectedLanguage() throws Exception {
        // Set before start because the language is chosen then; English is enabled, so it wins
        // over the app default fr.
        Locale.setDefault(Locale.ENGLISH);
        Didomi didomi = SdkTestSupport.start(CONFIG);
        assertEquals("Save", didomi.getTranslatedText(SAVE));
        // Purpose names are translated too, so they are checked alongside plain texts.
        assertEquals("Essential cookies", didomi.getPurpose("cookies").getName());

        // The switch must rebuild both the texts and the purposes, as the following asserts check.
        didomi.updateSelectedLanguage("fr");

        assertEquals("Enregistrer", didomi.getTranslatedText(SAVE));
        assertEquals("Cookies essentiels", didomi.getPurpose("cookies").getName());
        // the rebuilt purposes still show the essential purpose as such
        assertTrue(didomi.getPurpose("cookies").isEssential());
        // The placeholders are filled in after translation, so the French text gets the website
        // name and the link as well.
        assertEquals("Bienvenue sur Test App : https://example.com/privacy", didomi.getTranslatedText("welcome"));
    }

    @Test
    public void aDeviceLocaleChangeSwitchesTheTexts() throws Exception {
        Locale.setDefault(Locale.ENGLISH);
        Didomi didomi = SdkTestSupport.start(CONFIG);

        // Changes the locale of the resources; the broadcast on the next line is what makes the
        // SDK re-read it.
        RuntimeEnvironment.setQualifiers("fr");
        SdkTestSupport.application().sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        // The receiver runs on the main looper, so it must be idled before the texts are read.
        SdkTestSupport.idleMain();

        assertEquals("Enregistrer", didomi.getTranslatedText(SAVE));
        assertEquals("Cookies essentiels", didomi.getPurpose("cookies").getName());
    }

    @Test
    public void withoutAUsableDeviceLanguageTheAppDefaultThenAnAvailableThenTheSdkDefaultIsChosen() throws Exception {
        // German is enabled by the app but the SDK has no texts for it, so it is unusable and the
        // app default fr is chosen.
        Locale.setDefault(Locale.GERMAN);
        Didomi didomi = SdkTestSupport.start(CONFIG);
        assertEquals("Enregistrer", didomi.getTranslatedText(SAVE));

        // The default de is unusable, so the enabled fr, which the SDK has, is chosen.
        assertEquals("fr", languageAtStart(didomi, "{\"enabled\": [\"fr\", \"de\"], \"default\": \"de\"}"));
        // No enabled language is usable, so the SDK's own default en is the last resort.
        assertEquals("en", languageAtStart(didomi, "{\"enabled\": [\"de\"], \"default\": \"de\"}"));
    }

    @Test
    public void initializeAppliesAnEnabledTwoLetterCodeAndLogsOthers() throws Exception {
        Locale.setDefault(Locale.ENGLISH);
        // The language passed to initialize overrides the device's English.
        Didomi french = initializeWithLanguage("fr");
        assertEquals("Enregistrer", french.getTranslatedText(SAVE));
        assertEquals("Cookies essentiels", french.getPurpose("cookies").getName());

        // it is not enabled, so initialize keeps the automatic English and only logs under the tag
        // "Didomi" instead of throwing.
        assertEquals("Save", initializeWithLanguage("it").getTranslatedText(SAVE));
        assertTrue(ShadowLog.getLogsForTag("Didomi").stream()
                .anyMatch(item -> item.msg.equals("Language it is not enabled or available")));
    }

    @Test
    public void updateSelectedLanguageThrowsForABadlyFormedOrNotEnabledCode() throws Exception {
        Locale.setDefault(Locale.ENGLISH);
        Didomi didomi = SdkTestSupport.start(CONFIG);
        // null and the one- and three-letter codes are badly formed; it is well formed but not
        // enabled. Each must throw and leave English in place.
        for (String code : new String[] {null, "f", "fra", "it"}) {
            try {
                didomi.updateSelectedLanguage(code);
                fail("accepted " + code);
            } catch (Exception expected) {
                assertEquals("Save", didomi.getTranslatedText(SAVE));
            }
        }

        // de is enabled by the app but the SDK has no texts for it: the automatic choice comes back
        didomi.updateSelectedLanguage("FR");
        // FR in upper case was accepted just above, so English after the failure shows the
        // selection was reset rather than left at fr.
        try {
            didomi.updateSelectedLanguage("de");
            fail("accepted de");
        } catch (Exception expected) {
            assertEquals("Save", didomi.getTranslatedText(SAVE));
        }
    }

    @Test
    public void translatedTextFallsBackFromTheAppTextsToTheSdkTranslationsToTheKey() throws Exception {
        Locale.setDefault(Locale.ENGLISH);
        Didomi didomi = SdkTestSupport.start(CONFIG);

        // getText gives the raw map of texts by language, placeholders unreplaced; the next line
        // gives the replaced text in the selected language.
        assertEquals("Welcome to {websiteName}", didomi.getText("welcome").get("en"));
        assertEquals("Welcome to Test App", didomi.getTranslatedText("welcome"));
        // This key has no English text, so the lookup falls back to another of the app's texts,
        // here the French one.
        assertEquals("Texte par d\u00e9faut", didomi.getTranslatedText("only.default"));
        // An English entry that is empty counts as missing, so the French text is returned.
        assertEquals("Texte fran\u00e7ais", didomi.getTranslatedText("empty.english"));
        // Keys absent from the app texts come from the SDK's own translations, with the website
        // name still substituted.
        assertTrue(didomi.getTranslatedText("notice_popup_message").startsWith("Welcome to Test App. "));
        assertTrue(didomi.getLanguagesHelper().getTranslatedText("iab_vendor_disclaimer",
                Collections.singletonMap("{name}", "Sample Media")).startsWith("Sample Media takes part in "));
        // An unknown key comes back as itself, never as null.
        assertEquals("no.such.key", didomi.getTranslatedText("no.such.key"));
    }

    /** The language a languages helper chooses for the app's "languages" configuration given. */
    private static String languageAtStart(Didomi didomi, String languages) throws Exception {
        ConfigurationRepository repository = didomi.getConfigurationRepository();
        // The field is private, hence reflection; the new configuration holds only the languages
        // block and stays in the repository for the rest of the test.
        Field field = ConfigurationRepository.class.getDeclaredField("appConfiguration");
        field.setAccessible(true);
        field.set(repository, new Gson().fromJson("{\"languages\": " + languages + "}", AppConfiguration.class));
        // A new helper makes the start-time choice from that configuration, with the device locale
        // the test set still in force.
        return new LanguagesHelper(repository).getSelectedLanguage();
    }

    private static Didomi initializeWithLanguage(String languageCode) throws Exception {
        Didomi didomi = SdkTestSupport.newDidomi();
        didomi.initialize(SdkTestSupport.application(), SdkTestSupport.API_KEY, CONFIG, null, null, true, languageCode);
        // Initialization finishes in the background, so texts are read only after it is awaited.
        SdkTestSupport.awaitBackground();
        return didomi;
    }
}
