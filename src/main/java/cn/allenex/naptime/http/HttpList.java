package cn.allenex.naptime.http;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson wrapper for a list the server answers, as model.Records is for records. count is taken as
 * sent. The list is null when its key is absent.
 */
public class HttpList<T> {

    @SerializedName("count")
    private int mCount;

    @SerializedName("list")
    private List<T> mList;

    public int getCount() {
        return mCount;
    }

    public List<T> getList() {
        return mList;
    }

    @Override
    public String toString() {
        return "HttpList{" +
                "mCount=" + mCount +
                ", mList=" + mList +
                '}';
    }
}
