/*
 * Describes one server as name, region and endpoint read from JSON by Gson; the setters let any of
 * the three be replaced after parsing, and toString prints all three.
 */
package cn.allenex.naptime.model;

import com.google.gson.annotations.SerializedName;

public class Server {

    @SerializedName("name")
    private String mName;

    @SerializedName("region")
    private String mRegion;

    /**
     * Kept as a raw string; nothing here validates or normalizes it.
     */
    @SerializedName("endpoint")
    private String mEndpoint;

    public String getEndpoint() {
        return mEndpoint;
    }

    public void setEndpoint(String endpoint) {
        this.mEndpoint = endpoint;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getRegion() {
        return mRegion;
    }

    public void setRegion(String region) {
        this.mRegion = region;
    }

    @Override
    public String toString() {
        return "Server{" +
                "mName='" + mName + '\'' +
                ", mRegion='" + mRegion + '\'' +
                ", mEndpoint='" + mEndpoint + '\'' +
                '}';
    }
}
