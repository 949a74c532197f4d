/*
 * Checks setting the user's consent choices from code on an offline SDK. Each test starts a fresh
 * singleton from a bundled configuration, calls one of the setters, and then checks the getters,
 * the count of delivered ConsentChangedEvent, and the consent.given API events. Those events stay
 * queued because there is no network, which lets the tests read them back. The tests treat a
 * setter's boolean as whether the stored choice changed, and expect a call that changes nothing to
 * add no event.
 */
package io.didomi.sdk;

import static io.didomi.sdk.SdkTestSupport.setOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.didomi.sdk.apiEvents.ApiEvent;
import io.didomi.sdk.events.ConsentChangedEvent;
import io.didomi.sdk.events.EventListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Setting the user's choices from code. */
@RunWith(RobolectricTestRunner.class)
public class SetConsentTest {

    /**
     * The empty set that expected results are compared against.
     */
    private final Set<String> none = setOf();
    /**
     * Incremented by the listener. JUnit builds a new instance for each test, so the count starts
     * at zero in every test.
     */
    private int changes = 0;

    /** The parameters of the queued consent-given API events (the device is offline). */
    private static List<JsonObject> consentGivenEvents(Didomi didomi) throws Exception {
        // Serializing each queued event with Gson reaches its "parameters" object without typed
        // accessors, so this depends on ApiEvent's field names.
        List<JsonObject> events = new ArrayList<>();
        for (ApiEvent event : didomi.getApiEventsRepository().getEventsArray()) {
            if (event.getType().equals("consent.given")) {
                events.add(new Gson().toJsonTree(event).getAsJsonObject().getAsJsonObject("parameters"));
            }
        }
        return events;
    }

    /**
     * Collects the string ids at parameters[status][side]; for example status "purposes" and side
     * "enabled" yield the enabled purpose ids.
     */
    private static Set<String> ids(JsonObject parameters, String status, String side) {
        Set<String> ids = new HashSet<>();
        for (JsonElement id : parameters.getAsJsonObject(status).getAsJsonArray(side)) {
            ids.add(id.getAsString());
        }
        return ids;
    }

    @Test
    public void agreeAndDisagreeToAllStoreTheChoiceAndReportEachRealChangeOnce() throws Exception {
        Didomi didomi = SdkTestSupport.startOffline("didomi_config.json");
        didomi.addEventListener(new EventListener() {
            @Override
            public void consentChanged(ConsentChangedEvent event) {
                // Counts each change event that is delivered to the app.
                changes++;
            }
        });

        assertTrue(didomi.setUserAgreeToAll());
        // Repeating the same choice stores nothing new, so the call returns false.
        assertFalse(didomi.setUserAgreeToAll());
        // Runs what was posted to the main thread before the change events are counted.
        SdkTestSupport.idleMain();
        assertEquals(1, changes);
        // Agree to all enables exactly the required purposes and the required vendors.
        assertEquals(didomi.getRequiredPurposeIds(), didomi.getEnabledPurposeIds());
        assertEquals(Vendor.getIds(didomi.getRequiredVendors()), didomi.getEnabledVendorIds());

        assertTrue(didomi.setUserDisagreeToAll());
        SdkTestSupport.idleMain();
        assertEquals(2, changes);
        // Disagree to all empties both enabled sets and moves the required purposes to disabled.
        assertTrue(didomi.getEnabledPurposeIds().isEmpty() && didomi.getEnabledVendorIds().isEmpty());
        assertEquals(didomi.getRequiredPurposeIds(), didomi.getDisabledPurposeIds());

        List<JsonObject> given = consentGivenEvents(didomi);
        // One consent.given event for each real change, so the false call above sent none.
        assertEquals(2, given.size());
        // The first event records no previously enabled vendors; the second records the set agreed
        // to just before.
        assertEquals(none, ids(given.get(0), "previous_vendors", "enabled"));
        assertEquals(didomi.getRequiredPurposeIds(), ids(given.get(0), "purposes", "enabled"));
        assertEquals(Vendor.getIds(didomi.getRequiredVendors()), ids(given.get(1), "previous_vendors", "enabled"));
        assertEquals(didomi.getDisabledVendorIds(), ids(given.get(1), "vendors", "disabled"));
    }

    @Test
    public void v2DisagreeToAllAlsoRefusesTheVendorsLegitimateInterest() throws Exception {
        Didomi didomi = SdkTestSupport.startOffline("didomi_config_v2.json");
        assertTrue(didomi.setUserDisagreeToAll());
        ConsentToken token = didomi.getConsentRepository().getConsentToken();
        // In v2, disagreeing also moves every required legitimate-interest vendor to disabled and
        // leaves none enabled.
        assertEquals(none, token.getEnabledLegIntVendorIds());
        assertEquals(didomi.getVendorRepository().getRequiredVendorLegIntIds(), token.getDisabledLegIntVendorIds());
    }

    @Test
    public void essentialPurposesAreLoggedAndNeverStoredAndUnknownIdsAreIgnored() throws Exception {
        // "cookies" is an essential custom purpose
        Didomi didomi = SdkTestSupport.startOffline("didomi_config_v2.json");
        // Clears earlier logs so the count below sees only this call.
        ShadowLog.clear();

        // cookies is listed as both enabled and disabled, yet exactly one error is logged for it.
        // Unknown purpose and vendor ids are dropped, so only storage and vendor 1 are stored.
        assertTrue(didomi.setUserConsentStatus(setOf("storage", "cookies", "no-such-purpose"), setOf("cookies"),
                none, none, setOf("1", "no-such-vendor"), none, none, none));
        assertEquals(1, ShadowLog.getLogsForTag("Didomi").stream().filter(log -> log.type == android.util.Log.ERROR
                && log.msg.equals("Cannot set consent status for essential purpose cookies")).count());
        assertEquals(setOf("storage"), didomi.getEnabledPurposeIds());
        assertEquals(none, didomi.getDisabledPurposeIds());
        assertEquals(setOf("1"), didomi.getEnabledVendorIds());
        // The essential purpose reports consent even though it is in neither stored set.
        assertTrue(didomi.getUserConsentStatusForPurpose("cookies"));
        JsonObject given = consentGivenEvents(didomi).get(0);
        assertEquals(setOf("storage"), ids(given, "purposes", "enabled"));
        assertEquals(none, ids(given, "purposes", "disabled"));

        // Adding only an unknown disabled vendor changes nothing, so the call returns false and
        // queues no second event.
        assertFalse(didomi.setUserConsentStatus(setOf("storage"), setOf("cookies"),
                none, none, setOf("1"), setOf("no-such-vendor"), none, none));
        assertEquals(1, consentGivenEvents(didomi).size());
    }

    @Test
    public void choicesSetFromObjectsAreClearedByReset() throws Exception {
        Didomi didomi = SdkTestSupport.startOffline("didomi_config.json");
        // The object-based setter stores ids the same way: storage and vendor 1 enabled, vendor 2
        // disabled.
        assertTrue(didomi.setUserConsentStatusFromObjects(setOf(didomi.getPurpose("storage")), setOf(),
                setOf(), setOf(), setOf(didomi.getVendor("1")), setOf(didomi.getVendor("2")), setOf(), setOf()));
        assertEquals(setOf("storage"), didomi.getEnabledPurposeIds());
        assertEquals(setOf("2"), didomi.getDisabledVendorIds());

        // reset clears every stored choice, so consent has to be collected again.
        didomi.reset();
        assertTrue(didomi.getEnabledPurposeIds().isEmpty() && didomi.getEnabledVendorIds().isEmpty());
        assertTrue(didomi.getDisabledVendorIds().isEmpty());
        assertTrue(didomi.shouldConsentBeCollected());
    }
}
