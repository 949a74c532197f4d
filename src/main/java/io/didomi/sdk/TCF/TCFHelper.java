/*
 * Shared SharedPreferences helpers for the TCF repositories: a bit-string encoder for ids counted
 * from 1, a CMP-present flag setter that writes only when needed, and a batch key remover.
 */
package io.didomi.sdk.TCF;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class TCFHelper {

    /**
     * Builds a string of maxValue characters. Position i (counted from 0) is "1" when id i+1 is in
     * allowedBits, so ids outside 1..maxValue leave no trace. For example, {1,3} with maxValue 4
     * gives "1010". A maxValue of zero yields an empty string, and a negative one throws when the
     * array is created.
     */
    protected static String getBitString(Set<Integer> allowedBits, Integer maxValue) {
        Boolean[] bits = new Boolean[maxValue];
        for (int index = 0; index < maxValue; index++) {
            int bit = index + 1;
            if (allowedBits.contains(bit)) {
                bits[index] = true;
            } else {
                bits[index] = false;
            }
        }

        StringBuilder sb = new StringBuilder();
        for (Boolean bit : bits) {
            sb.append(bit ? "1" : "0");
        }
        return sb.toString();
    }

    public static void handleCMPPresentFlag(SharedPreferences sharedPreferences) {
        // Skips the write when the flag already reads true, so repeated calls open no editor.
        boolean cmpPresentAlreadyEnabled = sharedPreferences.getBoolean("IABConsent_CMPPresent", false);

        // Enable the CMP present flag
        if (!cmpPresentAlreadyEnabled) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("IABConsent_CMPPresent", true);
            editor.apply();
        }
    }

    public static void clearSharedPreferences(SharedPreferences sharedPreferences, String[] keys) {
        // Keys are collected first so that no editor is opened and nothing is applied when none of
        // the given keys is stored.
        List<String> keysToRemove = new ArrayList<>();
        for (String key : keys) {
            if (sharedPreferences.contains(key)) {
                // The key is stored, so it has to be removed
                keysToRemove.add(key);
            }
        }

        // If the final list of keys is not empty, we remove the keys
        if (keysToRemove.size() > 0) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            for (String key : keysToRemove) {
                editor.remove(key);
            }
            editor.apply();
        }
    }
}
