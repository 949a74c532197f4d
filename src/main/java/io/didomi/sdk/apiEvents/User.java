/*
 * Identifies the user in an API event through an ID and its type, a country, a consent Token and
 * an agent string. Gson serializes these under "id", "id_type", "country", "token" and "agent".
 */
package io.didomi.sdk.apiEvents;

import com.google.gson.annotations.SerializedName;

public class User {
    @SerializedName("id")
    private String id;
    @SerializedName("id_type")
    private String idType;
    @SerializedName("country")
    private String country;
    @SerializedName("token")
    private Token token;
    @SerializedName("agent")
    private String agent;

    public User(String id, String idType, String country, Token token, String agent) {
        this.id = id;
        this.idType = idType;
        this.country = country;
        this.token = token;
        this.agent = agent;
    }

    public String getId() {
        return id;
    }

    public String getIdType() {
        return idType;
    }

    public String getCountry() {
        return country;
    }

    public Token getToken() {
        return token;
    }

    public String getAgent() {
        return agent;
    }

    /**
     * The ID is the only field that has a setter, so it is the only one that can change after
     * construction.
     */
    public void setId(String id) {
        this.id = id;
    }
}
