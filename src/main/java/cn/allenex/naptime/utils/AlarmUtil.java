package cn.allenex.naptime.utils;

import android.content.Context;

import cn.allenex.naptime.R;
import cn.allenex.naptime.model.Noise;

/**
 * The thirteen alarm sounds, by id 0 to 12, named after their number ("Alarm 1" for id 0). Each
 * plays its raw resource.
 */
public class AlarmUtil {
    private static final int[] SOUNDS = {R.raw.alarm_0, R.raw.alarm_1, R.raw.alarm_2, R.raw.alarm_3,
            R.raw.alarm_4, R.raw.alarm_5, R.raw.alarm_6, R.raw.alarm_7, R.raw.alarm_8,
            R.raw.alarm_9, R.raw.alarm_10, R.raw.alarm_11, R.raw.alarm_12};

    public static Noise getAlarmById(Context context, int id) {
        return new Noise(id, context.getString(R.string.clock_title) + " " + (id + 1),
                "android.resource://" + context.getPackageName() + "/" + SOUNDS[id]);
    }
}
