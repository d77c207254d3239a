// Part of the server stand-in (NapServer): one account of the app's server, kept in memory.
package cn.allenex.naptime.server;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

class Account {
    final long mId;
    String mPhone;
    String mEmail;
    String mPassword;
    String mName;
    String mGender;
    String mBirth;
    int mHeight;
    double mWeight;
    String mSubscribeEmail;
    boolean mPhoneVerified;
    boolean mEmailVerified;
    String mServerName;
    /** Set by a passed check of a code sent to the current phone; a verified phone needs it to change. */
    boolean mPhoneChangeAllowed;
    /** Liked music ids, newest first. */
    final List<Integer> mLikes = new ArrayList<>();

    Account(long id) {
        mId = id;
    }

    boolean hasPhone() {
        return mPhone != null && !mPhone.isEmpty();
    }

    boolean hasEmail() {
        return mEmail != null && !mEmail.isEmpty();
    }

    /**
     * Takes the profile fields present in the JSON (registration or a profile update).
     */
    void update(JsonObject json) {
        if (has(json, "name")) mName = json.get("name").getAsString();
        if (has(json, "gender")) mGender = json.get("gender").getAsString();
        if (has(json, "birth")) mBirth = json.get("birth").getAsString();
        if (has(json, "height")) mHeight = json.get("height").getAsInt();
        if (has(json, "weight")) mWeight = json.get("weight").getAsDouble();
        if (has(json, "subscribe_email")) mSubscribeEmail = json.get("subscribe_email").getAsString();
    }

    static boolean has(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull();
    }

    /**
     * The profile as the app reads it (users/self).
     */
    JsonObject toJson(JsonObject server) {
        JsonObject json = new JsonObject();
        json.addProperty("id", mId);
        json.addProperty("name", mName);
        json.addProperty("gender", mGender);
        json.addProperty("birth", mBirth);
        json.addProperty("height", mHeight);
        json.addProperty("weight", mWeight);
        json.addProperty("subscribe_email", mSubscribeEmail);
        json.addProperty("phone_verified", mPhoneVerified);
        json.addProperty("email_verified", mEmailVerified);
        json.addProperty("safe_phone", hasPhone() ? mPhone.substring(0, 3) + "****" + mPhone.substring(7) : null);
        json.addProperty("safe_email", hasEmail() ? mEmail.charAt(0) + "***" + mEmail.substring(mEmail.indexOf('@')) : null);
        json.add("server", server);
        return json;
    }
}
