package cn.allenex.naptime.utils;

import android.content.Context;

import cn.allenex.naptime.R;
import cn.allenex.naptime.model.Noise;

/**
 * The four white noises, by id: 0 insect, 1 river, 2 rain, 3 sea. Each plays its raw resource.
 */
public class NoiseUtil {
    private static final int[] TITLES = {R.string.noise_insect, R.string.noise_river, R.string.noise_rain, R.string.noise_sea};
    private static final int[] SOUNDS = {R.raw.insect, R.raw.river, R.raw.rain, R.raw.sea};

    public static Noise getNoiseById(Context context, int id) {
        return new Noise(id, context.getString(TITLES[id]),
                "android.resource://" + context.getPackageName() + "/" + SOUNDS[id]);
    }
}
