/*
 * Wraps the "naptime" native library, loaded when the class is first used, behind one shared
 * instance. Raw hex data is fed word by word into native analysis, and a finished session is read
 * back into a FinishDataPack in pages before the native state is cleared.
 */
package com.allenex.hardware.jni;

import java.util.List;

public class JNI {
    private static JNI mInstance;
    static {
        System.loadLibrary("naptime");
    }

    public static JNI getInstance() {
        if (mInstance == null) {
            synchronized (JNI.class) {
                if (mInstance == null) {
                    mInstance = new JNI();
                }
            }
        }
        return mInstance;
    }

    private JNI() {
    }

    /**
     * Turns each dotted part into two hex digits and appends "00": "2.1.3" gives "02010300"; any
     * result other than 8 characters, such as from a two-part version, falls back to "02000000".
     */
    public String getVersionCode() {
        String[] codes = getVersion().split("\\.");
        StringBuilder sbr = new StringBuilder();
        for (String code : codes) {
            int part = Integer.valueOf(code);
            sbr.append(String.format("%02x", part));
        }
        sbr.append("00");
        return 8 == sbr.length() ? sbr.toString() : "02000000";
    }

    public native String getVersion();

    public native void appendAnalyzedData(double movePeakCount, double moveFactor, int reminderDecibelValue, int manualOperationCount);

    private native boolean appendRawData(double rawData);

    /**
     * Feeds each 4-hex-digit word as one value from 0 to 65535; the first word for which
     * appendRawData returns true yields a filled pack, the words after it are not fed, and null
     * means no result yet.
     */
    public AnalyzedDataPack append(String analyzedString) {
        int size = analyzedString.length() / 4;
        AnalyzedDataPack analyzedDataPack;
        for (int i = 0; i < size; i++) {
            String data = analyzedString.substring(i * 4, (i + 1) * 4);
            int originData = Integer.valueOf(data, 16);
            if (appendRawData(originData)) {
                analyzedDataPack = new AnalyzedDataPack();
                getAnalyzedDataPack(analyzedDataPack);
                return analyzedDataPack;
            }
        }
        return null;
    }

    private native void getAnalyzedDataPack(AnalyzedDataPack analyzedDataPack);

    public native void clear();

    private native void finishAll();

    /**
     * Scalars and sizes are read first; the lists are then fetched in pages of 200, so a size of
     * 450 asks from indexes 0, 200 and 400. The native state is cleared before returning.
     */
    public FinishDataPack finish() {
        finishAll();
        FinishDataPack finishDataPack = new FinishDataPack();
        getFinishDataPack(finishDataPack);


        for (int i = 0; i < finishDataPack.getSleepStateValueSize(); i += 200) {
            finishDataPack.sleepStateValue.addAll(getFinishSleepStateValue(i, 200));
        }

        for (int i = 0; i < finishDataPack.getSleepStateRecordSize(); i += 200) {
            finishDataPack.sleepStateRecord.addAll(getFinishSleepStateRecord(i, 200));
        }
        clear();
        return finishDataPack;
    }

    private native void getFinishDataPack(FinishDataPack finishDataPack);

    private native List<Integer> getFinishSleepStateRecord(int fromIndex, int size);


    private native List<Double> getFinishSleepStateValue(int fromIndex, int size);

    public native void setManualOperated(double manualOperated);
}
