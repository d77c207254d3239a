/*
 * Describes one firmware release as Gson reads it from JSON, mapping keys such as platform,
 * hardware, version, title, detail, url, level and options onto private string fields. There are
 * no setters or constructors, so values arrive only through deserialization and are read back
 * through plain getters.
 */
package cn.allenex.naptime.model;

import com.google.gson.annotations.SerializedName;

public class Firmware {

    @SerializedName("platform")
    private String mPlatform;

    @SerializedName("hardware")
    private String mHardware;

    @SerializedName("version")
    private String mVersion;

    @SerializedName("title")
    private String mTitle;

    @SerializedName("detail")
    private String mDetail;

    @SerializedName("url")
    private String mUrl;

    /**
     * Level and options stay raw strings; nothing here parses them.
     */
    @SerializedName("level")
    private String mLevel;

    @SerializedName("options")
    private String mOptions;

    public String getPlatform() {
        return mPlatform;
    }

    public String getHardware() {
        return mHardware;
    }

    public String getVersion() {
        return mVersion;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDetail() {
        return mDetail;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getLevel() {
        return mLevel;
    }

    public String getOptions() {
        return mOptions;
    }
}
