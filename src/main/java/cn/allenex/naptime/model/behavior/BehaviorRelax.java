/*
 * Builds one behavior report: the user snapshot, the tracks played, the session record and a
 * context string, all serialized by Gson under the keys shown. setUser also stamps the current
 * time into mData, so the report's time is when the user was attached, not when it is sent. The
 * music list is created on first use.
 */
package cn.allenex.naptime.model.behavior;

import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class BehaviorRelax {
    @SerializedName("user")
    private BUser mUser;

    @SerializedName("musics")
    private List<BMusic> mList;

    @SerializedName("record")
    private BRecord mRecord;

    @SerializedName("data")
    private String mData;

    @SerializedName("context")
    private String mContext;

    public BUser getUser() {
        return mUser;
    }

    public void setUser(BUser user) {
        mUser = user;
        Calendar calendar = Calendar.getInstance();
        // Produces local time with a numeric zone offset without a colon, as in +0800.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        mData = formatter.format(new Date(calendar.getTimeInMillis()));
    }

    public List<BMusic> getList() {
        return mList;
    }

    public void addMusic(BMusic music) {
        // The list starts null, so getList returns null until the first addMusic, and Gson then
        // leaves the "musics" key out under its default settings.
        if (mList == null) {
            mList = new ArrayList<>();
        }
        mList.add(music);
    }

    public BRecord getRecord() {
        return mRecord;
    }

    public void setRecord(BRecord record) {
        mRecord = record;
    }

    public String getData() {
        return mData;
    }

    public String getContext() {
        return mContext;
    }

    public void setContext(String context) {
        mContext = context;
    }

    @Override
    public String toString() {
        return "BehaviorRelax{" +
                "mUser=" + mUser +
                ", mList=" + mList +
                ", mRecord=" + mRecord +
                ", mData='" + mData + '\'' +
                ", mContext='" + mContext + '\'' +
                '}';
    }
}
