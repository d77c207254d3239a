/*
 * Carries the relax degree and awake duration of one session for the behavior report.
 */
package cn.allenex.naptime.model.behavior;

import com.google.gson.annotations.SerializedName;

public class BRecord {
    @SerializedName("relax_degree")
    private int mRelaxDegree;

    @SerializedName("awake_duration")
    private int mAwakeDuration;

    public BRecord(int relaxDegree, int awakeDuration) {
        mRelaxDegree = relaxDegree;
        mAwakeDuration = awakeDuration;
    }

    @Override
    public String toString() {
        return "BRecord{" +
                "mRelaxDegree=" + mRelaxDegree +
                ", mAwakeDuration=" + mAwakeDuration +
                '}';
    }
}
