/*
 * Holds one special purpose as a mutable bean whose five string fields Gson fills from JSON keys
 * of the same names, and exposes them through the DataProcessing getters and matching setters.
 * Values are stored without checks, so any field may be null. Unlike Feature it keeps Object's
 * default toString, so printing one shows the class name and hash, not the id.
 */
package io.didomi.sdk.models;

import com.google.gson.annotations.SerializedName;

/**
 * A Special Purpose is a way to process a user personal data.
 */
public class SpecialPurpose implements DataProcessing {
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

    public SpecialPurpose(String id, String iabId, String name, String description, String descriptionLegal) {
        this.id = id;
        this.iabId = iabId;
        this.name = name;
        this.description = description;
        this.descriptionLegal = descriptionLegal;
    }

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getIabId() {
        return iabId;
    }

    public void setIabId(String iabId) {
        this.iabId = iabId;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String getDescriptionLegal() {
        return descriptionLegal;
    }

    public void setDescriptionLegal(String descriptionLegal) {
        this.descriptionLegal = descriptionLegal;
    }
}
