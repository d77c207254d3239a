/*
 * Gson-only holder of a remote file's size and url, with no setters, so both values come from the
 * size and url JSON keys.
 */
package cn.allenex.naptime.model;

import com.google.gson.annotations.SerializedName;

public class RecordFile {

    @SerializedName("size")
    private int mSize;

    @SerializedName("url")
    private String mUrl;

    public String getUrl() {
        return mUrl;
    }

    public int getSize() {
        return mSize;
    }

    @Override
    public String toString() {
        return "RecordFile{" +
                "mUrl='" + mUrl + '\'' +
                ", mSize=" + mSize +
                '}';
    }
}
