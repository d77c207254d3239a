/*
 * Holds the outcome of analyzing one recording as six short values fixed in the constructor and
 * exposed only through getters. The nested VolumeState, WakeUpState and WearState enums are not
 * used by the fields, and no conversion between the shorts and the enums happens in this class.
 */
package cn.allenex.naptime.model;

public class RecordAnalyzed {

    public enum VolumeState {
        NORMAL, MIDDLE, LOW
    }

    public enum WakeUpState {
        NO, YES
    }

    public enum WearState {
        UNNORMAL, NORMAL
    }

    private short mDataQuality;
    private short mVolumeState;
    private short mWakeUpState;
    private short mSleepDegree;
    private short mRelaxDegree;
    private short mWearState;

    /**
     * All six parameters are shorts, so swapping two arguments still compiles; the order is data
     * quality, volume, wake-up, sleep degree, relax degree, wear.
     */
    public RecordAnalyzed(short dataQuality, short volumeState, short wakeUpState, short sleepDegree, short relaxDegree, short wearState) {
        mDataQuality = dataQuality;
        mVolumeState = volumeState;
        mWakeUpState = wakeUpState;
        mSleepDegree = sleepDegree;
        mRelaxDegree = relaxDegree;
        this.mWearState = wearState;
    }

    public short getDataQuality() {
        return mDataQuality;
    }

    public short getVolumeState() {
        return mVolumeState;
    }

    public short getWakeUpState() {
        return mWakeUpState;
    }

    public short getSleepDegree() {
        return mSleepDegree;
    }

    public short getRelaxDegree() {
        return mRelaxDegree;
    }

    public short getWearState() {
        return mWearState;
    }

    @Override
    public String toString() {
        return "RecordAnalyzed{" +
                "mDataQuality=" + mDataQuality +
                ", mVolumeState=" + mVolumeState +
                ", mWakeUpState=" + mWakeUpState +
                ", mSleepDegree=" + mSleepDegree +
                ", mRelaxDegree=" + mRelaxDegree +
                ", mWearState=" + mWearState +
                '}';
    }
}
