package io.didomi.sdk;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * Gson-mapped purpose whose name and description are string maps, unlike Purpose.
 */
public class CustomPurpose {

    @SerializedName("id")
    private String id;
    @SerializedName("name")
    private Map<String, String> name;
    @SerializedName("description")
    private Map<String, String> description;
    @SerializedName("descriptionLegal")
    private String descriptionLegal;

    /**
     * Leaves descriptionLegal null.
     */
    public CustomPurpose(String id, Map<String, String> name, Map<String, String> description) {
        this(id, name, description, null);
    }

    public CustomPurpose(String id, Map<String, String> name, Map<String, String> description, String descriptionLegal) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.descriptionLegal = descriptionLegal;
    }

    public Map<String, String> getDescription() {
        return description;
    }

    public String getId() {
        return id;
    }

    public Map<String, String> getName() {
        return name;
    }

    public String getDescriptionLegal() {
        return descriptionLegal;
    }

    /**
     * CustomPurpose uses its id attribute to test equality
     *
     * @param obj another custom purpose instance
     * @return true if both custom purposes have the same id
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof CustomPurpose)) {
            return false;
        }
        CustomPurpose p = (CustomPurpose) obj;
        // Compares ids only and ignores names and descriptions. The id of the other object must be
        // non-null.
        return p.getId().equals(this.getId());
    }

    /**
     * Like equals, uses the id alone, so equal custom purposes have the same hash.
     */
    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
