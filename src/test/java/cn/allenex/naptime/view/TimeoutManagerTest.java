/*
 * Checks that TimeoutManager counts down from the time it is given, reporting hours, minutes and
 * seconds once a second. It stops at zero and starts again from the values given to resetTime.
 * Time moves on only as the main looper is idled.
 */
package cn.allenex.naptime.view;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TimeoutManagerTest {
    private final List<String> mTimes = new ArrayList<>();

    @Test
    public void countsDownEachSecondToZeroAndAgainAfterResetTime() {
        TimeoutManager manager = new TimeoutManager(0, 0, 3, new TimeoutManager.OnTimeRunListener() {
            @Override
            public void onTimeRun(int hour, int min, int sec) {
                mTimes.add(hour + ":" + min + ":" + sec);
            }
        });
        idleSeconds(1);
        // A start of 0:0:3 reports 0:0:2 after one second.
        assertEquals("[0:0:2]", mTimes.toString());
        idleSeconds(5);
        // Five more seconds bring only two more ticks; the count stops at 0:0:0.
        assertEquals("[0:0:2, 0:0:1, 0:0:0]", mTimes.toString());

        mTimes.clear();
        manager.resetTime(1, 0, 1);
        idleSeconds(2);
        // 1:0:1 reaches 1:0:0, then borrows an hour and reads 0:59:59.
        assertEquals("[1:0:0, 0:59:59]", mTimes.toString());
    }

    private void idleSeconds(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
