/*
 * Checks how initialize ends in each case: ready with vendor list v1 or v2, error for a
 * configuration that cannot be read, a synchronous throw for a malformed key, and no effect for a
 * second call. initializeWithListeners registers an EventListener and the onReady and onError
 * callbacks before initializing, then waits for background work. By the time it returns, events
 * holds what each path reported.
 */
package io.didomi.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.didomi.sdk.config.IABConfigurationTCFV1;
import io.didomi.sdk.config.IABConfigurationTCFV2;
import io.didomi.sdk.events.ErrorEvent;
import io.didomi.sdk.events.EventListener;
import io.didomi.sdk.events.ReadyEvent;

@RunWith(RobolectricTestRunner.class)
public class InitializeTest {

    /**
     * A new list for each test, since JUnit creates a fresh instance for every test method.
     */
    private final List<String> events = new ArrayList<>();

    private Didomi initializeWithListeners(String configuration) throws Exception {
        Didomi didomi = SdkTestSupport.newDidomi();
        didomi.addEventListener(new EventListener() {
            @Override
            public void ready(ReadyEvent event) {
                events.add("ready");
            }

            @Override
            public void error(ErrorEvent event) {
                events.add("error");
            }
        });
        // Registered before initialize, so they are in place whenever it finishes.
        didomi.onReady(() -> events.add("onReady"));
        didomi.onError(() -> events.add("onError"));
        didomi.initialize(SdkTestSupport.application(), SdkTestSupport.API_KEY, configuration, null, null);
        SdkTestSupport.awaitBackground();
        return didomi;
    }

    @Test
    public void localConfigurationWithVendorListV1EndsReady() throws Exception {
        Didomi didomi = initializeWithListeners("didomi_config.json");

        assertTrue(didomi.isReady());
        assertFalse(didomi.isError());
        assertTrue(events.contains("ready") && events.contains("onReady"));
        // The v1 configuration selects IABConfigurationTCFV1 and gives a non-empty set of required
        // vendors.
        assertTrue(didomi.getConfigurationRepository().getIabConfiguration() instanceof IABConfigurationTCFV1);
        assertFalse(didomi.getRequiredVendorIds().isEmpty());
    }

    @Test
    public void vendorListV2IsLoadedWhenTheAppAsksForIt() throws Exception {
        Didomi didomi = initializeWithListeners("didomi_config_v2.json");

        assertTrue(didomi.isReady());
        assertTrue(events.contains("onReady"));
        assertTrue(didomi.getConfigurationRepository().getIabConfiguration() instanceof IABConfigurationTCFV2);
        // The v2 list is expected to report TCF policy version 2.
        assertEquals(2, didomi.getConfigurationRepository().getIabConfiguration().getTcfPolicyVersion());
    }

    @Test
    public void aKeyThatIsNot36CharactersLongThrows() throws Exception {
        Didomi didomi = SdkTestSupport.newDidomi();
        try {
            // short-key has 9 characters, not 36, so initialize throws at once and the SDK never
            // becomes ready.
            didomi.initialize(SdkTestSupport.application(), "short-key", "didomi_config.json", null, null);
            fail("a short key was accepted");
        } catch (Exception expected) {
            assertEquals("Invalid Didomi API key", expected.getMessage());
        }
        assertFalse(didomi.isReady());
    }

    @Test
    public void anUnreadableConfigurationEndsInError() throws Exception {
        Didomi didomi = initializeWithListeners("no_such_config.json");

        assertTrue(didomi.isError());
        assertFalse(didomi.isReady());
        // Both error paths report, and the ready path never does.
        assertTrue(events.contains("error") && events.contains("onError"));
        assertFalse(events.contains("ready"));
    }

    @Test
    public void aSecondInitializeIsIgnored() throws Exception {
        Didomi didomi = initializeWithListeners("didomi_config.json");
        // A short key and a missing file, yet the call must not throw, because there is no try
        // here; the first, valid initialization stays in force.
        didomi.initialize(SdkTestSupport.application(), "short-key", "no_such_config.json", null, null);
        SdkTestSupport.awaitBackground();

        assertTrue(didomi.isReady());
        assertFalse(didomi.isError());
    }
}
