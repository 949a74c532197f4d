// Stand-in for an unserved package; hands on to com.conversantmedia.gdpr:consent-string-sdk-java (com.iab.gdpr.consent.VendorConsentEncoder.toBase64String).
package com.iab.gdpr_android.consent;

public class VendorConsentEncoder extends com.iab.gdpr.consent.VendorConsentEncoder {
}
