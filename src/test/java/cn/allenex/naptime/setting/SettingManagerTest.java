/*
 * Checks SettingManager's stored values. It covers the defaults read before anything is written,
 * written values reading back, the language index keeping its predecessor, the device-id rule
 * behind isCustomMade, the once-a-day isSameDay flag and the unread-message check. setUp clears
 * the static instance so that getInstance builds a new manager for each test.
 */
package cn.allenex.naptime.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.allenex.naptime.utils.UnitEnum;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.Date;

/**
 * The stored settings: their defaults and the rules some of them carry.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingManagerTest {
    private SettingManager mSettings;

    @Before
    public void setUp() {
        // Without this reset, getInstance would return the manager built in an earlier test.
        ReflectionHelpers.setStaticField(SettingManager.class, "mInstance", null);
        mSettings = SettingManager.getInstance();
    }

    @Test
    public void unsetValuesReadTheirDefaults() {
        // Each assert pins the value a getter returns when nothing has been stored, so changing a
        // default means changing it here too.
        assertTrue(mSettings.getClockIntelligent());
        assertFalse(mSettings.getClockNormal());
        assertEquals(1, mSettings.getAlarmId());
        assertTrue(mSettings.getNoiseState());
        assertEquals(0.6f, mSettings.getNoiseVolume(), 0f);
        assertFalse(mSettings.getDataPlay());
        assertTrue(mSettings.getShakeFeedback());
        assertEquals(-1, mSettings.getChannelId());
        assertEquals(0, mSettings.getUser());
        assertEquals(-1, mSettings.getLanguageIndex());
        // The two language defaults differ: the last index reads 1 while the current index reads
        // -1.
        assertEquals(1, mSettings.getLanguageLastIndex());
        assertEquals("cn", mSettings.getServerName());
        assertTrue(mSettings.isChinaMainland());
        assertEquals(-1, mSettings.getRelaxVolume());
        assertEquals(UnitEnum.METRIC, mSettings.getHeightUnit());
        assertTrue(mSettings.isShake());
        assertFalse(mSettings.isMusicOrder());
        assertFalse(mSettings.isCustomMade());
    }

    @Test
    public void storedValuesAreReadBack() {
        mSettings.setChannel(7, "rain");
        mSettings.setWeightUnit(UnitEnum.IMPERIAL);
        mSettings.setUser(42);
        assertEquals(7, mSettings.getChannelId());
        assertEquals("rain", mSettings.getChannelName());
        assertEquals(UnitEnum.IMPERIAL, mSettings.getWeightUnit());
        // clearUser brings the user back to 0, the same value the defaults test reads.
        mSettings.clearUser();
        assertEquals(0, mSettings.getUser());
    }

    @Test
    public void languageIndexKeepsThePreviousOne() {
        // Setting 0 over the default -1 stores -1 as the last index; setting 1 afterwards moves 0
        // into the last index.
        mSettings.setLanguageIndex(0);
        assertEquals(-1, mSettings.getLanguageLastIndex());
        mSettings.setLanguageIndex(1);
        assertEquals(1, mSettings.getLanguageIndex());
        assertEquals(0, mSettings.getLanguageLastIndex());
    }

    @Test
    public void customMadeIsTheDeviceIdsType01() {
        // The two ids differ only in their first two characters: 01 gives true and 02 gives false.
        mSettings.setDeviceId("01A3F0");
        assertTrue(mSettings.isCustomMade());
        mSettings.setDeviceId("02A3F0");
        assertFalse(mSettings.isCustomMade());
    }

    @Test
    public void sameDayIsFalseOnceForANewDayThenTrue() {
        // The first call reads false and the second true, so the call itself updates the stored
        // day; writing yesterday's time with setUpdateData makes the following call false once
        // more.
        assertFalse(mSettings.isSameDay());
        assertTrue(mSettings.isSameDay());
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        mSettings.setUpdateData(yesterday.getTimeInMillis());
        assertFalse(mSettings.isSameDay());
        assertTrue(mSettings.isSameDay());
    }

    @Test
    public void messagesNewerThanTheLastCheckAreUnreadUntilChecked() {
        // A message dated now counts as unread; after setMessageCheckTime, a message from a minute
        // earlier is older than the check and leaves the flag false.
        mSettings.checkMessageUnread(new Date());
        assertTrue(mSettings.isMessageUnread());
        mSettings.setMessageCheckTime();
        assertFalse(mSettings.isMessageUnread());
        mSettings.checkMessageUnread(new Date(System.currentTimeMillis() - 60000));
        assertFalse(mSettings.isMessageUnread());
    }
}
