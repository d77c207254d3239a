/*
 * Holds the editable profile fields shared with User: birth date, gender code, name, height and
 * weight, each mapped both to a JSON key and a database column. It parcels those fields itself,
 * encoding a null birth date as -1, and gives helpers that derive display values from them: a
 * yyyy-MM-dd birth string, a gender string resource and an age in whole years.
 */
package cn.allenex.naptime.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.allenex.naptime.R;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class UserVariable implements Parcelable{
    @SerializedName("birth")
    @DatabaseField(columnName = "birth")
    private Date mBirth;

    @SerializedName("gender")
    @DatabaseField(columnName = "gender")
    private String mGender;

    @SerializedName("name")
    @DatabaseField(columnName = "name")
    private String mName;

    @SerializedName("height")
    @DatabaseField(columnName = "height")
    private short mHeight;

    @SerializedName("weight")
    @DatabaseField(columnName = "weight")
    private float mWeight;


    public UserVariable() {

    }
    protected UserVariable(Parcel in) {
        long tmpMBirth = in.readLong();
        // -1 is the marker written for a null birth date and is turned back into null here.
        this.mBirth = tmpMBirth == -1 ? null : new Date(tmpMBirth);
        this.mGender = in.readString();
        this.mName = in.readString();
        // Height is written as an int and narrowed back to short.
        this.mHeight = (short) in.readInt();
        this.mWeight = in.readFloat();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the reads in the Parcel constructor.
        dest.writeLong(this.mBirth != null ? this.mBirth.getTime() : -1);
        dest.writeString(this.mGender);
        dest.writeString(this.mName);
        dest.writeInt(this.mHeight);
        dest.writeFloat(this.mWeight);
    }

    public static final Parcelable.Creator<UserVariable> CREATOR = new Parcelable.Creator<UserVariable>() {
        @Override
        public UserVariable createFromParcel(Parcel source) {
            return new UserVariable(source);
        }

        @Override
        public UserVariable[] newArray(int size) {
            return new UserVariable[size];
        }
    };

    public Date getBirth() {
        return mBirth;
    }

    public String getBirthFormat() {
        // Requires a non-null birth date; output is year-month-day with zero padding.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        return formatter.format(mBirth);
    }

    public void setBirth(int year, int month) {
        // The deprecated Date constructor takes years since 1900 and a zero-based month, so
        // setBirth(1990, 5) gives the first of May 1990 at local midnight; the day is always set
        // to 1.
        mBirth = new Date(year - 1900, month - 1, 1);
    }

    public void setBirth(Date birth) {
        this.mBirth = birth;
    }

    public String getGender() {
        return mGender;
    }

    public void setGender(String gender) {
        this.mGender = gender;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public short getHeight() {
        return mHeight;
    }

    public void setHeight(short height) {
        this.mHeight = height;
    }

    public float getWeight() {
        return mWeight;
    }

    public void setWeight(float weight) {
        this.mWeight = weight;
    }

    public int getGenderResId() {
        // Code "0" maps to female, "1" to male and any other value to the third string; mGender
        // must be non-null or equals throws.
        return mGender.equals("0") ? R.string.regi_gender_female :
                (mGender.equals("1") ? R.string.regi_gender_male :
                        R.string.regi_gender_alien);
    }

    /**
     * Counts whole years lived: the year difference, minus one if this year's birthday has not yet
     * come. For example, with birth month 5 and current month 3, five years of difference gives 4.
     * Needs a non-null mBirth.
     */
    public int getAge() {
        Calendar now = Calendar.getInstance();
        Calendar birth = Calendar.getInstance();
        birth.setTime(mBirth);
        int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        if (now.get(Calendar.MONTH) < birth.get(Calendar.MONTH)) {
            age--;
        } else if (now.get(Calendar.MONTH) == birth.get(Calendar.MONTH)) {
            if (now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH)) {
                age--;
            }
        }
        return age;
    }

    @Override
    public String toString() {
        return "UserVariable{" +
                "mBirth='" + mBirth + '\'' +
                ", mGender='" + mGender + '\'' +
                ", mName='" + mName + '\'' +
                ", mHeight=" + mHeight +
                ", mWeight=" + mWeight +
                '}';
    }
}
