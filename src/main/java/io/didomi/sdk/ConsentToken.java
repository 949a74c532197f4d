/*
 * The constructor turns each of the eight purpose and vendor collections into a HashMap keyed by
 * id, and the token never changes those maps afterwards. The map getters return those maps
 * themselves, while the id getters return copies of their key sets. ConsentRepository compares
 * those id copies to tell whether a new token differs, and stores them as JSON.
 */
package io.didomi.sdk;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The user's choices: four purpose maps and four vendor maps keyed by id, with the dates the token
 * was created and last updated. ConsentRepository builds a new token for every change.
 */
public class ConsentToken {
    private final String userId;
    /**
     * The Date objects are kept as given, not copied, so tokens built from an earlier token's
     * getCreated() share the same Date instance.
     */
    private final Date created;
    private final Date updated;
    private final Map<String, Purpose> enabledPurposes;
    private final Map<String, Purpose> disabledPurposes;
    private final Map<String, Purpose> enabledLegitimatePurposes;
    private final Map<String, Purpose> disabledLegitimatePurposes;
    private final Map<String, Vendor> enabledVendors;
    private final Map<String, Vendor> disabledVendors;
    private final Map<String, Vendor> enabledLegIntVendors;
    private final Map<String, Vendor> disabledLegIntVendors;

    /**
     * None of the eight collections may be null, because each is iterated, and iterating a null
     * collection throws NullPointerException.
     */
    ConsentToken(String userId, Date created, Date updated,
                 Collection<Purpose> enabledPurposes, Collection<Purpose> disabledPurposes,
                 Collection<Purpose> enabledLegitimatePurposes, Collection<Purpose> disabledLegitimatePurposes,
                 Collection<Vendor> enabledVendors, Collection<Vendor> disabledVendors,
                 Collection<Vendor> enabledLegIntVendors, Collection<Vendor> disabledLegIntVendors) {
        this.userId = userId;
        this.created = created;
        this.updated = updated;
        // Nothing here stops an id from appearing in both an enabled and a disabled map.
        // ConsentRepository.getStatus checks the enabled map first, so such an id reads as
        // ENABLED.
        this.enabledPurposes = purposesById(enabledPurposes);
        this.disabledPurposes = purposesById(disabledPurposes);
        this.enabledLegitimatePurposes = purposesById(enabledLegitimatePurposes);
        this.disabledLegitimatePurposes = purposesById(disabledLegitimatePurposes);
        this.enabledVendors = vendorsById(enabledVendors);
        this.disabledVendors = vendorsById(disabledVendors);
        this.enabledLegIntVendors = vendorsById(enabledLegIntVendors);
        this.disabledLegIntVendors = vendorsById(disabledLegIntVendors);
    }

    /**
     * When two purposes share an id, the one iterated last replaces the earlier entry. For
     * example, two Purpose objects with id "cookies" leave a single map entry.
     */
    private static Map<String, Purpose> purposesById(Collection<Purpose> purposes) {
        Map<String, Purpose> map = new HashMap<>();
        for (Purpose purpose : purposes) {
            map.put(purpose.getId(), purpose);
        }
        return map;
    }

    private static Map<String, Vendor> vendorsById(Collection<Vendor> vendors) {
        Map<String, Vendor> map = new HashMap<>();
        for (Vendor vendor : vendors) {
            map.put(vendor.getId(), vendor);
        }
        return map;
    }

    /**
     * The advertising id (or the SDK's own fallback id) given by ContextHelper.
     */
    public String getUserId() {
        return userId;
    }

    /**
     * The type is always the constant "adid", whichever source the user id came from.
     */
    public String getUserIdType() {
        return "adid";
    }

    public Date getCreated() {
        return created;
    }

    public Date getUpdated() {
        return updated;
    }

    /**
     * Each map getter returns the token's own map, so a caller that changes it changes this
     * token's choices as well.
     */
    public Map<String, Purpose> getEnabledPurposes() {
        return enabledPurposes;
    }

    public Map<String, Purpose> getDisabledPurposes() {
        return disabledPurposes;
    }

    public Map<String, Purpose> getEnabledLegitimatePurposes() {
        return enabledLegitimatePurposes;
    }

    public Map<String, Purpose> getDisabledLegitimatePurposes() {
        return disabledLegitimatePurposes;
    }

    public Map<String, Vendor> getEnabledVendors() {
        return enabledVendors;
    }

    public Map<String, Vendor> getDisabledVendors() {
        return disabledVendors;
    }

    public Map<String, Vendor> getEnabledLegIntVendors() {
        return enabledLegIntVendors;
    }

    public Map<String, Vendor> getDisabledLegIntVendors() {
        return disabledLegIntVendors;
    }

    /**
     * The id getters return new sets, so callers keep them unchanged across later updates.
     */
    public Set<String> getEnabledPurposeIds() {
        return new HashSet<>(enabledPurposes.keySet());
    }

    public Set<String> getDisabledPurposeIds() {
        return new HashSet<>(disabledPurposes.keySet());
    }

    public Set<String> getEnabledLegitimatePurposeIds() {
        return new HashSet<>(enabledLegitimatePurposes.keySet());
    }

    public Set<String> getDisabledLegitimatePurposeIds() {
        return new HashSet<>(disabledLegitimatePurposes.keySet());
    }

    public Set<String> getEnabledVendorIds() {
        return new HashSet<>(enabledVendors.keySet());
    }

    public Set<String> getDisabledVendorIds() {
        return new HashSet<>(disabledVendors.keySet());
    }

    public Set<String> getEnabledLegIntVendorIds() {
        return new HashSet<>(enabledLegIntVendors.keySet());
    }

    public Set<String> getDisabledLegIntVendorIds() {
        return new HashSet<>(disabledLegIntVendors.keySet());
    }

    /**
     * True when no legitimate interest choice is stored for any purpose.
     */
    public boolean noLegitimatePurposesDefined() {
        // Only the purpose maps are checked, so a token that holds vendor legitimate interest
        // choices alone still returns true.
        return enabledLegitimatePurposes.isEmpty() && disabledLegitimatePurposes.isEmpty();
    }
}
