package cn.allenex.naptime.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The content of a record file: the items in file order, the record's start time and the time one
 * item covers. Made by FileHelper.
 */
public class FileProtocol<T> {
    private Date mStartTime;
    private long mItemMillis;
    private List<T> mList = new ArrayList<>();

    public FileProtocol(Date startTime, long itemMillis) {
        mStartTime = startTime;
        mItemMillis = itemMillis;
    }

    public Date getStartTime() {
        return mStartTime;
    }

    public long getItemMillis() {
        return mItemMillis;
    }

    public List<T> getList() {
        return mList;
    }
}
