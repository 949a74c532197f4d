/*
 * Drives the vendors screen in an activity for the v2 configuration. Each test opens preferences,
 * finds VendorsFragment by its tag, taps switches and buttons through tap (which refuses hidden or
 * disabled views), and reads rows as "title:state". The taps show switch state 2 as agreed, 0 as
 * disagreed and 1 as the middle state. Vendor choices reach the SDK only after Save, and they then
 * hold through the purposes screen's Agree or Disagree buttons. The h720dp qualifier gives a
 * screen tall enough for all six rows to be laid out, which matters because rows() reads only
 * attached children.
 */
package io.didomi.sdk;

import static io.didomi.sdk.SdkTestSupport.idleMain;
import static io.didomi.sdk.SdkTestSupport.showsImage;
import static io.didomi.sdk.SdkTestSupport.tap;
import static io.didomi.sdk.SdkTestSupport.text;
import static io.didomi.sdk.SdkTestSupport.view;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import io.didomi.sdk.events.PreferencesClickVendorAgreeEvent;
import io.didomi.sdk.events.PreferencesClickVendorDisagreeEvent;
import io.didomi.sdk.events.PreferencesClickVendorSaveChoicesEvent;
import io.didomi.sdk.events.PreferencesClickViewVendorsEvent;
import io.didomi.sdk.switchlibrary.RMTristateSwitch;

/** The v2 host configuration: IAB vendors 1, 2, 8, 10, 25 and the SDK vendor example-analytics. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h720dp")
public class VendorsScreenTest {

    /**
     * Built for each test instance, so every test gets a new activity and fragment manager.
     */
    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    private final FragmentManager fragments = activity.getSupportFragmentManager();

    /**
     * One "title:state" string for each laid-out child, in on-screen order.
     */
    private static List<String> rows(Fragment vendors) {
        RecyclerView list = view(vendors, R.id.vendors_recycler_view);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.vendor_item_title)).getText() + ":"
                    + ((RMTristateSwitch) row.findViewById(R.id.vendor_item_switch)).getState());
        }
        return rows;
    }

    private static View row(Fragment screen, String title, int id) {
        return SdkTestSupport.rowView(view(screen, R.id.vendors_recycler_view), R.id.vendor_item_title, title, id);
    }

    @Test
    public void vendorSwitchesAreSavedThroughThePreferences() throws Exception {
        Didomi didomi = SdkTestSupport.start("didomi_config_v2.json");
        List<Class<?>> events = SdkTestSupport.recordEvents(didomi);
        // Opening with "vendors" stacks the vendors screen on top of purposes; the returned
        // purposes fragment is kept for taps after Save.
        Fragment purposes = didomi.showPreferences(activity, "vendors");
        idleMain();
        Fragment vendors = fragments.findFragmentByTag(VendorsFragment.TAG);

        assertEquals("Select partners", text(vendors, R.id.vendors_title));
        // Six partners: the five IAB vendors plus the SDK vendor.
        assertEquals("All partners (6)", text(vendors, R.id.all_vendors_text_view));
        // Rows are sorted by title; Demo Analytics SA starts at 2 and every other vendor at 1.
        assertEquals(asList("Demo Analytics SA IAB:2", "Example Ads Ltd IAB:1", "Example Analytics:1",
                "Placeholder Networks BV IAB:1", "Sample Media GmbH IAB:1", "Test Content Co IAB:1"), rows(vendors));

        // Test Content Co goes from 1 to 2, which is one agree event.
        tap(row(vendors, "Test Content Co IAB", R.id.vendor_item_switch));
        // Example Analytics goes from 1 to 2 and then to 0, adding one agree event and one
        // disagree event.
        tap(row(vendors, "Example Analytics", R.id.vendor_item_switch));
        tap(row(vendors, "Example Analytics", R.id.vendor_item_switch));
        assertEquals(asList("Demo Analytics SA IAB:2", "Example Ads Ltd IAB:1", "Example Analytics:0",
                "Placeholder Networks BV IAB:1", "Sample Media GmbH IAB:1", "Test Content Co IAB:2"), rows(vendors));
        // one event a tap
        assertEquals(2, Collections.frequency(events, PreferencesClickVendorAgreeEvent.class));
        assertEquals(1, Collections.frequency(events, PreferencesClickVendorDisagreeEvent.class));
        assertTrue(showsImage(view(vendors, R.id.vendor_logo_bottom_bar)));
        assertEquals("Save", text(vendors, R.id.button_save));
        // Save sends its event and removes the vendors screen.
        tap(view(vendors, R.id.button_save));
        assertTrue(events.contains(PreferencesClickVendorSaveChoicesEvent.class));
        assertNull(fragments.findFragmentByTag(VendorsFragment.TAG));

        // Disagree to all keeps the vendor agreed to on the vendors screen.
        tap(view(purposes, R.id.button_disagree));
        // Test Content Co is vendor 10, the only vendor agreed to above; Example Analytics,
        // refused above, stays disabled.
        assertEquals(Collections.singleton("10"), didomi.getEnabledVendorIds());
        assertTrue(didomi.getDisabledVendorIds().contains("example-analytics"));
    }

    @Test
    public void theAllVendorsSwitchCyclesThroughOnOffAndMiddleForEveryVendor() throws Exception {
        Didomi didomi = SdkTestSupport.start("didomi_config_v2.json");
        Fragment purposes = didomi.showPreferences(activity, "vendors");
        idleMain();
        Fragment vendors = fragments.findFragmentByTag(VendorsFragment.TAG);
        RMTristateSwitch all = view(vendors, R.id.switch_all_vendors);
        // The all-vendors switch starts in the middle state.
        assertEquals(1, all.getState());

        // From the middle state, taps cycle every row to 2 and then to 0.
        tap(all);
        assertEquals(asList(2, 2, 2, 2, 2, 2), states(vendors));
        tap(all);
        assertEquals(asList(0, 0, 0, 0, 0, 0), states(vendors));
        tap(all);
        // Demo Analytics SA has legitimate-interest purposes only, which the middle state enables.
        assertEquals(asList(2, 1, 1, 1, 1, 1), states(vendors));
        tap(all);
        // Two more taps go through 2 and end at 0, so every vendor is refused before Save.
        tap(all);
        assertEquals(0, all.getState());
        tap(view(vendors, R.id.button_save));

        // After Save, Agree on the purposes screen keeps the all-off vendor choice: no vendor is
        // enabled, every required vendor is disabled, and vendors 1, 2 and 8 also lose legitimate
        // interest.
        tap(view(purposes, R.id.button_agree));
        assertTrue(didomi.getEnabledVendorIds().isEmpty());
        assertEquals(didomi.getRequiredVendorIds(), didomi.getDisabledVendorIds());
        assertTrue(didomi.getConsentRepository().getConsentToken().getDisabledLegIntVendorIds().containsAll(asList("1", "2", "8")));
    }

    private static List<Integer> states(Fragment vendors) {
        List<Integer> states = new ArrayList<>();
        for (String row : rows(vendors)) {
            // Reads the state after the last ':', so a title that contains ':' would still parse.
            states.add(Integer.parseInt(row.substring(row.lastIndexOf(':') + 1)));
        }
        return states;
    }

    @Test
    public void vendorDetailShowsPurposesAndPolicyAndItsSwitchesChangeTheChoice() throws Exception {
        Didomi didomi = SdkTestSupport.start("didomi_config_v2.json");
        List<Class<?>> events = SdkTestSupport.recordEvents(didomi);
        Fragment purposes = didomi.showPreferences(activity);
        idleMain();
        assertEquals("VIEW ALL PARTNERS \u2192", text(purposes, R.id.purposes_vendor_view_all));
        tap(view(purposes, R.id.purposes_vendor_button));
        assertTrue(events.contains(PreferencesClickViewVendorsEvent.class));
        Fragment vendors = fragments.findFragmentByTag(VendorsFragment.TAG);

        // Tapping a row's title opens the vendor detail as a child fragment of the vendors screen.
        tap(row(vendors, "Sample Media GmbH IAB", R.id.vendor_item_title));
        Fragment detail = vendors.getChildFragmentManager().findFragmentByTag(VendorDetailFragment.TAG);
        assertEquals("Sample Media GmbH", text(detail, R.id.vendor_title));
        assertTrue(showsImage(view(detail, R.id.vendor_detail_logo_bottom_bar)));
        assertEquals("Data processing based on consent", text(detail, R.id.vendor_consent_based_title));
        // Each purpose in the list is followed by a newline, so the list ends with one.
        assertEquals("Information storage and access\n", text(detail, R.id.vendor_consent_based_list));
        assertEquals("Data processing based on legitimate interest", text(detail, R.id.vendor_legitimate_based_title));
        assertEquals("Measure ad performance\nMeasure content performance\nSelect basic ads\n",
                text(detail, R.id.vendor_legitimate_based_list));
        TextView policy = view(detail, R.id.vendor_privacy_policy_disclaimer);
        assertTrue(policy.getText().toString().endsWith("Read its privacy policy."));
        URLSpan[] links = ((Spanned) policy.getText()).getSpans(0, policy.length(), URLSpan.class);
        // The privacy-policy link is the last URL span in the disclaimer text.
        assertEquals("https://example.com/sample-media/privacy", links[links.length - 1].getURL());

        RMTristateSwitch consent = view(detail, R.id.vendor_consent_switch);
        RMTristateSwitch legitimateInterest = view(detail, R.id.vendor_legitimate_interest_switch);
        // The detail starts with consent in the middle state and legitimate interest agreed.
        assertEquals(1, consent.getState());
        assertEquals(2, legitimateInterest.getState());
        // Consent is turned on and legitimate interest off, so the row switch shows the mixed
        // state 1.
        tap(consent);
        tap(legitimateInterest);
        tap(view(detail, R.id.vendor_back_button));
        assertEquals(1, ((RMTristateSwitch) row(vendors, "Sample Media GmbH IAB", R.id.vendor_item_switch)).getState());
        tap(view(vendors, R.id.button_save));

        // Sample Media GmbH is vendor 2; Disagree to all keeps its detail choices, consent enabled
        // and legitimate interest disabled.
        tap(view(purposes, R.id.button_disagree));
        assertEquals(Collections.singleton("2"), didomi.getEnabledVendorIds());
        assertTrue(didomi.getConsentRepository().getConsentToken().getDisabledLegIntVendorIds().contains("2"));
    }
}
