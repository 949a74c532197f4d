/*
 * Holds one preference-screen category read through Gson, pairing a purpose id with an icon name
 * and a type that defaults to "purpose"; the getters never return a null id or icon.
 */
package io.didomi.sdk.purpose;

import com.google.gson.annotations.SerializedName;

public class PurposeCategory {
    @SerializedName("purposeId")
    private
    String purposeId;

    @SerializedName("icon")
    private
    String icon;

    @SerializedName("type")
    private
    String type = "purpose";

    public PurposeCategory(String purposeId, String icon) {
        this.purposeId = purposeId;
        this.icon = icon;
    }

    /**
     * A null id is replaced by "" and stored, so later calls and equals checks against it see an
     * empty string.
     */
    public String getPurposeId() {
        if (purposeId == null) {
            purposeId = "";
        }
        return purposeId;
    }

    public String getIcon() {
        if (icon == null) {
            icon = "";
        }
        return icon;
    }

    public String getType() {
        return type;
    }
}
