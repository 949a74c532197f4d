/*
 * Post-processes a parsed IAB vendor list. initialize tags each vendor, maps its purpose ids to
 * Didomi ids, records the highest numeric vendor id and parses the last-updated timestamp.
 * fromArrayToDictionary turns the v1 vendor and feature lists into maps keyed by toString().
 */
package io.didomi.sdk.config;

import io.didomi.sdk.Log;
import io.didomi.sdk.Vendor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class IABConfigurationHelper {

    public void initialize(SDKConfiguration sdkConfiguration, SDKConfigurationHelper sdkConfigurationHelper, IABConfiguration iabConfiguration) {
        if (iabConfiguration.getVendors() != null) {
            // track the highest vendor id while going through the vendors
            iabConfiguration.setMaxVendorId(0);
            // initialize vendors
            for (Vendor vendor : iabConfiguration.getVendors().values()) {
                vendor.setNamespace("iab");
                // convert the purpose ids to Didomi purpose ids
                vendor.setPurposeIds(sdkConfigurationHelper.toDidomiPurposeIds(sdkConfiguration, vendor.getPurposeIds()));
                vendor.setLegIntPurposeIds(sdkConfigurationHelper.toDidomiPurposeIds(sdkConfiguration, vendor.getLegIntPurposeIds()));
                // update the max vendor id
                int vendorId = Integer.parseInt(vendor.getId());
                if (vendorId > iabConfiguration.getMaxVendorId()) {
                    iabConfiguration.setMaxVendorId(vendorId);
                }
            }
        }

        // Runs only for a non-empty string. On a parse error the string is logged and
        // lastUpdatedDate is left unset.
        if (!(iabConfiguration.getLastUpdated() == null || iabConfiguration.getLastUpdated().length() <= 0)) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

            try {
                iabConfiguration.setLastUpdatedDate(simpleDateFormat.parse(iabConfiguration.getLastUpdated()));
            } catch (ParseException e) {
                Log.e("Error parsing date: " + iabConfiguration.getLastUpdated(), e);
            }
        }
    }

    protected void fromArrayToDictionary(IABConfigurationTCFV1 iabConfigurationTCFV1) {
        Map vendorsDictionary = listToMap(iabConfigurationTCFV1.getVendorsJSON());
        Map featuresDictionary = listToMap(iabConfigurationTCFV1.getFeaturesJSON());
        iabConfigurationTCFV1.vendors = (HashMap) vendorsDictionary;
        iabConfigurationTCFV1.features = (HashMap) featuresDictionary;
    }

    /**
     * Keys come from each element's toString(). When two elements produce the same string, only
     * the last one is kept.
     */
    public <T> Map<String, T> listToMap(Collection<T> collection) {
        Map<String, T> map = new HashMap<>();
        for (T object : collection) {
            map.put(object.toString(), object);
        }
        return map;
    }
}
