/*
 * Checks the events the SDK posts to PlatformStandIn, which is started once for the class and
 * emptied before each test, so each test reads only its own posts. Each test fixes the user id
 * through the stored fallback id and starts the SDK through SdkTestSupport. It then drives consent
 * calls, waits with settle, and reads the posted bodies through posted, which keeps one entry per
 * post of that user. The last test takes the device offline through the Robolectric connectivity
 * shadow, then brings it back online to check that held events go out as one batch.
 */
package io.didomi.sdk;

import static io.didomi.sdk.SdkTestSupport.application;
import static io.didomi.sdk.SdkTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import io.didomi.sdk.common.DidomiConstants;

/** The events the SDK posts to the platform's API (its stand-in here). */
@RunWith(RobolectricTestRunner.class)
public class ApiEventsTest {

    /**
     * Runs once before any test, so every test posts to the same server; stopStandIn shuts it down
     * after the last one.
     */
    @BeforeClass
    public static void startStandIn() throws Exception {
        PlatformStandIn.start();
    }

    @AfterClass
    public static void stopStandIn() throws Exception {
        PlatformStandIn.stop();
    }

    @Before
    public void emptyStandIn() throws Exception {
        // Clears the bodies of earlier tests, so posted and events see only what this test caused.
        PlatformStandIn.reset();
    }

    /** With no advertising id the SDK's user id is its stored fallback id, which sampling reads. */
    private static void setUserId(String id) {
        // commit writes synchronously, so the id is stored before SdkTestSupport.start builds the
        // SDK that reads it.
        PreferenceManager.getDefaultSharedPreferences(application()).edit()
                .putString(DidomiConstants.DIDOMI_FALLBACK_ID, id).commit();
    }

    /** Each post of this user: an event's type, or the types of a batch in brackets. */
    private static List<String> posted(String userId) throws Exception {
        List<String> posts = new ArrayList<>();
        for (String body : PlatformStandIn.events()) {
            // A batch arrives as a JSON array and a single event as an object, so wrapping the
            // object in an array lets both go through the same loop.
            JSONArray events = body.startsWith("[") ? new JSONArray(body) : new JSONArray().put(new JSONObject(body));
            List<String> types = new ArrayList<>();
            for (int i = 0; i < events.length(); i++) {
                JSONObject user = events.getJSONObject(i).getJSONObject("user");
                // Only events whose user.id matches are kept, so a body from another user adds no
                // entry at all.
                if (user.getString("id").equals(userId)) {
                    types.add(events.getJSONObject(i).getString("type"));
                }
            }
            if (!types.isEmpty()) {
                // A batch becomes its list's toString, for example [consent.given, consent.given],
                // while a single event is its bare type, so the assertion can tell one batch of
                // two from two separate posts.
                posts.add(body.startsWith("[") ? types.toString() : types.get(0));
            }
        }
        return posts;
    }

    private static ConnectivityManager connectivity() {
        // Its Robolectric shadow sets which network, if any, the SDK sees as active.
        return (ConnectivityManager) application().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Test
    public void pageViewConsentAskedAndEachConsentGivenArePosted() throws Exception {
        String user = "0b0b0b0b-0000-4000-8000-000000000000";   // ends in 00: every event is sampled in
        setUserId(user);
        Didomi didomi = SdkTestSupport.start("didomi_config.json");
        settle();   // an event raised while one is being posted is dropped
        ActivityController<AppCompatActivity> activity = Robolectric.buildActivity(AppCompatActivity.class).create();
        // The activity is resumed only after setupUI, and the notice is then expected to be
        // visible, giving the consent.asked that follows the pageview in the expected posts.
        didomi.setupUI(activity.get());
        activity.start().resume();
        settle();
        assertTrue(didomi.isNoticeVisible());

        assertTrue(didomi.setUserAgreeToAll());
        settle();
        // A second agree-to-all is expected to return false and add no event, so the two
        // consent.given posts come from the first agree and from the disagree.
        assertFalse(didomi.setUserAgreeToAll());
        assertTrue(didomi.setUserDisagreeToAll());
        settle();

        assertEquals(Arrays.asList("pageview", "consent.asked", "consent.given", "consent.given"), posted(user));
        List<String> bodies = PlatformStandIn.events();
        // The last body is the disagree event. It carries the API key as its source, no enabled
        // vendors now, and the six vendors the earlier agree-to-all enabled as previous_vendors.
        JSONObject disagreed = new JSONObject(bodies.get(bodies.size() - 1));
        assertEquals(SdkTestSupport.API_KEY, disagreed.getJSONObject("source").getString("key"));
        assertEquals(0, disagreed.getJSONObject("parameters").getJSONObject("vendors").getJSONArray("enabled").length());
        assertEquals(6, disagreed.getJSONObject("parameters").getJSONObject("previous_vendors").getJSONArray("enabled").length());
    }

    @Test
    public void aV2ConsentAskedEventListsTheRequiredLegitimateInterestPurposesApart() throws Exception {
        setUserId("0b0b0b0b-0000-4000-8000-000000000000");
        Didomi didomi = SdkTestSupport.start("didomi_config_v2.json");
        settle();
        // showNotice on an activity that is already set up raises consent.asked, which is the last
        // body once settle returns.
        didomi.showNotice(Robolectric.buildActivity(AppCompatActivity.class).setup().get());
        settle();

        List<String> bodies = PlatformStandIn.events();
        JSONObject event = new JSONObject(bodies.get(bodies.size() - 1));
        assertEquals("consent.asked", event.getString("type"));
        JSONObject asked = event.getJSONObject("parameters");
        // purposes must hold as many ids as the required purposes, while purposes_li lists
        // separately the five purposes checked below.
        assertEquals(didomi.getRequiredPurposeIds().size(), asked.getJSONArray("purposes").length());
        JSONArray legitimateInterest = asked.getJSONArray("purposes_li");
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < legitimateInterest.length(); i++) {
            ids.add(legitimateInterest.getString(i));
        }
        assertEquals(SdkTestSupport.setOf("ad_measurement", "basic_ads", "market_research", "measurement",
                "product_development"), ids);
    }

    @Test
    public void eventsRaisedOfflineArePostedTogetherWhenTheDeviceIsBackOnline() throws Exception {
        String user = "0b0b0b0b-0000-4000-8000-0000000000ff";   // ends in ff: only consent given (rate 1) is sampled in
        setUserId(user);
        // A null active network makes the SDK see the device as offline, so the two consent events
        // below are held and nothing is posted yet.
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        Didomi didomi = SdkTestSupport.start("didomi_config.json");
        didomi.setUserAgreeToAll();
        didomi.setUserDisagreeToAll();
        settle();
        assertTrue(posted(user).isEmpty());

        // The batch waits behind other background work; an event raised meanwhile is dropped, as
        // while any post is in flight, and nothing is posted twice.
        CountDownLatch busy = new CountDownLatch(1);
        // This task blocks the background executor until busy is counted down, so the post
        // scheduled by the reconnection has to wait behind it.
        DidomiExecutor.getInstance().execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // A connected Wi-Fi network plus the CONNECTIVITY_ACTION broadcast is how the device comes
        // back online here; idleMain then lets the main thread handle the broadcast.
        shadowOf(connectivity()).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        application().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        SdkTestSupport.idleMain();
        // This call still reports a change, yet the expected result below holds only the two
        // events raised offline.
        assertTrue(didomi.setUserAgreeToAll());
        busy.countDown();
        settle();

        // A single post, one batch of the two offline consent.given events, and nothing for the
        // third agree-to-all.
        assertEquals(Arrays.asList("[consent.given, consent.given]"), posted(user));
    }
}
