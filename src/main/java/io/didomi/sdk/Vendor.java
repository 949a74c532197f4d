/*
 * Describes a vendor by id, name, namespace, privacy policy URL and the purpose ids it declares
 * for consent and for legitimate interest. The default getters for feature, flexible purpose,
 * special purpose and special feature ids return a new empty list, so an implementation overrides
 * only the lists it has. getIds collects vendor ids into a set.
 */
package io.didomi.sdk;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public interface Vendor {

    default List<String> getFeatureIds() {
        return new ArrayList<>();
    }

    default List<String> getFlexiblePurposeIds() {
        return new ArrayList<>();
    }

    default List<String> getSpecialPurposeIds() {
        return new ArrayList<>();
    }

    default List<String> getSpecialFeatureIds() {
        return new ArrayList<>();
    }

    String getId();

    void setId(String id);

    String getName();

    String getPrivacyPolicyUrl();

    List<String> getPurposeIds();

    List<String> getLegIntPurposeIds();

    void setPurposeIds(List<String> purposeIds);

    void setLegIntPurposeIds(List<String> legIntPurposeIds);

    String getNamespace();

    void setNamespace(final String namespace);

    boolean isIABVendor();

    @Nullable
    String getIabId();

    /**
     * Duplicate ids collapse into one entry, and a null id is kept once because HashSet accepts
     * null.
     */
    static Set<String> getIds(Collection<Vendor> vendors) {
        Set<String> ids = new HashSet<>();
        for (Vendor vendor : vendors) {
            ids.add(vendor.getId());
        }
        return ids;
    }
}
