/*
 * Singleton over the private "setting" SharedPreferences file. It pairs a typed getter and setter
 * for each key in Constants, and each getter supplies a default when its key is absent. Every
 * public method is synchronized on the one instance. Each write builds a fresh editor and calls
 * apply, which updates memory at once and writes to disk later. A few setters do more than store:
 * setUser and clearUser register and unregister the push account, setHost then calls
 * ServerConfig.resetHost, and setLanguageIndex keeps the previous index.
 */
package cn.allenex.naptime.setting;

import android.content.Context;
import android.content.SharedPreferences;

import cn.allenex.naptime.Application;
import cn.allenex.naptime.http.ServerConfig;
import cn.allenex.naptime.utils.DeviceId;
import cn.allenex.naptime.utils.UnitEnum;

import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.Calendar;
import java.util.Date;

public class SettingManager {
    private static SettingManager mInstance;
    private Application mApplication;

    /**
     * Double-checked lazy creation bound to Application.getInstance(), which must already exist at
     * the first call.
     */
    public static SettingManager getInstance() {
        if (mInstance == null) {
            synchronized (SettingManager.class) {
                if (mInstance == null) {
                    mInstance = new SettingManager(Application.getInstance());
                }
            }
        }
        return mInstance;
    }

    private SettingManager(Application application) {
        mApplication = application;
    }

    private SharedPreferences getSharedPreferences() {
        return mApplication.getSharedPreferences(Constants.SP_SETTING,
                Context.MODE_PRIVATE);
    }

    /**
     * Returns a new editor on each call, so two puts made through separate calls are two separate
     * apply operations.
     */
    private SharedPreferences.Editor getEditor() {
        return getSharedPreferences().edit();
    }

    public synchronized void setClockIntelligent(boolean isOpened) {
        getEditor().putBoolean(Constants.CLOCK_INTELLIGENT, isOpened).apply();
    }

    public synchronized boolean getClockIntelligent() {
        // Defaults to on when never set.
        return getSharedPreferences().getBoolean(Constants.CLOCK_INTELLIGENT, true);
    }

    public synchronized void setClockNormalTime(String time) {
        getEditor().putString(Constants.CLOCK_NORMAL_TIME, time).apply();
    }

    public synchronized String getClockNormalTime() {
        // Empty string when no time was stored; the format is whatever the caller saved.
        return getSharedPreferences().getString(Constants.CLOCK_NORMAL_TIME, "");
    }

    public synchronized void setClockNormal(boolean isOpened) {
        getEditor().putBoolean(Constants.CLOCK_NORMAL, isOpened).apply();
    }

    public synchronized boolean getClockNormal() {
        return getSharedPreferences().getBoolean(Constants.CLOCK_NORMAL, false);
    }

    public synchronized void setAlarmId(int id) {
        getEditor().putInt(Constants.CLOCK_SOUND, id).apply();
    }

    public synchronized int getAlarmId() {
        // Defaults to sound id 1.
        return getSharedPreferences().getInt(Constants.CLOCK_SOUND, 1);
    }

    public synchronized void setNoiseState(boolean isOpened) {
        getEditor().putBoolean(Constants.NOISE_STATE, isOpened).apply();
    }

    public synchronized boolean getNoiseState() {
        return getSharedPreferences().getBoolean(Constants.NOISE_STATE, true);
    }

    public synchronized void setNoiseVolume(float volume) {
        getEditor().putFloat(Constants.NOISE_VOLUME, volume).apply();
    }

    public synchronized float getNoiseVolume() {
        // Defaults to a volume of 0.6.
        return getSharedPreferences().getFloat(Constants.NOISE_VOLUME, 0.6f);
    }

    public synchronized void setNoiseId(int id) {
        getEditor().putInt(Constants.NOISE_SOUND, id).apply();
    }

    public synchronized int getNoiseId() {
        // Defaults to noise id 0.
        return getSharedPreferences().getInt(Constants.NOISE_SOUND, 0);
    }

    public synchronized void setDataPlay(boolean isOpened) {
        getEditor().putBoolean(Constants.DATA_PLAY, isOpened).apply();
    }

    public synchronized boolean getDataPlay() {
        return getSharedPreferences().getBoolean(Constants.DATA_PLAY, false);
    }

    public synchronized void setDataDownload(boolean isOpened) {
        getEditor().putBoolean(Constants.DATA_DOWNLOAD, isOpened).apply();
    }

    public synchronized boolean getDataDownload() {
        return getSharedPreferences().getBoolean(Constants.DATA_DOWNLOAD, false);
    }

    public synchronized void setShakeFeedback(boolean isOpened) {
        getEditor().putBoolean(Constants.SHAKE_FEEDBACK, isOpened).apply();
    }

    public synchronized boolean getShakeFeedback() {
        // Defaults to on.
        return getSharedPreferences().getBoolean(Constants.SHAKE_FEEDBACK, true);
    }

    /**
     * Name and id go through two separate editors, each applied on its own.
     */
    public synchronized void setChannel(int id, String name) {
        getEditor().putString(Constants.CHANNEL_NAME, name).apply();
        getEditor().putInt(Constants.CHANNEL_ID, id).apply();
    }

    public synchronized String getChannelName() {
        return getSharedPreferences().getString(Constants.CHANNEL_NAME, "");
    }

    public synchronized int getChannelId() {
        // -1 when no channel has been chosen.
        return getSharedPreferences().getInt(Constants.CHANNEL_ID, -1);
    }

    /**
     * Also registers the id as the MiPush user account.
     */
    public synchronized void setUser(long userId) {
        getEditor().putLong(Constants.USER_ID, userId).apply();
        MiPushClient.setUserAccount(Application.getInstance(), String.valueOf(userId), "");
    }

    public synchronized long getUser() {
        // 0 means no signed-in user; clearUser writes 0 back.
        return getSharedPreferences().getLong(Constants.USER_ID, 0);
    }

    public synchronized void clearUser() {
        // Unregisters before zeroing, because the account string comes from the stored id;
        // reversed, it would unregister "0".
        MiPushClient.unsetUserAccount(Application.getInstance(), String.valueOf(getUser()), "");
        getEditor().putLong(Constants.USER_ID, 0).apply();
    }

    public synchronized void setClientToken(String token) {
        getEditor().putString(Constants.CLIENT_TOKEN, token).apply();
    }

    public synchronized String getClientToken() {
        return getSharedPreferences().getString(Constants.CLIENT_TOKEN, "");
    }

    public synchronized void setLanguageIndex(int index) {
        // Copies the current index into LAST_LANGUAGE before overwriting it. Example: with current
        // 2, setting 0 leaves last 2 and current 0; the first call ever copies -1.
        getEditor().putInt(Constants.LAST_LANGUAGE, getLanguageIndex()).apply();
        getEditor().putInt(Constants.SET_LANGUAGE, index).apply();
    }

    public synchronized int getLanguageIndex() {
        // -1 when no language has been chosen.
        return getSharedPreferences().getInt(Constants.SET_LANGUAGE, -1);
    }

    public synchronized int getLanguageLastIndex() {
        // Defaults to 1 when absent, but holds -1 after the first setLanguageIndex call.
        return getSharedPreferences().getInt(Constants.LAST_LANGUAGE, 1);
    }

    public synchronized void setHost(String host, String name) {
        getEditor().putString(Constants.SERVER_HOST, host).apply();
        getEditor().putString(Constants.SERVER_NAME, name).apply();
        // Runs after both applies, and apply updates the in-memory values immediately, so reads
        // made from here see the new host and name.
        ServerConfig.getInstance().resetHost();
    }

    public synchronized void setServerName(String name) {
        getEditor().putString(Constants.SERVER_NAME, name).apply();
    }

    public synchronized String getHost() {
        return getSharedPreferences().getString(Constants.SERVER_HOST, "");
    }

    public synchronized String getServerName() {
        // Defaults to "cn", so an unset server counts as mainland.
        return getSharedPreferences().getString(Constants.SERVER_NAME, "cn");
    }

    public synchronized boolean isChinaMainland() {
        // Substring test: any server name containing "cn" returns true.
        return getServerName().contains("cn");
    }

    public synchronized void setDeviceId(String deviceId) {
        getEditor().putString(Constants.DEVICE_ID, deviceId).apply();
    }

    public synchronized DeviceId getDeviceId() {
        String deviceId = getSharedPreferences().getString(Constants.DEVICE_ID, "");
        // Wraps the stored string, empty when unset, in a new DeviceId on every call.
        return new DeviceId(deviceId);
    }

    public synchronized boolean isCustomMade() {
        // Builds DeviceId twice; returns false when the custom type is null, otherwise whether it
        // contains "01".
        return getDeviceId().getCustomType() == null ? false :
                getDeviceId().getCustomType().contains("01");
    }

    public synchronized void setRelaxVolume(int volume) {
        getEditor().putInt(Constants.RELAX_VOLUME, volume).apply();
    }

    public synchronized int getRelaxVolume() {
        // -1 means no relax volume is stored.
        return getSharedPreferences().getInt(Constants.RELAX_VOLUME, -1);
    }

    public synchronized void setAlarmVolume(int volume) {
        getEditor().putInt(Constants.ALARM_VOLUME, volume).apply();
    }

    public synchronized int getAlarmVolume() {
        // -1 means no alarm volume is stored.
        return getSharedPreferences().getInt(Constants.ALARM_VOLUME, -1);
    }

    public synchronized void setUpdateData(long tick) {
        getEditor().putLong(Constants.APP_VERSION_TICK, tick).apply();
    }

    /**
     * Returns true only when the stored tick falls on today's year, month and day in the device's
     * default time zone. Otherwise it stores now and returns false. Example: stored yesterday at
     * 23:00, called today at 08:00, the dates differ, so the tick becomes 08:00 and the result is
     * false; a second call at 09:00 returns true.
     */
    public synchronized boolean isSameDay() {
        boolean result = false;
        long tick = getSharedPreferences().getLong(Constants.APP_VERSION_TICK, -1);
        Calendar cur = Calendar.getInstance();
        Calendar last = Calendar.getInstance();
        last.setTimeInMillis(tick);
        // -1 means never stored; a tick after now, as when the clock was set back, is also
        // replaced with now.
        if (-1 == tick || last.after(cur)) {
            setUpdateData(cur.getTimeInMillis());
        } else {
            if (cur.get(Calendar.YEAR) == last.get(Calendar.YEAR) &&
                    cur.get(Calendar.MONTH) == last.get(Calendar.MONTH) &&
                    cur.get(Calendar.DAY_OF_MONTH) == last.get(Calendar.DAY_OF_MONTH)) {
                result = true;
            } else {
                setUpdateData(cur.getTimeInMillis());
            }
        }
        return result;
    }

    public synchronized void setMessageCheckTime() {
        // Stamps now as the last check, then clears the unread flag.
        getEditor().putLong(Constants.LAST_MSG_CHECK_TICK,
                Calendar.getInstance().getTimeInMillis()).apply();
        setMessageUnread(false);
    }

    public synchronized void checkMessageUnread(Date newest) {
        // With no stored check the tick is -1, a Date just before the epoch, so any real message
        // date counts as unread.
        long tick = getSharedPreferences().getLong(Constants.LAST_MSG_CHECK_TICK, -1);
        Date last = new Date(tick);
        // Strictly after: a message stamped exactly at the check time counts as read.
        boolean isUnread = newest.after(last);
        setMessageUnread(isUnread);
    }

    private synchronized void setMessageUnread(boolean isUnread) {
        getEditor().putBoolean(Constants.MSG_UNREAD, isUnread).apply();
    }

    public synchronized boolean isMessageUnread() {
        return getSharedPreferences().getBoolean(Constants.MSG_UNREAD, false);
    }

    public synchronized void setGuideHowToUse(boolean isGuided) {
        getEditor().putBoolean(Constants.HOW_TO_USE, isGuided).apply();
    }

    public synchronized boolean isGuideHowToUse() {
        return getSharedPreferences().getBoolean(Constants.HOW_TO_USE, false);
    }

    public synchronized void setGuideData(boolean isGuided) {
        getEditor().putBoolean(Constants.HOW_TO_USE_DATA, isGuided).apply();
    }

    public synchronized boolean isGuideData() {
        return getSharedPreferences().getBoolean(Constants.HOW_TO_USE_DATA, false);
    }

    public synchronized void setGuideRelax(boolean isGuided) {
        getEditor().putBoolean(Constants.HOW_TO_USE_RELAX, isGuided).apply();
    }

    public synchronized boolean isGuideRelax() {
        return getSharedPreferences().getBoolean(Constants.HOW_TO_USE_RELAX, false);
    }

    public synchronized void setHeightUnit(UnitEnum unit) {
        // Stores the ordinal, so the order of UnitEnum constants must stay fixed for saved values
        // to map back.
        getEditor().putInt(Constants.UNIT_HEIGHT, unit.ordinal()).apply();
    }

    public synchronized UnitEnum getHeightUnit() {
        // The default 0 maps to the first UnitEnum constant; a stored ordinal past the end of
        // values() would throw.
        return UnitEnum.values()[getSharedPreferences().getInt(Constants.UNIT_HEIGHT, 0)];
    }

    public synchronized void setWeightUnit(UnitEnum unit) {
        getEditor().putInt(Constants.UNIT_WEIGHT, unit.ordinal()).apply();
    }

    public synchronized UnitEnum getWeightUnit() {
        return UnitEnum.values()[getSharedPreferences().getInt(Constants.UNIT_WEIGHT, 0)];
    }

    public synchronized void setLocalMusicName(String name) {
        getEditor().putString(Constants.LOCAL_MUSIC_NAME, name).apply();
    }

    public synchronized String getLocalMusicName() {
        return getSharedPreferences().getString(Constants.LOCAL_MUSIC_NAME, "");
    }

    public synchronized void setLocalMusicPath(String path) {
        getEditor().putString(Constants.LOCAL_MUSIC_PATH, path).apply();
    }

    public synchronized String getLocalMusicPath() {
        return getSharedPreferences().getString(Constants.LOCAL_MUSIC_PATH, "");
    }

    public synchronized void clearLocalMusic() {
        // Clears by writing empty strings, the same value the getters return when unset.
        getEditor().putString(Constants.LOCAL_MUSIC_NAME, "").apply();
        getEditor().putString(Constants.LOCAL_MUSIC_PATH, "").apply();
    }

    public synchronized void setShake(boolean isOpened) {
        getEditor().putBoolean(Constants.LAB_SHAKE, isOpened).apply();
    }

    public synchronized boolean isShake() {
        // Defaults to on.
        return getSharedPreferences().getBoolean(Constants.LAB_SHAKE, true);
    }

    public synchronized void setMusicOrder(boolean isOpened) {
        getEditor().putBoolean(Constants.LAB_MUSIC, isOpened).apply();
    }

    public synchronized boolean isMusicOrder() {
        // Defaults to off.
        return getSharedPreferences().getBoolean(Constants.LAB_MUSIC, false);
    }
}
