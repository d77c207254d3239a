package cn.allenex.naptime.player;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The fades VolumeManager drives on the service, on Robolectric's clock.
 */
@RunWith(RobolectricTestRunner.class)
public class VolumeManagerTest {
    private float mMusic = -1;
    private float mAlarm = -1;
    private boolean mPaused;

    private final MusicService mService = new MusicService() {
        @Override
        public void setVolumeMusic(float volume) {
            mMusic = volume;
        }

        @Override
        public void setVolumeAlarm(float volume) {
            mAlarm = volume;
        }

        @Override
        public void pause() {
            mPaused = true;
        }
    };

    @Before
    public void setUp() {
        // Frames come only as the test moves the clock on (see idleSeconds).
        ShadowChoreographer.setPaused(true);
    }

    @Test
    public void sleepFadesMusicTo60PercentInAMinuteThenToSilenceInHalfAMinute() {
        VolumeManager manager = new VolumeManager(mService);
        manager.signalSleep();
        assertEquals(VolumeManager.VolumeState.STAGE_ONE, manager.getVolumeState());
        idleSeconds(30);
        assertEquals(0.8f, mMusic, 0.02f);
        idleSeconds(31);
        assertEquals(VolumeManager.VolumeState.STAGE_TWO, manager.getVolumeState());
        assertEquals(0.6f, mMusic, 0.02f);
        idleSeconds(30);
        assertEquals(0f, mMusic, 0f);
    }

    @Test
    public void wakeupStopsTheFadePausesMusicAndRampsTheAlarmUpFast() {
        VolumeManager manager = new VolumeManager(mService);
        manager.signalSleep();
        idleSeconds(30);
        float music = mMusic;
        manager.signalWakeup();
        assertTrue(mPaused);
        assertEquals(VolumeManager.VolumeState.ALARM, manager.getVolumeState());
        idleSeconds(15);
        assertEquals(music, mMusic, 0f);
        // Decelerating by a factor of 4: nine tenths of the volume after a quarter of the minute.
        assertEquals(0.9f, mAlarm, 0.02f);
        idleSeconds(46);
        assertEquals(1f, mAlarm, 0f);
    }

    /**
     * Moves the clock on a frame at a time, so that the animators see each frame.
     */
    private void idleSeconds(int seconds) {
        Duration frame = ShadowChoreographer.getFrameDelay();
        for (long i = 0; i < seconds * 1000L / frame.toMillis(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(frame);
        }
    }
}
