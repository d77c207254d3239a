/*
 * Passes each broadcast it receives to an OnAlarmListener, ignoring the intent's action and
 * extras; ALARM_ACTION is the action NapAlarmReceiver broadcasts.
 */
package cn.allenex.naptime.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {

    public static final String ALARM_ACTION = "naptime.alarm.ALARMING";
    private OnAlarmListener mOnAlarmListener;

    public AlarmReceiver(OnAlarmListener onAlarmListener) {
        mOnAlarmListener = onAlarmListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // With a null listener, broadcasts are ignored.
        if (mOnAlarmListener != null) {
            mOnAlarmListener.onAlarm();
        }
    }

    public interface OnAlarmListener {
        void onAlarm();
    }
}
