/*
 * When the scheduled alarm fires, rebroadcasts it with action ALARM_ACTION and a fixed msg extra
 * so AlarmReceiver instances can react.
 */
package cn.allenex.naptime.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NapAlarmReceiver extends BroadcastReceiver {

    public NapAlarmReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent intentNew = new Intent();
        intentNew.setAction(AlarmReceiver.ALARM_ACTION);
        intentNew.putExtra("msg", "发送广播");
        context.sendBroadcast(intentNew);
    }
}
