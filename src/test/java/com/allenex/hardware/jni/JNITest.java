package com.allenex.hardware.jni;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The analysis library through its stand-in (libnaptime built from stubs/native).
 */
public class JNITest {

    /**
     * 450 windows are fetched in three chunks (0, 200, 400), the last one holding 50.
     */
    @Test
    public void finishGivesListsOfTheAnnouncedSizes() {
        JNI jni = JNI.getInstance();
        for (int i = 0; i < 450; i++) {
            jni.appendAnalyzedData(100, i % 255, 0, 0);
        }
        FinishDataPack pack = jni.finish();

        assertEquals(450, pack.getSleepStateValueSize());
        assertEquals(450, pack.getSleepStateValue().size());
        assertEquals(450, pack.getSleepStateRecord().size());
        // one second per window, each awake, in light or in deep sleep
        assertEquals(450, pack.getSoberTime() + pack.getSleepLightTime() + pack.getSleepHeavyTime(), 0);
        assertTrue(pack.getTotalScore() >= 0 && pack.getTotalScore() <= 100);
        // finish clears what was stored
        assertEquals(0, jni.finish().getSleepStateValue().size());
    }
}
