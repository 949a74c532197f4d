/*
 * Translates lists of purpose IDs between Didomi and IAB IDs, using the two static maps on
 * SDKConfiguration, which are filled from a configuration's purposes on first use.
 */
package io.didomi.sdk.config;

import io.didomi.sdk.Purpose;

import java.util.ArrayList;
import java.util.List;

/**
 * Config helper class
 */
public class SDKConfigurationHelper {

    private void populatePurposeMappings(SDKConfiguration configuration) {
        // Once the IAB map holds any entry, later configurations are ignored, so the first
        // configuration with purposes decides every mapping; a configuration with no purposes
        // leaves both maps empty, and the fill is retried on the next call.
        if (SDKConfiguration.iabPurposeIdsToDidomi != null && SDKConfiguration.iabPurposeIdsToDidomi.size() > 0) {
            return;
        }
        for (Purpose purpose : configuration.getPurposes()) {
            SDKConfiguration.iabPurposeIdsToDidomi.put(purpose.getIabId(), purpose.getId());
            SDKConfiguration.didomiPurposeIdsToIAB.put(purpose.getId(), purpose.getIabId());
        }
    }

    public List<String> toDidomiPurposeIds(SDKConfiguration sdkConfiguration, List<String> iabPurposeIds) {
        this.populatePurposeMappings(sdkConfiguration);
        List<String> didomiPurposeIds = new ArrayList<>();
        for (String iabPurposeId : iabPurposeIds) {
            // IDs with no mapping are dropped silently and input order is kept: with one purpose
            // of ID "p" and IAB ID "3", the input ["3","9"] gives ["p"].
            if (SDKConfiguration.iabPurposeIdsToDidomi.containsKey(iabPurposeId)) {
                didomiPurposeIds.add(SDKConfiguration.iabPurposeIdsToDidomi.get(iabPurposeId));
            }
        }
        return didomiPurposeIds;
    }

    public List<String> toIABPurposeIds(SDKConfiguration sdkConfiguration, List<String> didomiPurposeIds) {
        this.populatePurposeMappings(sdkConfiguration);
        List<String> iabPurposeIds = new ArrayList<>();
        for (String didomiPurposeId : didomiPurposeIds) {
            if (SDKConfiguration.didomiPurposeIdsToIAB.containsKey(didomiPurposeId)) {
                iabPurposeIds.add(SDKConfiguration.didomiPurposeIdsToIAB.get(didomiPurposeId));
            }
        }
        return iabPurposeIds;
    }
}
