// Stand-in for an unserved package; hands on to com.iabtcf:iabtcf-encoder (com.iabtcf.encoder.TCStringEncoder).
package com.zalbenix.encoder;

import java.util.Date;

public final class TCStringEncoder {

    public static class Builder {

        private final com.iabtcf.encoder.TCStringEncoder.Builder builder = com.iabtcf.encoder.TCStringEncoder.newBuilder();

        public Builder version(int version) {
            builder.version(version);
            return this;
        }

        public Builder created(Date created) {
            builder.created(created.toInstant());
            return this;
        }

        public Builder lastUpdated(Date lastUpdated) {
            builder.lastUpdated(lastUpdated.toInstant());
            return this;
        }

        public Builder cmpId(int cmpId) {
            builder.cmpId(cmpId);
            return this;
        }

        public Builder cmpVersion(int cmpVersion) {
            builder.cmpVersion(cmpVersion);
            return this;
        }

        public Builder consentScreen(int consentScreen) {
            builder.consentScreen(consentScreen);
            return this;
        }

        public Builder consentLanguage(String consentLanguage) {
            builder.consentLanguage(consentLanguage);
            return this;
        }

        public Builder vendorListVersion(int vendorListVersion) {
            builder.vendorListVersion(vendorListVersion);
            return this;
        }

        public Builder tcfPolicyVersion(int tcfPolicyVersion) {
            builder.tcfPolicyVersion(tcfPolicyVersion);
            return this;
        }

        public Builder isServiceSpecific(boolean isServiceSpecific) {
            builder.isServiceSpecific(isServiceSpecific);
            return this;
        }

        public Builder useNonStandardStacks(boolean useNonStandardStacks) {
            builder.useNonStandardStacks(useNonStandardStacks);
            return this;
        }

        public Builder purposeOneTreatment(boolean purposeOneTreatment) {
            builder.purposeOneTreatment(purposeOneTreatment);
            return this;
        }

        public Builder publisherCC(String publisherCC) {
            builder.publisherCC(publisherCC);
            return this;
        }

        public Builder addSpecialFeatureOptIns(int id) {
            builder.addSpecialFeatureOptIns(id);
            return this;
        }

        public Builder addPurposesConsent(int id) {
            builder.addPurposesConsent(id);
            return this;
        }

        public Builder addPurposesLITransparency(int id) {
            builder.addPurposesLITransparency(id);
            return this;
        }

        public Builder addVendorConsent(int id) {
            builder.addVendorConsent(id);
            return this;
        }

        public Builder addVendorLegitimateInterest(int id) {
            builder.addVendorLegitimateInterest(id);
            return this;
        }

        public String encode() {
            return builder.encode();
        }
    }
}
