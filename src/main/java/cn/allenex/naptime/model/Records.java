/*
 * Wraps one JSON response listing records: count, total_count and the list itself, each with a
 * getter and setter. Nothing here checks that count matches the list length or stays within
 * total_count.
 */
package cn.allenex.naptime.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Records{

    @SerializedName("count")
    private int mCount;

    @SerializedName("total_count")
    private int mTotalCount;

    /**
     * Gson leaves this null when the JSON has no list key, so callers cannot assume an empty list.
     */
    @SerializedName("list")
    private List<Record> mRecordList;

    public int getCount() {
        return mCount;
    }

    public void setCount(int count) {
        this.mCount = count;
    }

    public int getTotalCount() {
        return mTotalCount;
    }

    public void setTotalCount(int totalCount) {
        this.mTotalCount = totalCount;
    }

    public List<Record> getRecordList() {
        return mRecordList;
    }

    public void setRecordList(List<Record> recordList) {
        this.mRecordList = recordList;
    }

    @Override
    public String toString() {
        return "Records{" +
                "mCount=" + mCount +
                ", mTotalCount=" + mTotalCount +
                ", mRecordList=" + mRecordList +
                '}';
    }
}
