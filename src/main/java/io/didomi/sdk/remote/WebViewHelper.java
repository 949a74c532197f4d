package io.didomi.sdk.remote;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import io.didomi.sdk.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the query string and the JavaScript code that pass the user consent to a webview.
 */
public class WebViewHelper {

    /**
     * Converts a list of ids to a JSON-encoded array; numeric ids are left unquoted
     * @param consentStrings a list of ids to be notified on the webview
     * @return the JSON-encoded array
     */
    public String toJSONArray(@NonNull List<String> consentStrings) {
        List<String> tokens = new ArrayList<>();
        // Elements must be non-null, or matches() throws.
        for (int i=0; i<consentStrings.size(); i++) {
            String consent = consentStrings.get(i);
            // Strings of 1 to 5 digits are emitted bare: ["12","abc","123456"] becomes
            // [12,"abc","123456"].
            if (consent.matches("^[0-9]{1,5}$")) {
                tokens.add(consent);
            } else {
                // Backslashes are escaped before quotes, so the backslashes added for quotes are
                // not doubled. Other characters pass through unchanged.
                tokens.add("\"" + consent.replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
            }
        }
        // An empty list gives "[]".
        return "[" + TextUtils.join(",", tokens) + "]";
    }

    /**
     * JSON-encodes all consent data
     * @param enabledPurposes the list of enabled purposes for the user
     * @param disabledPurposes the list of disabled purposes for the user
     * @param enabledVendors the list of enabled vendors for the user
     * @param disabledVendors the list of disabled vendors for the user
     * @return a JSON-encoded representation of all consent data
     */
    public String toJSON(@NonNull List<String> enabledPurposes,
                           @NonNull List<String> disabledPurposes,
                           @NonNull List<String> enabledVendors,
                           @NonNull List<String> disabledVendors) {
        StringBuilder tokens = new StringBuilder();
        tokens.append("{");
        tokens.append("\"enabledPurposes\":");
        tokens.append(toJSONArray(enabledPurposes) + ",");
        tokens.append("\"disabledPurposes\":");
        tokens.append(toJSONArray(disabledPurposes) + ",");
        tokens.append("\"enabledVendors\":");
        tokens.append(toJSONArray(enabledVendors) + ",");
        tokens.append("\"disabledVendors\":");
        tokens.append(toJSONArray(disabledVendors) + ",");
        // The same "webview" action is passed to setUserConsentStatusForAll in the JavaScript
        // below.
        tokens.append("\"action\":\"webview\"");
        tokens.append("}");
        return tokens.toString();
    }

    /**
     * @param enabledPurposes the list of enabled purposes for the user
     * @param disabledPurposes the list of disabled purposes for the user
     * @param enabledVendors the list of enabled vendors for the user
     * @param disabledVendors the list of disabled vendors for the user
     * @return the query string carrying the URL-encoded consent data for the webview
     */
    public String getQueryStringForWebView(@NonNull List<String> enabledPurposes,
                                           @NonNull List<String> disabledPurposes,
                                           @NonNull List<String> enabledVendors,
                                           @NonNull List<String> disabledVendors) {
        String externalConsent = toJSON(enabledPurposes, disabledPurposes, enabledVendors, disabledVendors);
        try {
            // URL-encoding keeps the braces, quotes and commas of the JSON from breaking the query
            // string; spaces become "+".
            return "didomiConfig.user.externalConsent.value=" + URLEncoder.encode(externalConsent ,"utf-8");
        } catch (UnsupportedEncodingException ex) {
            Log.e("Unable to URL-encode consent", ex);
        }
        // UTF-8 support is required on every Java platform, so this unencoded form is reached only
        // if encoding fails.
        return "didomiConfig.user.externalConsent.value=" + externalConsent;
    }

    /**
     * @param enabledPurposes the list of enabled purposes for the user
     * @param disabledPurposes the list of disabled purposes for the user
     * @param enabledVendors the list of enabled vendors for the user
     * @param disabledVendors the list of disabled vendors for the user
     * @param javascript additional Javascript code injected in the webview when notifying data to it
     * @return the Javascript implementation to load consent categories in the webview
     */
    public String getJavaScriptForWebView(@NonNull List<String> enabledPurposes,
                                          @NonNull List<String> disabledPurposes,
                                          @NonNull List<String> enabledVendors,
                                          @NonNull List<String> disabledVendors,
                                          String javascript) {
        StringBuilder tokens = new StringBuilder();
        // Keeps any queue already on the page. The pushed function runs only when the page's
        // Didomi script reads this queue.
        tokens.append("window.didomiOnReady = window.didomiOnReady || [];");
        tokens.append("window.didomiOnReady.push(function (Didomi) {");
        tokens.append("Didomi.setUserConsentStatusForAll(");
        tokens.append(toJSONArray(enabledPurposes) + ",");
        tokens.append(toJSONArray(disabledPurposes) + ",");
        tokens.append(toJSONArray(enabledVendors) + ",");
        tokens.append(toJSONArray(disabledVendors) + ",");
        tokens.append("\"webview\"");
        tokens.append(");");
        tokens.append("Didomi.notice.hide();");
        // The extra code runs inside the callback, after the notice is hidden, with Didomi in
        // scope.
        if (javascript != null && javascript.length() > 0) {
            tokens.append(javascript);
        }
        tokens.append("});");
        return tokens.toString();
    }
}
