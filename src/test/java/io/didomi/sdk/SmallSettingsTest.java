/*
 * Checks three small settings: log-level filtering of the SDK's "Didomi" log lines, the user-agent
 * prefix, and the logo resource id lookup. Each test starts a fresh singleton, and the @After hook
 * sets the level back to INFO because Log.setLevel is static and would carry over into later
 * tests.
 */
package io.didomi.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SmallSettingsTest {

    @After
    public void restoreLogLevel() {
        Log.setLevel(android.util.Log.INFO);
    }

    @Test
    public void logLevelFiltersTheSdkLogLinesByPriority() throws Exception {
        // The level is set on a singleton that start then replaces, and the filtering still holds,
        // so the level lives in Log rather than in the instance.
        SdkTestSupport.newDidomi().setLogLevel(android.util.Log.WARN);
        SdkTestSupport.start("didomi_config.json");
        // A WARN line passes the WARN level, while the INFO readiness line below is filtered out.
        assertTrue(logged(android.util.Log.WARN, "Unable to get the Advertising ID, using fallback identifier instead."));
        assertFalse(logged(android.util.Log.INFO, "SDK is ready."));

        SdkTestSupport.newDidomi().setLogLevel(android.util.Log.INFO);
        SdkTestSupport.start("didomi_config.json");
        assertTrue(logged(android.util.Log.INFO, "SDK is ready."));
    }

    @Test
    public void setUserAgentChangesTheAgentTheSdkSends() throws Exception {
        Didomi didomi = SdkTestSupport.newDidomi();
        // Set before initialize; the agent name then begins with name/version followed by a space.
        didomi.setUserAgent("TestApp", "2.0");
        didomi.initialize(SdkTestSupport.application(), SdkTestSupport.API_KEY, "didomi_config.json", null, null);
        SdkTestSupport.awaitBackground();

        assertTrue(didomi.getContextHelper().getAgentName().startsWith("TestApp/2.0 "));
    }

    @Test
    public void logoResourceIdIsTheAppDrawableNamedByLogoUrl() throws Exception {
        // didomi_config_texts.json resolves to the app drawable ic_right, while didomi_config.json
        // resolves to id 0, meaning no drawable matched.
        assertEquals(R.drawable.ic_right, SdkTestSupport.start("didomi_config_texts.json").getLogoResourceId().intValue());
        assertEquals(0, SdkTestSupport.start("didomi_config.json").getLogoResourceId().intValue());
    }

    private static boolean logged(int priority, String message) {
        // Matches on both priority and the exact message, so the same text at another level does
        // not count.
        return ShadowLog.getLogsForTag("Didomi").stream().anyMatch(item -> item.type == priority && item.msg.equals(message));
    }
}
