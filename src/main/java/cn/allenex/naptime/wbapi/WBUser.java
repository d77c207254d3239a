/*
 * Holds a Weibo user profile that Gson parses from the JSON reply; each SerializedName ties a JSON
 * key to its m-prefixed field, so the accessor names need not match the JSON.
 */
package cn.allenex.naptime.wbapi;

import com.google.gson.annotations.SerializedName;

/**
 * Keys missing from the JSON leave their fields null, and the getters then return null.
 */
public class WBUser {
    // 用户UID
    @SerializedName("id")
    private String mId;
    // 用户昵称
    @SerializedName("screen_name")
    private String mScreenName;
    // 性别，m：男、f：女、n：未知
    @SerializedName("gender")
    private String mGender;
    // 用户头像地址（中图），50×50像素
    @SerializedName("profile_image_url")
    private String mHeadimgurl;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public String getScreenName() {
        return mScreenName;
    }

    public void setScreenName(String screenName) {
        this.mScreenName = screenName;
    }

    public String getGender() {
        return mGender;
    }

    public void setGender(String gender) {
        this.mGender = gender;
    }

    public String getHeadimgurl() {
        return mHeadimgurl;
    }

    public void setHeadimgurl(String headimgurl) {
        this.mHeadimgurl = headimgurl;
    }

    /**
     * Prints each field in single quotes and prints null for unset ones; WBAuthListener passes
     * parsed instances to Logger.d.
     */
    @Override
    public String toString() {
        return "WBUser{" +
                "mId='" + mId + '\'' +
                ", mScreenName='" + mScreenName + '\'' +
                ", mGender='" + mGender + '\'' +
                ", mHeadimgurl='" + mHeadimgurl + '\'' +
                '}';
    }
}
