/*
 * Drives the consent notice screens in Robolectric activities: the popup shown by setupUI when the
 * host resumes, the bottom sheet picked by a configuration, the forced notice, and screens
 * restored after recreation. Each test starts the SDK from a configuration file and finds the
 * shown fragment by tag in the activity's support fragment manager. It reads or taps its views
 * through SdkTestSupport. It then checks what the SDK reports, such as visibility and stored
 * choices, and the events recorded. idleMain follows each step that posts fragment work, because
 * screens are added and removed asynchronously.
 */
package io.didomi.sdk;

import static io.didomi.sdk.SdkTestSupport.idleMain;
import static io.didomi.sdk.SdkTestSupport.tap;
import static io.didomi.sdk.SdkTestSupport.text;
import static io.didomi.sdk.SdkTestSupport.view;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import io.didomi.sdk.events.HideNoticeEvent;
import io.didomi.sdk.events.NoticeClickAgreeEvent;
import io.didomi.sdk.events.NoticeClickMoreInfoEvent;
import io.didomi.sdk.events.ShowNoticeEvent;

@RunWith(RobolectricTestRunner.class)
public class NoticeScreenTest {

    /**
     * Tag under which the popup fragment is added; a null lookup means it has been removed.
     */
    private static final String POPUP = "io.didomi.dialog.CONSENT_POPUP";

    @Test
    public void setupUIShowsThePopupOnResumeAndAgreeStoresAgreeToAll() throws Exception {
        Didomi didomi = SdkTestSupport.start("didomi_config.json");
        // From here on, collects the class of each event the SDK sends, in the order sent.
        List<Class<?>> events = SdkTestSupport.recordEvents(didomi);
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class).create();
        // Registers the activity before it starts; the popup appears only once the host resumes on
        // the next line.
        didomi.setupUI(host.get());
        host.start().resume().visible();
        // Fragment transactions are posted, so the main looper must run before the lookup.
        idleMain();
        FragmentManager fragments = host.get().getSupportFragmentManager();
        Fragment notice = fragments.findFragmentByTag(POPUP);

        assertTrue(notice instanceof ConsentNoticePopupFragment);
        assertTrue(didomi.isNoticeVisible());
        assertTrue(events.contains(ShowNoticeEvent.class));
        assertTrue(text(notice, R.id.text_view_content).startsWith("Welcome to Test App. We and our partners"));
        assertEquals("Agree and close", text(notice, R.id.button_agree));
        assertEquals("Learn more", text(notice, R.id.button_learn_more));

        // Agree stores consent to the required purposes and vendors, then hides the popup.
        tap(view(notice, R.id.button_agree));

        // Enabled purposes must equal the required set exactly, while enabled vendors need only
        // include the required ones.
        assertEquals(didomi.getRequiredPurposeIds(), didomi.getEnabledPurposeIds());
        assertTrue(didomi.getEnabledVendorIds().containsAll(didomi.getRequiredVendorIds()));
        assertTrue(events.containsAll(asList(NoticeClickAgreeEvent.class, HideNoticeEvent.class)));
        assertFalse(didomi.isNoticeVisible());
        assertNull(fragments.findFragmentByTag(POPUP));

        // With a full choice stored, the next resume shows nothing.
        host.pause().resume();
        idleMain();
        assertNull(fragments.findFragmentByTag(POPUP));
    }

    @Test
    public void bottomPositionShowsTheBottomSheetWithTheConfiguredTextAndItsVendorLink() throws Exception {
        // This configuration places the notice at the bottom, so a bottom fragment under another
        // tag is shown.
        Didomi didomi = SdkTestSupport.start("didomi_config_bottom.json");
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        didomi.showNotice(activity);
        idleMain();
        Fragment notice = activity.getSupportFragmentManager().findFragmentByTag("io.didomi.dialog.CONSENT_BOTTOM");

        assertTrue(notice instanceof ConsentNoticeBottomFragment);
        assertEquals("Our partners and Test App use cookies.", text(notice, R.id.text_view_content));
        assertEquals("Fine by me", text(notice, R.id.button_agree));
        assertEquals("Learn more", text(notice, R.id.button_learn_more));
        // The vendors button is hidden here, so the vendor list is reachable only through the link
        // in the text.
        assertEquals(View.GONE, view(notice, R.id.button_vendors).getVisibility());

        // A tap on the link at the start of the text
        TextView content = view(notice, R.id.text_view_content);
        // A touch released just inside the text's padding lands on its first characters, where the
        // link begins, and opens the vendor list.
        content.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP,
                content.getTotalPaddingLeft() + 2, content.getTotalPaddingTop() + 2, 0));
        idleMain();

        // The vendor list opens as part of the preferences, which therefore report visible.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(VendorsFragment.TAG) instanceof VendorsFragment);
        assertTrue(didomi.isPreferencesVisible());
    }

    @Test
    public void forcedNoticeOpensThePreferencesAndTheVendorListAndHides() throws Exception {
        Didomi didomi = SdkTestSupport.start("didomi_config.json");
        List<Class<?>> events = SdkTestSupport.recordEvents(didomi);
        didomi.setUserAgreeToAll();
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FragmentManager fragments = activity.getSupportFragmentManager();
        // Shows the notice although agree-to-all was stored just before, which a plain show on
        // resume would not do.
        didomi.forceShowNotice(activity);
        idleMain();
        Fragment notice = fragments.findFragmentByTag(POPUP);

        // Learn more opens the purposes screen over the notice and sends its event.
        tap(view(notice, R.id.button_learn_more));
        assertTrue(events.contains(NoticeClickMoreInfoEvent.class));
        assertTrue(fragments.findFragmentByTag("io.didomi.dialog.PURPOSES") instanceof PurposesFragment);
        // Hiding the preferences leaves the notice in place, so its buttons can still be tapped.
        didomi.hidePreferences();
        idleMain();
        assertFalse(didomi.isPreferencesVisible());

        // Unlike the bottom configuration, this one shows the vendors button, so the list opens
        // from it.
        assertEquals("VIEW OUR PARTNERS", text(notice, R.id.button_vendors));
        tap(view(notice, R.id.button_vendors));
        assertTrue(fragments.findFragmentByTag(VendorsFragment.TAG) instanceof VendorsFragment);

        // Removes the popup fragment and sends HideNoticeEvent, both checked below.
        didomi.hideNotice();
        idleMain();
        assertFalse(didomi.isNoticeVisible());
        assertNull(fragments.findFragmentByTag(POPUP));
        assertTrue(events.contains(HideNoticeEvent.class));
    }

    /** As after the app's process was killed: the screens come back before a new SDK is ready. */
    @Test
    @Config(qualifiers = "h720dp")
    public void screensRestoredBeforeTheSdkIsReadyCloseWithoutACrash() throws Exception {
        Didomi didomi = SdkTestSupport.start("didomi_config_v2.json");
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class).setup();
        FragmentManager fragments = host.get().getSupportFragmentManager();
        // Both notice forms and the preferences are stacked, then a purpose detail and a vendor
        // detail are opened, so every kind of screen is present when the activity is recreated.
        didomi.showNotice(host.get());
        ConsentNoticeBottomFragment.show(fragments);
        Fragment preferences = didomi.showPreferences(host.get(), "vendors");
        idleMain();
        tap(SdkTestSupport.rowView(view(preferences, R.id.purposes_view), R.id.purpose_item_title,
                "Measure content performance", R.id.purpose_item_title));
        Fragment vendors = fragments.findFragmentByTag(VendorsFragment.TAG);
        tap(SdkTestSupport.rowView(view(vendors, R.id.vendors_recycler_view), R.id.vendor_item_title,
                "Sample Media GmbH IAB", R.id.vendor_item_title));
        // The vendor detail lives in the vendors screen's child manager, so both managers are
        // counted to reach six.
        assertEquals(6, fragments.getFragments().size() + vendors.getChildFragmentManager().getFragments().size());

        // A fresh SDK that was never started replaces the one that showed the screens, as after a
        // process restart.
        SdkTestSupport.newDidomi();
        // Recreation restores the saved fragments into a new activity; they must close themselves,
        // not crash, while the SDK is not ready.
        host.recreate();
        idleMain();

        assertTrue(host.get().getSupportFragmentManager().getFragments().isEmpty());
    }
}
