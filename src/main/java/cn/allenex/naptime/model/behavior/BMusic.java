/*
 * Tracks one play of a track for a behavior report: setMusicID records the track and stamps the
 * start time, setDuration gives the track length, and calPlayCount turns elapsed time into how
 * many passes were played. clear resets the reported fields so the same object can be reused.
 * mDuration and mStart have no SerializedName, so Gson writes them under their field names.
 */
package cn.allenex.naptime.model.behavior;

import com.google.gson.annotations.SerializedName;

import java.util.Calendar;

public class BMusic {
    @SerializedName("id")
    private int mMusicID;

    @SerializedName("like_degree")
    private int mLikeDegree;

    @SerializedName("play_mode")
    private int mPlayMode;

    @SerializedName("play_count")
    private int mPlayCount;

    private int mDuration;

    private long mStart;

    public void setMusicID(int musicID) {
        mMusicID = musicID;
        // Setting the id also restarts the clock that calPlayCount measures from, so it must be
        // called before calPlayCount.
        mStart = Calendar.getInstance().getTimeInMillis();
    }

    public void setLikeDegree(int likeDegree) {
        mLikeDegree = likeDegree;
    }

    public void setPlayMode(int playMode) {
        mPlayMode = playMode;
    }

    public void calPlayCount() {
        // An unknown (zero) duration counts as a single play and avoids dividing by zero.
        if (mDuration == 0) {
            mPlayCount = 1;
        } else {
            long now = Calendar.getInstance().getTimeInMillis();
            // Duration is in seconds, so it is scaled to milliseconds; for example 250000 ms
            // elapsed with a 100 s track gives 250000 / 100000 = 2, plus 1 for the pass in
            // progress, giving 3.
            mPlayCount = (int) ((now - mStart) / (mDuration * 1000)) + 1;
        }
    }

    public void setDuration(int duration) {
        mDuration = duration;
    }

    /**
     * mDuration and mStart are left as they are; the next setMusicID resets the start time.
     */
    public void clear() {
        mPlayCount = 0;
        mPlayMode = 0;
        mLikeDegree = 0;
        mMusicID = 0;
    }

    public int getMusicID() {
        return mMusicID;
    }

    @Override
    public String toString() {
        return "BMusic{" +
                "mMusicID=" + mMusicID +
                ", mLikeDegree=" + mLikeDegree +
                ", mPlayMode=" + mPlayMode +
                ", mPlayCount=" + mPlayCount +
                '}';
    }
}
