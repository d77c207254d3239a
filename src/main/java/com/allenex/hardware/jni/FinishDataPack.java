/*
 * Holds the end-of-session result that JNI.finish fills: native code sets the scalars and both
 * size fields, then the two lists are filled page by page.
 */
package com.allenex.hardware.jni;

import java.util.ArrayList;
import java.util.List;

public class FinishDataPack {
    double relaxDegree;
    double sleepDegree;
    double totalScore;
    double soberTime;
    double sleepHeavyTime;
    double sleepLightTime;
    /**
     * The size fields report how many entries the native side holds and drive the paging loops in
     * JNI.finish.
     */
    int sleepStateValueSize;
    int sleepStateRecordSize;

    /**
     * The getters return these lists themselves, so callers' changes show in this object.
     */
    ArrayList<Double> sleepStateValue = new ArrayList<>();
    ArrayList<Integer> sleepStateRecord = new ArrayList<>();

    @Override
    public String toString() {
        return "FinishDataPack{" +
                "relaxDegree=" + relaxDegree +
                ", sleepDegree=" + sleepDegree +
                ", totalScore=" + totalScore +
                ", soberTime=" + soberTime +
                ", sleepHeavyTime=" + sleepHeavyTime +
                ", sleepLightTime=" + sleepLightTime +
                ", sleepStateValue=" + sleepStateValue +
                ", sleepStateRecord=" + sleepStateRecord +
                '}';
    }

    public double getRelaxDegree() {
        return relaxDegree;
    }

    public double getSleepDegree() {
        return sleepDegree;
    }

    public double getTotalScore() {
        return totalScore;
    }

    public double getSoberTime() {
        return soberTime;
    }

    public double getSleepHeavyTime() {
        return sleepHeavyTime;
    }

    public double getSleepLightTime() {
        return sleepLightTime;
    }

    public List<Double> getSleepStateValue() {
        return sleepStateValue;
    }

    public List<Integer> getSleepStateRecord() {
        return sleepStateRecord;
    }

    public int getSleepStateValueSize() {
        return sleepStateValueSize;
    }

    public int getSleepStateRecordSize() {
        return sleepStateRecordSize;
    }
}
