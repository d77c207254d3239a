/*
 * Schedules a nap alarm through the NapAlarmManager singleton against Robolectric's shadow
 * AlarmManager, checks the local hour and minute it will trigger at, then fires it and expects a
 * registered AlarmReceiver to call back. setUp swaps the default time zone and tearDown puts the
 * old one back, so the times on either side of now are fixed.
 */
package cn.allenex.naptime.alarm;

import android.app.AlarmManager;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NapAlarmManagerTest {
    /**
     * Milliseconds in a day, 86,400,000, which still fits in an int.
     */
    private static final int DAY = 24 * 3600 * 1000;
    private TimeZone mTimeZone;
    /**
     * Set only by the receiver's callback, which runs when the main looper is idled.
     */
    private boolean mIsAlarmed;

    @Before
    public void setUp() {
        // The alarm is set by the time of day: a zone where it is noon now keeps the test away
        // from midnight.
        mTimeZone = TimeZone.getDefault();
        // The offset puts local time at noon: if now is 3 h past UTC midnight (10,800,000 ms), the
        // offset is 43,200,000 - 10,800,000 = 32,400,000 ms (+9 h), so local time is 12:00. The
        // offset always lies between -12 h and +12 h.
        TimeZone.setDefault(new SimpleTimeZone((int) (DAY / 2 - System.currentTimeMillis() % DAY), "noon"));
    }

    @After
    public void tearDown() {
        // Restores the zone so later tests in the same JVM don't run in the noon zone.
        TimeZone.setDefault(mTimeZone);
    }

    @Test
    public void theFixedAlarmReachesTheRegisteredAlarmReceiverThroughNapAlarmReceiver() {
        Context context = RuntimeEnvironment.getApplication();
        context.registerReceiver(new AlarmReceiver(new AlarmReceiver.OnAlarmListener() {
            @Override
            public void onAlarm() {
                mIsAlarmed = true;
            }
        }), new IntentFilter(AlarmReceiver.ALARM_ACTION));
        ShadowAlarmManager alarmManager = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

        // A time already past today sets nothing.
        NapAlarmManager.getInstance().setAlarm(11, 0);
        // 11:00 is before the local noon, and the shadow holds no alarm after this call.
        assertNull(alarmManager.peekNextScheduledAlarm());

        NapAlarmManager.getInstance().setAlarm(13, 5);
        ShadowAlarmManager.ScheduledAlarm alarm = alarmManager.peekNextScheduledAlarm();
        // Calendar.getInstance uses the swapped default zone, so the hour read back is on the same
        // clock as setAlarm's 13:05.
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(13, time.get(Calendar.HOUR_OF_DAY));
        assertEquals(5, time.get(Calendar.MINUTE));

        alarmManager.fireAlarm(alarm);
        // Firing the alarm only queues the broadcast, and the receiver runs once the main looper
        // is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mIsAlarmed);
    }
}
