// Stand-in for an unserved package; hands on to com.conversantmedia.gdpr:consent-string-sdk-java (com.iab.gdpr.consent.implementation.v1.VendorConsentBuilder).
package com.iab.gdpr_android.consent.implementation.v1;

import java.util.Date;

/** Takes the two dates as Date; every other step and build() are the served builder's. */
public class VendorConsentBuilder extends com.iab.gdpr.consent.implementation.v1.VendorConsentBuilder {

    public VendorConsentBuilder withConsentRecordCreatedOn(Date consentRecordCreatedOn) {
        withConsentRecordCreatedOn(consentRecordCreatedOn.toInstant());
        return this;
    }

    public VendorConsentBuilder withConsentRecordLastUpdatedOn(Date consentRecordLastUpdatedOn) {
        withConsentRecordLastUpdatedOn(consentRecordLastUpdatedOn.toInstant());
        return this;
    }
}
