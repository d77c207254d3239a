/*
 * Gson model for QQ login JSON. Each field is filled from the key named in its SerializedName
 * annotation, not from the field name. QQAuthListener reads the open id, token and expiry from it.
 */
package cn.allenex.naptime.qqapi;

import com.google.gson.annotations.SerializedName;

public class QQUser {
    /**
     * Gson leaves a field null when its key is absent from the JSON.
     */
    @SerializedName("openid")
    private String mOpenId;
    @SerializedName("nickname")
    private String mNickname;
    /**
     * Maps the figureurl key, although its accessors are named headimgurl.
     */
    @SerializedName("figureurl")
    private String mHeadimgurl;
    @SerializedName("gender")
    private String mGender;
    @SerializedName("access_token")
    private String mToken;
    /**
     * Kept as a String and passed unchanged to Tencent.setAccessToken.
     */
    @SerializedName("expires_in")
    private String mExpires;

    public String getOpenId() {
        return mOpenId;
    }

    public void setOpenId(String openId) {
        mOpenId = openId;
    }

    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        mToken = token;
    }

    public String getExpires() {
        return mExpires;
    }

    public void setExpires(String expires) {
        mExpires = expires;
    }

    public String getNickname() {
        return mNickname;
    }

    public void setNickname(String nickname) {
        mNickname = nickname;
    }

    public String getHeadimgurl() {
        return mHeadimgurl;
    }

    public void setHeadimgurl(String headimgurl) {
        mHeadimgurl = headimgurl;
    }

    public String getGender() {
        return mGender;
    }

    public void setGender(String gender) {
        mGender = gender;
    }

    /**
     * Prints every field, the access token included.
     */
    @Override
    public String toString() {
        return "QQUser{" +
                "mOpenId='" + mOpenId + '\'' +
                ", mNickname='" + mNickname + '\'' +
                ", mHeadimgurl='" + mHeadimgurl + '\'' +
                ", mGender='" + mGender + '\'' +
                ", mToken='" + mToken + '\'' +
                ", mExpires='" + mExpires + '\'' +
                '}';
    }
}
