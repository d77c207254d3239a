/*
 * Bound service whose binder hands clients the service instance; each of its playback methods
 * forwards to the MediaManager singleton with this service as the context. On request it also
 * registers a screen-off receiver that starts LockActivity.
 */
package cn.allenex.naptime.player;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;

import cn.allenex.naptime.activity.LockActivity;

public class MusicService extends Service {
    private BroadcastReceiver mReceiver;

    public class MusicBinder extends Binder {
        public MusicService getService() {
            return MusicService.this;
        }
    }


    /**
     * pause runs first so playing music is marked paused, and play then resumes that track rather
     * than loading the next one; the noise is then reloaded from its start.
     */
    public void playAll() {
        pause();
        MediaManager.getInstance(this).play();
        MediaManager.getInstance(this).playNoise();
    }

    public void playMusic() {
        pause();
        MediaManager.getInstance(this).play();
    }

    /**
     * playNoise resets the player, so the current noise always starts from its beginning.
     */
    public void playNoise() {
        MediaManager.getInstance(this).pauseNoise();
        MediaManager.getInstance(this).playNoise();
    }

    public void pause() {
        MediaManager.getInstance(this).pause();
    }

    public void pauseMusic() {
        MediaManager.getInstance(this).pauseMusic();
    }

    public void pauseNoise() {
        MediaManager.getInstance(this).pauseNoise();
    }

    public void stopAlarm() {
        MediaManager.getInstance(this).stopAlarm();
    }

    public void pre() {
        MediaManager.getInstance(this).pre();
    }

    public void next() {
        MediaManager.getInstance(this).next();
    }

    public void stop() {
        MediaManager.getInstance(this).stop();
    }

    public boolean isPaused() {
        return MediaManager.getInstance(this).isPaused();
    }

    public void setOnMusicDataListener(MediaManager.OnMediaDataListener listener) {
        MediaManager.getInstance(this).setOnMusicDataListener(listener);
    }

    public void setOnNoiseDataListener(MediaManager.OnMediaDataListener listener) {
        MediaManager.getInstance(this).setOnNoiseDataListener(listener);
    }

    public void setVolumeMusic(float volume) {
        MediaManager.getInstance(this).setVolumeMusic(volume);
    }

    public void setVolumeNoise(float volume) {
        MediaManager.getInstance(this).setVolumeNoise(volume);
    }

    public void setVolumeAlarm(float volume) {
        MediaManager.getInstance(this).setVolumeAlarm(volume);
    }

    /**
     * playAlarm resets the player, so the alarm starts from its beginning each time.
     */
    public void playAlarm() {
        MediaManager.getInstance(this).pauseAlarm();
        MediaManager.getInstance(this).playAlarm();
    }

    public void setOnDurationListener(MediaManager.OnDurationListener listener) {
        MediaManager.getInstance(this).setOnDurationListener(listener);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // A new binder on each bind; every binder returns this same service.
        return new MusicBinder();
    }

    /**
     * Pair each call with unregisterReceiver, which removes the receiver stored in mReceiver.
     */
    public void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    Intent lockscreen = new Intent(MusicService.this, LockActivity.class);
                    // NEW_TASK is required to start an activity from a service context;
                    // NO_ANIMATION suppresses the transition as the lock screen appears.
                    lockscreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    MusicService.this.startActivity(lockscreen);
                }
            }
        };
        // The two arguments make this Context.registerReceiver, not the method it sits in.
        registerReceiver(mReceiver, intentFilter);
    }

    public void unregisterReceiver() {
        // The null check and reset make a second call, or a call with nothing registered, do
        // nothing.
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

}
