/*
 * Holds a WeChat user that Gson parses from JSON; each SerializedName binds a JSON key such as
 * openid or nickname to its m-prefixed field, and keys absent from a reply leave those fields
 * null.
 */
package cn.allenex.naptime.wxapi;

import com.google.gson.annotations.SerializedName;

/**
 * description: 调用微信提供的API获取用户信息
 */

public class WXUser {
    // 用户的唯一标识
    @SerializedName("openid")
    private String mOpenid;
    // 用户昵称
    @SerializedName("nickname")
    private String mNickname;
    // 用户的性别，值为1时是男性，值为2时是女性，值为0时是未知
    @SerializedName("sex")
    private String mSex;
    // 用户个人头像的URL，最后一个数值代表正方形头像大小（有0、46、64、96、132数值可选，0代表640*640正方形头像），用户没有头像时该项为空。若用户更换头像，原有头像URL将失效
    @SerializedName("headimgurl")
    private String mHeadimgurl;
    // token
    @SerializedName("access_token")
    private String mToken;

    public String getOpenid() {
        return mOpenid;
    }

    public void setOpenid(String openid) {
        this.mOpenid = openid;
    }

    public String getNickname() {
        return mNickname;
    }

    public void setNickname(String nickname) {
        this.mNickname = nickname;
    }

    /**
     * Sex is kept as a String, so the numeric 1, 2 or 0 in the JSON is read through Gson's string
     * handling as "1", "2" or "0".
     */
    public String getSex() {
        return mSex;
    }

    public void setSex(String sex) {
        this.mSex = sex;
    }

    public String getHeadimgurl() {
        return mHeadimgurl;
    }

    public void setHeadimgurl(String headimgurl) {
        this.mHeadimgurl = headimgurl;
    }

    /**
     * Comes from the access_token key, so it is filled only when the parsed JSON carries that key.
     */
    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        this.mToken = token;
    }

    @Override
    public String toString() {
        return "WBUser{" +
                "mOpenid='" + mOpenid + '\'' +
                ", mNickname='" + mNickname + '\'' +
                ", mSex='" + mSex + '\'' +
                ", mHeadimgurl='" + mHeadimgurl + '\'' +
                ", mToken='" + mToken + '\'' +
                '}';
    }
}
