/*
 * Lazily created singleton that schedules or cancels one wake-up alarm through AlarmManager,
 * delivered as a broadcast to NapAlarmReceiver. setAlarm and cancelAlarm build matching
 * PendingIntents (same receiver, request code 0), so a new setAlarm replaces the earlier alarm and
 * cancelAlarm removes it.
 */
package cn.allenex.naptime.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import cn.allenex.naptime.Application;

import java.util.Calendar;

public class NapAlarmManager {
    private static NapAlarmManager mInstance;

    public static NapAlarmManager getInstance() {
        if (mInstance == null) {
            synchronized (NapAlarmManager.class) {
                // The check repeated inside the lock stops two threads from each creating an
                // instance.
                if (mInstance == null) {
                    mInstance = new NapAlarmManager();
                }
            }
        }
        return mInstance;
    }

    private NapAlarmManager() {

    }


    //在指定的时分设置闹钟，若该时间今天已过则不设置
    public synchronized void setAlarm(int hour, int minute) {
        // Only hour and minute change on today's date, so seconds carry over from now: at 14:30:20
        // a request for 14:30 is skipped, while 14:31 fires near 14:31:20.
        Calendar dayTime = Calendar.getInstance();
        dayTime.set(Calendar.HOUR_OF_DAY, hour);
        dayTime.set(Calendar.MINUTE, minute);
        Calendar presentTime = Calendar.getInstance();
        if (dayTime.before(presentTime)) {
            return;
        }
        Context context = Application.getInstance();
        Intent intent = new Intent(context, NapAlarmReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am;
        am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        am.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), sender);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            am.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), sender);
        } else {
            // From KitKat on, set may be deferred by the system, so setExact keeps the requested
            // time.
            am.setExact(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), sender);
        }
    }


    public synchronized void cancelAlarm() {
        Context context = Application.getInstance();
        Intent intent = new Intent(context, NapAlarmReceiver.class);
        // Must match the intent used in setAlarm for AlarmManager to find the alarm.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        //获取AlarmManager系统服务
        AlarmManager am;
        am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        //取消之前设置的闹钟
        am.cancel(sender);
    }
}
