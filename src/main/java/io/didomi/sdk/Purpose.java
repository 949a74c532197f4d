/*
 * Describes one data-processing purpose. The id, IAB id, name and descriptions are
 * Gson-serialized. The custom, essential, legitimate-interest, category, special-feature and
 * consent fields are transient, so Gson leaves them out, and they are set through constructors or
 * setters. Every constructor ends in the seven-argument one; flags not passed default to false and
 * category to null. Equality and hashing use the id alone.
 */
package io.didomi.sdk;

import com.google.gson.annotations.SerializedName;

import io.didomi.sdk.models.DataProcessing;
import io.didomi.sdk.purpose.PurposeCategory;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class Purpose implements DataProcessing {

    @SerializedName("id")
    private String id;
    @SerializedName("iabId")
    private String iabId;
    @SerializedName("name")
    private String name;
    @SerializedName("description")
    private String description;
    @SerializedName("descriptionLegal")
    private String descriptionLegal;
    /**
     * Gson neither writes nor reads transient fields, so a deserialized Purpose starts with false
     * flags and a null category until setters run.
     */
    private transient boolean custom = false;
    private transient boolean essential = false;
    private transient boolean legitimateInterest = false;
    private transient PurposeCategory category;
    private transient boolean specialFeature;
    private transient boolean consent = false;

    public Purpose(String id, String iabId, String name, String description) {
        this(id, iabId, name, description, null, false);
    }

    public Purpose(String id, String iabId, String name, String description, String descriptionLegal) {
        this(id, iabId, name, description, descriptionLegal, false);
    }

    public Purpose(String id, String iabId, String name, String description, boolean isCustom) {
        this(id, iabId, name, description, null, isCustom);
    }

    public Purpose(String id, String iabId, String name, String description, String descriptionLegal, boolean isCustom) {
        this(id, iabId, name, description, descriptionLegal, isCustom, false);
    }

    public Purpose(String id, String iabId, String name, String description, String descriptionLegal, boolean isCustom, boolean isSpecialFeature) {
        this.id = id;
        this.iabId = iabId;
        this.name = name;
        this.description = description;
        this.descriptionLegal = descriptionLegal;
        this.custom = isCustom;
        this.specialFeature = isSpecialFeature;
    }

    /**
     * Collects ids into a set, so purposes sharing an id appear once; e.g. three purposes with ids
     * a, b, a give {a, b}.
     */
    public static Set<String> getIds(Collection<Purpose> purposes) {
        Set<String> ids = new HashSet<>();
        for (Purpose purpose : purposes) {
            ids.add(purpose.getId());
        }
        return ids;
    }

    @Override
    public String getId() {
        return id;
    }

    /**
     * Changing the id changes equals and hashCode, so a Purpose held in a HashSet or as a HashMap
     * key can no longer be found there after this call.
     */
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getIabId() {
        return iabId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getDescriptionLegal() {
        return descriptionLegal;
    }

    public boolean isCustom() {
        return custom;
    }

    public boolean isEssential() {
        return essential;
    }

    public boolean isSpecialFeature() {
        return specialFeature;
    }

    public void setEssential(boolean isEssential) {
        this.essential = isEssential;
    }

    public boolean isLegitimateInterest() {
        return legitimateInterest;
    }

    public void setLegitimateInterest(boolean isLegitimateInterest) {
        this.legitimateInterest = isLegitimateInterest;
    }

    public boolean isConsent() {
        return consent;
    }

    public void setConsent(boolean consent) {
        this.consent = consent;
    }

    public PurposeCategory getCategory() {
        return category;
    }

    public void setCategory(PurposeCategory category) {
        this.category = category;
    }

    /**
     * Purpose uses its id attribute to test equality
     * @param obj another purpose instance
     * @return true if both purposes have the same id
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // The instanceof check lets a subclass instance with the same id compare equal as well.
        if (!(obj instanceof Purpose)) {
            return false;
        }
        Purpose o = (Purpose) obj;
        return o.getId().equals(this.getId());
    }

    @Override
    public int hashCode() {
        // Hashes the id alone, matching equals, so purposes with equal ids collapse to one entry
        // in hash-based sets.
        return id.hashCode();
    }
}
