/*
 * Holds shared constants: a fallback ID string and the TCF version numbers 1 and 2.
 */
package io.didomi.sdk.common;

public final class DidomiConstants {

    public static String DIDOMI_FALLBACK_ID = "Didomi_Fallback_Id";
    public static final int TCF_VERSION_1 = 1;
    public static final int TCF_VERSION_2 = 2;

    private DidomiConstants() {
    }
}
