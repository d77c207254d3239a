/*
 * Snapshot of the profile values the behavior report needs, serialized under short JSON keys;
 * unlike User it takes an age already computed and has no setters, so every value is fixed at
 * construction.
 */
package cn.allenex.naptime.model.behavior;

import com.google.gson.annotations.SerializedName;

public class BUser {
    @SerializedName("id")
    private long mUserID;

    @SerializedName("age")
    private int mAge;

    @SerializedName("gender")
    private String mGender;

    @SerializedName("height")
    private short mHeight;

    @SerializedName("weight")
    private float mWeight;

    public BUser(long userID, int age, String gender, short height, float weight) {
        mUserID = userID;
        mAge = age;
        mGender = gender;
        mHeight = height;
        mWeight = weight;
    }

    @Override
    public String toString() {
        return "BUser{" +
                "mUserID=" + mUserID +
                ", mAge=" + mAge +
                ", mGender='" + mGender + '\'' +
                ", mHeight=" + mHeight +
                ", mWeight=" + mWeight +
                '}';
    }
}
