/*
 * Tests that the JavaScript and the query string the SDK builds for a web view carry the user's
 * current consent choices, and how ids are written into JSON arrays. The first test starts the SDK
 * from a config file and checks the output three times: before any choice, after agree-to-all and
 * after disagree-to-all. Each time it parses the id arrays back out of the script, or out of the
 * URL-decoded query string, and compares them as sets with the SDK's own enabled or disabled ids.
 */
package io.didomi.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.didomi.sdk.remote.WebViewHelper;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
    private static final String QUERY_PREFIX = "didomiConfig.user.externalConsent.value=";

    @Test
    public void webViewCodeCarriesTheCurrentChoices() throws Exception {
        Didomi didomi = SdkTestSupport.start("didomi_config.json");
        // Before any choice, all four id arrays are empty and the action is "webview".
        assertTrue(didomi.getJavaScriptForWebView().contains("Didomi.setUserConsentStatusForAll([],[],[],[],\"webview\");"));

        didomi.setUserAgreeToAll();
        // choicesIn takes the text between the call's opening parenthesis and ,"webview") and
        // wraps it in brackets; the assertions read index 0 as enabled purposes and index 2 as
        // enabled vendors.
        JSONArray choices = choicesIn(didomi.getJavaScriptForWebView("track();"));
        // Without this guard, the equality checks below would also pass with two empty sets.
        assertTrue(didomi.getEnabledPurposeIds().contains("storage") && didomi.getEnabledVendorIds().contains("1"));
        assertEquals(didomi.getEnabledPurposeIds(), ids(choices.getJSONArray(0)));
        assertEquals(didomi.getEnabledVendorIds(), ids(choices.getJSONArray(2)));
        // The extra code passed in is appended after the notice is hidden, just before the
        // generated block closes.
        assertTrue(didomi.getJavaScriptForWebView("track();").endsWith("Didomi.notice.hide();track();});"));

        didomi.setUserDisagreeToAll();
        String query = didomi.getQueryStringForWebView();
        assertTrue(query.startsWith(QUERY_PREFIX));
        // The text after the prefix is URL-encoded JSON; decoding it gives an object holding the
        // id arrays and the action.
        JSONObject consent = new JSONObject(URLDecoder.decode(query.substring(QUERY_PREFIX.length()), "utf-8"));
        assertTrue(ids(consent.getJSONArray("enabledPurposes")).isEmpty());
        // Same guard as above: disagreeing must leave some disabled purposes, so the next equality
        // is not between two empty sets.
        assertFalse(didomi.getDisabledPurposeIds().isEmpty());
        assertEquals(didomi.getDisabledPurposeIds(), ids(consent.getJSONArray("disabledPurposes")));
        assertEquals(didomi.getDisabledVendorIds(), ids(consent.getJSONArray("disabledVendors")));
        assertEquals("webview", consent.getString("action"));
    }

    @Test
    public void idsOfUpToFiveDigitsAreNumbersAndOthersEscapedStrings() {
        // "12" becomes a bare number; "abc" and the six-digit "123456" stay strings; the quote and
        // the backslash in a"b\ are escaped.
        assertEquals("[12,\"abc\",\"123456\",\"a\\\"b\\\\\"]",
                new WebViewHelper().toJSONArray(Arrays.asList("12", "abc", "123456", "a\"b\\")));
    }

    /** The four id arrays passed to setUserConsentStatusForAll in the web view's JavaScript. */
    private static JSONArray choicesIn(String javaScript) throws Exception {
        int start = javaScript.indexOf("setUserConsentStatusForAll(") + "setUserConsentStatusForAll(".length();
        // Trace: for setUserConsentStatusForAll([],[],[],[],"webview"), the cut gives [],[],[],[],
        // which parses as an array of four empty arrays.
        return new JSONArray("[" + javaScript.substring(start, javaScript.indexOf(",\"webview\")")) + "]");
    }

    private static Set<String> ids(JSONArray array) throws Exception {
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < array.length(); i++) {
            // getString turns numeric entries such as 1 into "1", so they compare equal with the
            // SDK's string ids.
            ids.add(array.getString(i));
        }
        return ids;
    }
}
