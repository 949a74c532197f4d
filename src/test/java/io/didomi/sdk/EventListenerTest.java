/*
 * Checks that listeners added before initialize hear consentChanged and hideNotice on the main
 * thread, even when the change is made on DidomiExecutor, and hear nothing once removed. Each
 * callback appends to heard and adds " off main" when it runs on another looper, which is why the
 * list is synchronized. An InitializationEventListener is also added, and it is expected to hear
 * none of these events.
 */
package io.didomi.sdk;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import io.didomi.sdk.events.ConsentChangedEvent;
import io.didomi.sdk.events.EventListener;
import io.didomi.sdk.events.HideNoticeEvent;
import io.didomi.sdk.events.InitializationEventListener;
import io.didomi.sdk.functionalinterfaces.DidomiEventListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's event listeners. */
@RunWith(RobolectricTestRunner.class)
public class EventListenerTest {

    private final List<String> heard = Collections.synchronizedList(new ArrayList<>());

    /**
     * The same callbacks serve both listeners; the name tells apart the one held as EventListener
     * from the one held as DidomiEventListener.
     */
    private EventListener listener(String name) {
        return new EventListener() {
            @Override
            public void consentChanged(ConsentChangedEvent event) {
                heard.add(name + " consentChanged" + (Looper.myLooper() == Looper.getMainLooper() ? "" : " off main"));
            }

            @Override
            public void hideNotice(HideNoticeEvent event) {
                heard.add(name + " hideNotice" + (Looper.myLooper() == Looper.getMainLooper() ? "" : " off main"));
            }
        };
    }

    @Test
    public void listenersHearEachEventOnTheMainThreadUntilRemoved() throws Exception {
        EventListener initialization = new InitializationEventListener() {
            @Override
            public void consentChanged(ConsentChangedEvent event) {
                heard.add("dropped after ready");
            }
        };
        EventListener subclass = listener("subclass");
        DidomiEventListener plain = listener("plain");
        SdkTestSupport.offline();
        Didomi didomi = SdkTestSupport.newDidomi();
        didomi.addEventListener(initialization);
        didomi.addEventListener(subclass);
        didomi.addEventListener(plain);
        didomi.initialize(SdkTestSupport.application(), SdkTestSupport.API_KEY, "didomi_config.json", null, null);
        SdkTestSupport.awaitBackground();

        // a change made off the main thread
        DidomiExecutor.getInstance().execute(() -> {
            try {
                didomi.setUserAgreeToAll();
            } catch (Exception e) {
                // An exception is recorded in heard, so it fails the comparison instead of being
                // lost on the executor thread.
                heard.add(e.toString());
            }
        });
        SdkTestSupport.awaitBackground();
        didomi.hideNotice();
        // idleMain runs what was posted to the main looper, which is where the callbacks are
        // expected to arrive.
        SdkTestSupport.idleMain();
        // Sorted because the order in which different listeners are called is not what this test
        // checks.
        Collections.sort(heard);
        assertEquals(Arrays.asList("plain consentChanged", "plain hideNotice",
                "subclass consentChanged", "subclass hideNotice"), heard);

        heard.clear();
        didomi.removeEventListener(subclass);
        didomi.removeEventListener(plain);
        // Only the initialization listener remains, and it too is expected to record nothing.
        didomi.setUserDisagreeToAll();
        didomi.hideNotice();
        SdkTestSupport.idleMain();
        assertEquals(Collections.emptyList(), heard);
    }
}
