/*
 * Holds one analysis result that native code writes into the package-private fields through
 * JNI.getAnalyzedDataPack, and can pack it into a hex string.
 */
package com.allenex.hardware.jni;

public class AnalyzedDataPack {
    int dataQuality;
    int soundControl;
    int awakenStatus;
    double sleepStatusMoveCurrent;
    double restStatusMoveCurrent;
    double lzComplexityMoveCurrent;

    @Override
    public String toString() {
        return "AnalyzedDataPack{" +
                "dataQuality=" + dataQuality +
                ", soundControl=" + soundControl +
                ", awakenStatus=" + awakenStatus +
                ", sleepStatusMoveCurrent=" + sleepStatusMoveCurrent +
                ", restStatusMoveCurrent=" + restStatusMoveCurrent +
                ", lzComplexityMoveCurrent=" + lzComplexityMoveCurrent +
                '}';
    }

    public int getDataQuality() {
        return dataQuality;
    }

    public int getSoundControl() {
        return soundControl;
    }

    public int getAwakenStatus() {
        return awakenStatus;
    }

    public double getSleepStatusMoveCurrent() {
        return sleepStatusMoveCurrent;
    }

    public double getRestStatusMoveCurrent() {
        return restStatusMoveCurrent;
    }

    public double getLzComplexityMoveCurrent() {
        return lzComplexityMoveCurrent;
    }

    /**
     * Each value is written as lowercase hex of at least two digits, with doubles truncated, then
     * "0000" is appended; values 3, 10, 1, 20, 5, 0 give "030a011405000000". A value above 255 or
     * below zero makes the string longer.
     */
    public String getAnalyzedString(){
        return formatString(dataQuality)+formatString(soundControl)+formatString(awakenStatus)
                +formatString((int)sleepStatusMoveCurrent)+formatString((int)restStatusMoveCurrent)
                +formatString((int)lzComplexityMoveCurrent)+"0000";
    }

    private String formatString(int val){
        return String.format("%02x",val);
    }
}
