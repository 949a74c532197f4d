/*
 * Checks the preferences screen: purpose rows and their tristate switches, saving, closing, agree
 * and disagree to all, the purpose detail screen, and the scroll lock some configurations set.
 * Each test instance builds one activity, and each test opens the preferences through
 * showPreferences, which idles the main looper so the fragment's views exist. rows turns each
 * laid-out purpose row into a "title:state" string, so a whole list can be compared in one assert.
 * row finds one view of a row by the row's title. Switch states read as 0, 1 and 2: rows open at
 * 1, and the saved results show 2 stored as enabled and 0 as disabled.
 */
package io.didomi.sdk;

import static io.didomi.sdk.SdkTestSupport.idleMain;
import static io.didomi.sdk.SdkTestSupport.showsImage;
import static io.didomi.sdk.SdkTestSupport.tap;
import static io.didomi.sdk.SdkTestSupport.text;
import static io.didomi.sdk.SdkTestSupport.view;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import io.didomi.sdk.events.PreferencesClickAgreeToAllEvent;
import io.didomi.sdk.events.PreferencesClickPurposeAgreeEvent;
import io.didomi.sdk.events.PreferencesClickPurposeDisagreeEvent;
import io.didomi.sdk.events.PreferencesClickDisagreeToAllEvent;
import io.didomi.sdk.events.PreferencesClickSaveChoicesEvent;
import io.didomi.sdk.switchlibrary.RMTristateSwitch;

@RunWith(RobolectricTestRunner.class)
public class PreferencesScreenTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own resumed activity.
     */
    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

    private Fragment showPreferences(Didomi didomi) throws Exception {
        Fragment preferences = didomi.showPreferences(activity);
        // The dialog is added asynchronously; idling lets it attach and lay out before any view is
        // read.
        idleMain();
        return preferences;
    }

    /** Each purpose row as "title:switch state", or "title:essential label" when the switch is hidden. */
    private static List<String> rows(Fragment preferences) {
        // Only the rows the RecyclerView has laid out are its children, so rows scrolled off
        // screen are missing from the result.
        RecyclerView list = view(preferences, R.id.purposes_view);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            RMTristateSwitch consent = row.findViewById(R.id.purpose_item_switch);
            TextView essential = row.findViewById(R.id.purpose_item_essential_text);
            // Essential purposes hide the switch and show a label instead, so the state is read
            // from whichever view is visible.
            rows.add(((TextView) row.findViewById(R.id.purpose_item_title)).getText() + ":"
                    + (consent.getVisibility() == View.VISIBLE ? consent.getState() : essential.getText()));
        }
        return rows;
    }

    private static View row(Fragment screen, String title, int id) {
        // Finds the row whose title view shows this text and returns that row's view with the
        // given id.
        return SdkTestSupport.rowView(view(screen, R.id.purposes_view), R.id.purpose_item_title, title, id);
    }

    @Test
    public void purposeSwitchesAreSavedAsSet() throws Exception {
        Didomi didomi = SdkTestSupport.start("didomi_config.json");
        List<Class<?>> events = SdkTestSupport.recordEvents(didomi);
        Fragment preferences = showPreferences(didomi);

        assertTrue(didomi.isPreferencesVisible());
        assertEquals("Test App", text(preferences, R.id.purposes_title));
        // The vendor-count view carries a button label rather than a number in this configuration.
        assertEquals("VIEW OUR PARTNERS", text(preferences, R.id.purposes_vendor_count));
        // sorted by translated name, not by id or key
        assertEquals(asList("Ad selection, delivery, reporting:1", "Content selection, delivery, reporting:1",
                "Information storage and access:1", "Measurement:1", "Personalisation:1"), rows(preferences));

        // One tap agrees, two or five disagree: each later tap lands on a row rebound since the
        // last one, and still tells the screen once.
        for (String title : asList("Ad selection, delivery, reporting", "Content selection, delivery, reporting",
                "Information storage and access", "Personalisation", "Personalisation")) {
            // A tap moves a switch 1 to 2, 2 to 0 and 0 back to 1: the first three rows end at 2,
            // and Personalisation, tapped twice, goes 2 then 0.
            tap(row(preferences, title, R.id.purpose_item_switch));
        }
        for (int i = 0; i < 5; i++) {
            // Five taps take Measurement through 2, 0, 1, 2 and end at 0.
            tap(row(preferences, "Measurement", R.id.purpose_item_switch));
        }
        assertEquals(asList("Ad selection, delivery, reporting:2", "Content selection, delivery, reporting:2",
                "Information storage and access:2", "Measurement:0", "Personalisation:0"), rows(preferences));
        // Each step to 2 sends an agree event, each step to 0 a disagree, and a step to 1 none.
        // That gives 3 + 1 + 2 = 6 agrees and 1 + 2 = 3 disagrees.
        assertEquals(6, Collections.frequency(events, PreferencesClickPurposeAgreeEvent.class));
        assertEquals(3, Collections.frequency(events, PreferencesClickPurposeDisagreeEvent.class));
        assertEquals("Save", text(preferences, R.id.button_save));
        tap(view(preferences, R.id.button_save));

        // Rows at 2 are saved as enabled and rows at 0 as disabled, by purpose id.
        assertEquals(new HashSet<>(asList("ad_selection", "content_selection", "storage")), didomi.getEnabledPurposeIds());
        assertEquals(new HashSet<>(asList("measurement", "personalisation")), didomi.getDisabledPurposeIds());
        assertTrue(events.contains(PreferencesClickSaveChoicesEvent.class));
        assertFalse(didomi.isPreferencesVisible());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void theScreenOpensAtItsTopAboveALongListWithTheLogoBarShown() throws Exception {
        // The screen is shown in touch mode, as after a user's tap, and must still open
        // unscrolled.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        Fragment preferences = showPreferences(SdkTestSupport.start("didomi_config_v2.json"));

        NestedScrollView scrollView = view(preferences, R.id.purposes_scroll_view);
        // Content taller than the viewport proves there is something to scroll, so a scroll of 0
        // means the screen opened at its top.
        assertTrue(scrollView.getChildAt(0).getHeight() > scrollView.getHeight());
        assertEquals(0, scrollView.getScrollY());
        // The bottom logo bar must still show its image beside the long list.
        assertTrue(showsImage(view(preferences, R.id.logo_bottom_bar)));
    }

    @Test
    public void closeStoresNothingAndDisagreeToAllStoresAll() throws Exception {
        Didomi didomi = SdkTestSupport.start("didomi_config.json");
        List<Class<?>> events = SdkTestSupport.recordEvents(didomi);

        // Closing without a choice stores nothing for any purpose.
        tap(view(showPreferences(didomi), R.id.button_purposes_close));
        assertFalse(didomi.isPreferencesVisible());
        assertTrue(didomi.getEnabledPurposeIds().isEmpty() && didomi.getDisabledPurposeIds().isEmpty());

        Fragment preferences = showPreferences(didomi);
        // This configuration lets the dialog be cancelled; the scroll-locked one in the last test
        // does not.
        assertTrue(((DialogFragment) preferences).isCancelable());
        assertEquals("Disagree to all", text(preferences, R.id.button_disagree));
        tap(view(preferences, R.id.button_disagree));
        // Disagree to all disables exactly the required purposes and at least the required
        // vendors.
        assertEquals(didomi.getRequiredPurposeIds(), didomi.getDisabledPurposeIds());
        assertTrue(didomi.getDisabledVendorIds().containsAll(didomi.getRequiredVendorIds()));
        assertTrue(events.contains(PreferencesClickDisagreeToAllEvent.class));
        assertFalse(didomi.isPreferencesVisible());
    }

    @Test
    public void purposeDetailSwitchesChangeConsentAndLegitimateInterest() throws Exception {
        Didomi didomi = SdkTestSupport.start("didomi_config_v2.json");
        Fragment preferences = showPreferences(didomi);
        // Tapping a row's title opens the purpose detail screen under its own tag.
        tap(row(preferences, "Measure content performance", R.id.purpose_item_title));
        Fragment detail = activity.getSupportFragmentManager().findFragmentByTag(PurposeDetailFragment.TAG);

        assertEquals("Measure content performance", text(detail, R.id.purpose_title));
        assertEquals("Measure how content performs and how you interact with it.", text(detail, R.id.purpose_description));
        assertEquals("Legal description of this purpose.", text(detail, R.id.purpose_description_legal));
        assertEquals("Consent", text(detail, R.id.purpose_consent_title));
        assertEquals("Legitimate interest", text(detail, R.id.purpose_leg_int_title));
        assertTrue(showsImage(view(detail, R.id.purpose_detail_logo_bottom_bar)));
        RMTristateSwitch consent = view(detail, R.id.purpose_item_consent_switch);
        RMTristateSwitch legitimateInterest = view(detail, R.id.purpose_item_leg_int_switch);
        assertEquals(1, consent.getState());
        // Consent opens unset, at 1, and legitimate interest enabled, at 2; the taps below move
        // them to 2 and 0.
        assertEquals(2, legitimateInterest.getState());

        tap(consent);
        tap(legitimateInterest);
        tap(view(detail, R.id.purpose_back_button));
        assertEquals(1, ((RMTristateSwitch) row(preferences, "Measure content performance", R.id.purpose_item_switch)).getState());
        tap(view(preferences, R.id.button_save));

        // Consent at 2 saves measurement as enabled, and legitimate interest at 0 records it among
        // the disabled legitimate purposes in the consent token.
        assertEquals(Collections.singleton("measurement"), didomi.getEnabledPurposeIds());
        assertTrue(didomi.getConsentRepository().getConsentToken().getDisabledLegitimatePurposeIds().contains("measurement"));
    }

    @Test
    public void categoriesComeFirstAndEssentialPurposesHaveNoSwitch() throws Exception {
        Didomi didomi = SdkTestSupport.start("didomi_config_screens.json");
        Fragment preferences = showPreferences(didomi);

        // Only the first three rows are compared; the essential purpose shows its label instead of
        // a switch state.
        assertEquals(asList("Measurement:1", "Essential cookies:ALWAYS ACTIVE",
                "Ad selection, delivery, reporting:1"), rows(preferences).subList(0, 3));

        // The essential detail hides the legal text and both switch sections, so only the
        // description is shown.
        tap(row(preferences, "Essential cookies", R.id.purpose_item_detail_button));
        Fragment detail = activity.getSupportFragmentManager().findFragmentByTag(PurposeDetailFragment.TAG);
        assertEquals("Needed for the app to work.", text(detail, R.id.purpose_description));
        assertEquals(View.GONE, view(detail, R.id.purpose_description_legal).getVisibility());
        assertEquals(View.GONE, view(detail, R.id.purpose_consent).getVisibility());
        assertEquals(View.GONE, view(detail, R.id.purpose_leg_int).getVisibility());
    }

    @Test
    public void buttonsStayLockedUntilScrolledAndCloseWaitsForConsent() throws Exception {
        Didomi didomi = SdkTestSupport.start("didomi_config_screens.json");
        List<Class<?>> events = SdkTestSupport.recordEvents(didomi);
        Fragment preferences = showPreferences(didomi);
        View agree = view(preferences, R.id.button_agree);
        // In this configuration the dialog cannot be cancelled, and its close button stays hidden
        // until a choice is stored.
        assertFalse(((DialogFragment) preferences).isCancelable());

        // Both choice buttons are disabled until the list has been scrolled to its end.
        assertFalse(agree.isEnabled());
        assertFalse(view(preferences, R.id.button_disagree).isEnabled());
        assertEquals("SCROLL DOWN TO MAKE YOUR CHOICE", text(preferences, R.id.scroll_indicator_text));
        assertEquals(View.INVISIBLE, view(preferences, R.id.button_purposes_close).getVisibility());

        NestedScrollView scrollView = view(preferences, R.id.purposes_scroll_view);
        // Scrolling by the content's full height reaches the end; idling runs the work the scroll
        // triggers, which enables the buttons.
        scrollView.scrollTo(0, scrollView.getChildAt(0).getHeight());
        idleMain();
        assertTrue(agree.isEnabled());
        assertEquals("Agree to all", text(preferences, R.id.button_agree));
        tap(agree);
        assertEquals(didomi.getRequiredPurposeIds(), didomi.getEnabledPurposeIds());
        assertTrue(events.contains(PreferencesClickAgreeToAllEvent.class));

        // Once a choice is stored, a newly opened screen shows the close button.
        assertEquals(View.VISIBLE, view(showPreferences(didomi), R.id.button_purposes_close).getVisibility());
    }
}
