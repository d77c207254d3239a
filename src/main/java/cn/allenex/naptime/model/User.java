/*
 * Holds an account and its profile in one object that serves three purposes at once: it is an
 * ORMLite row of table tb_users, a Gson target for server JSON (keys such as access_token,
 * refresh_token and id), and an Android Parcelable. The profile fields (birth, gender, name,
 * height, weight) come from UserVariable, so parcelling always runs the superclass part first and
 * then this class's fields in one fixed order. That order must stay identical in the Parcel
 * constructor and writeToParcel. getAccount picks the login identifier, preferring phone over
 * email.
 */
package cn.allenex.naptime.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "tb_users")
public class User extends UserVariable {
    /**
     * Local primary key generated by ORMLite on insert, separate from the server-side mUserID
     * below.
     */
    @DatabaseField(generatedId = true)
    private int mID;

    /**
     * Email, phone and password carry no SerializedName, so Gson matches them by their field names
     * (mEmail, mPhone, mPassword) rather than by the snake_case keys used elsewhere.
     */
    @DatabaseField(columnName = "email")
    private String mEmail;

    @DatabaseField(columnName = "phone")
    private String mPhone;

    @DatabaseField(columnName = "password")
    private String mPassword;

    @SerializedName("access_token")
    @DatabaseField(columnName = "token")
    private String mToken;

    @SerializedName("refresh_token")
    @DatabaseField(columnName = "refresh_token")
    private String mRefreshToken;

    /**
     * Server-assigned id from the JSON "id" key; the unique column means ORMLite rejects a second
     * row with the same value.
     */
    @SerializedName("id")
    @DatabaseField(columnName = "user_id", unique = true)
    private long mUserID;

    @SerializedName("subscribe_email")
    @DatabaseField(columnName = "subscribe_email")
    private String mSubscribeEmail;

    @SerializedName("phone_verified")
    @DatabaseField(columnName = "phone_verified")
    private boolean mPhoneVerified;

    @SerializedName("email_verified")
    @DatabaseField(columnName = "email_verified")
    private boolean mEmailVerified;

    @SerializedName("safe_email")
    @DatabaseField(columnName = "safe_email")
    private String mSafeEmail;

    @SerializedName("safe_phone")
    @DatabaseField(columnName = "safe_phone")
    private String mSafePhone;

    /**
     * Only mapped for JSON; with no DatabaseField it is not stored in tb_users and stays null for
     * users loaded from the database.
     */
    @SerializedName("server")
    private Server mServer;

    public User() {

    }

    /**
     * super(in) must come first because the superclass fields were written first; each read below
     * mirrors writeToParcel in type and order, and reordering either side shifts every later
     * value.
     */
    protected User(Parcel in) {
        super(in);
        mID = in.readInt();
        mEmail = in.readString();
        mPhone = in.readString();
        mPassword = in.readString();
        mToken = in.readString();
        mUserID = in.readLong();
        mSubscribeEmail = in.readString();
        mSafeEmail = in.readString();
        mSafePhone = in.readString();
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String mEmail) {
        this.mEmail = mEmail;
    }

    public String getPhone() {
        return mPhone;
    }

    public void setPhone(String mPhone) {
        this.mPhone = mPhone;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String mPassword) {
        this.mPassword = mPassword;
    }

    public String getToken() {
        return mToken;
    }

    public void setToken(String mToken) {
        this.mToken = mToken;
    }

    public String getRefreshToken() {
        return mRefreshToken;
    }

    public void setRefreshToken(String mRefreshToken) {
        this.mRefreshToken = mRefreshToken;
    }

    public long getUserID() {
        return mUserID;
    }

    public void setUserID(long userID) {
        this.mUserID = userID;
    }

    public int getID() {
        return mID;
    }

    public void setID(int id) {
        this.mID = id;
    }

    public String getSubscribeEmail() {
        return mSubscribeEmail;
    }

    public void setSubscribeEmail(String subscribeEmail) {
        mSubscribeEmail = subscribeEmail;
    }

    public boolean isPhoneVerified() {
        return mPhoneVerified;
    }

    public void setPhoneVerified(boolean phoneVerified) {
        mPhoneVerified = phoneVerified;
    }

    public boolean isEmailVerified() {
        return mEmailVerified;
    }

    public void setEmailVerified(boolean emailVerified) {
        mEmailVerified = emailVerified;
    }

    public String getSafeEmail() {
        return mSafeEmail;
    }

    public void setSafeEmail(String safeEmail) {
        mSafeEmail = safeEmail;
    }

    public String getSafePhone() {
        return mSafePhone;
    }

    public void setSafePhone(String safePhone) {
        mSafePhone = safePhone;
    }

    public Server getServer() {
        return mServer;
    }

    public void setServer(Server server) {
        mServer = server;
    }

    @Override
    public String toString() {
        // Prepends the full UserVariable string, then lists the account fields, including password
        // and tokens.
        return super.toString() + "User{" +
                "mID=" + mID +
                ", mEmail='" + mEmail + '\'' +
                ", mPhone='" + mPhone + '\'' +
                ", mSubscribeEmail='" + mSubscribeEmail + '\'' +
                ", mPassword='" + mPassword + '\'' +
                ", mToken='" + mToken + '\'' +
                ", mRefreshToken='" + mRefreshToken + '\'' +
                ", mUserID=" + mUserID +
                ", mPhoneVerified=" + mPhoneVerified +
                ", mEmailVerified=" + mEmailVerified +
                ", mSafeEmail=" + mSafeEmail +
                ", mSafePhone=" + mSafePhone +
                ", mServer=" + mServer +
                '}';
    }

    /**
     * A shorter form with just the server id, email and phone, embedding the superclass string
     * inside the braces.
     */
    public String toStringBase() {
        return "User{" +
                "mUserID=" + mUserID +
                ", mEmail='" + mEmail + '\'' +
                ", mPhone='" + mPhone + '\'' +
                super.toString() +
                '}';
    }

    @Override
    public int describeContents() {
        // Zero because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Superclass fields go first, matching the super(in) call in the Parcel constructor.
        super.writeToParcel(dest, flags);
        dest.writeInt(this.mID);
        dest.writeString(this.mEmail);
        dest.writeString(this.mPhone);
        dest.writeString(this.mPassword);
        dest.writeString(this.mToken);
        dest.writeLong(this.mUserID);
        dest.writeString(this.mSubscribeEmail);
        dest.writeString(this.mSafeEmail);
        dest.writeString(this.mSafePhone);
    }

    /**
     * This static CREATOR hides UserVariable.CREATOR, so unparcelling with User.CREATOR builds a
     * User and runs both constructors.
     */
    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(Parcel source) {
            return new User(source);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    public String getAccount() {
        // A null or empty phone falls through to email; for example phone "" with email set
        // returns the email, and if both are null the result is null.
        if (mPhone != null && !mPhone.equals("")) {
            return mPhone;
        }
        return mEmail;
    }
}
