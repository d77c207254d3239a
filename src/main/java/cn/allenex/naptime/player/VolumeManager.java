/*
 * Fades music volume for sleep in two linear stages, and ramps alarm volume on wakeup, sending
 * each animated value to the MusicService. signalSleep runs stage one, from the current volume to
 * 60% of it over 60 s. Its end listener chains stage two, down to 0 over 30 s. Both stages write
 * mCurMusicVolume, so stage two starts where stage one stopped. signalWakeup pauses any fade,
 * ramps alarm volume from 0 to 1 over 60 s and calls the service's pause. mVolumeState records the
 * last stage started, and reset restores full volume with state IDEL.
 */
package cn.allenex.naptime.player;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import cn.allenex.naptime.utils.DefAnimatorListener;

public class VolumeManager {
    /**
     * Last music volume applied, in 0..1; it is also the start point for the next fade.
     */
    private float mCurMusicVolume = 1;
    private MusicService mService;
    /**
     * Only the fade animators are held here, so the wakeup ramp is not reached by cancel.
     */
    private ValueAnimator mVolumeAnimator;
    private VolumeState mVolumeState = VolumeState.IDEL;

    public VolumeManager(MusicService service) {
        mService = service;
    }

    public void signalSleep() {
        // Example: from 1.0 the target is 0.6, reached linearly over 60000 ms.
        ValueAnimator animator = createVolumeAnimator(mCurMusicVolume, (float) (mCurMusicVolume * 0.6), 60000);
        animator.addListener(new DefAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Starts stage two from whatever volume stage one left in mCurMusicVolume.
                signalSleepMore();
            }
        });
        animator.start();
        setVolumeState(VolumeState.STAGE_ONE);
    }

    private void signalSleepMore() {
        // Replaces mVolumeAnimator, so cancel now targets this stage.
        createVolumeAnimator(mCurMusicVolume, 0, 30000).start();
        setVolumeState(VolumeState.STAGE_TWO);
    }

    public void signalWakeup() {
        cancel();
        // Values go to the alarm channel, not to mCurMusicVolume; DecelerateInterpolator(4) rises
        // steeply at first, then flattens.
        ValueAnimator animator = ObjectAnimator.ofFloat(0, 1);
        animator.setInterpolator(new DecelerateInterpolator(4));
        animator.setDuration(60000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                mService.setVolumeAlarm(value);
            }
        });
        animator.start();
        mService.pause();
        setVolumeState(VolumeState.ALARM);
    }


    /**
     * Pauses the fade animator, and only when one exists and is running; mCurMusicVolume keeps the
     * last value applied.
     */
    public void cancel() {
        if (mVolumeAnimator != null && mVolumeAnimator.isRunning()) {
            mVolumeAnimator.pause();
        }
    }

    private ValueAnimator createVolumeAnimator(float start, float end, int duration) {
        // Each call replaces the held animator; its listener keeps mCurMusicVolume equal to the
        // volume sent to the service.
        mVolumeAnimator = ObjectAnimator.ofFloat(start, end);
        mVolumeAnimator.setInterpolator(new LinearInterpolator());
        mVolumeAnimator.setDuration(duration);
        mVolumeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mCurMusicVolume = (float) animation.getAnimatedValue();
                mService.setVolumeMusic(mCurMusicVolume);
            }
        });
        return mVolumeAnimator;
    }

    private void setVolumeState(VolumeState state) {
        this.mVolumeState = state;
    }

    public VolumeState getVolumeState() {
        return mVolumeState;
    }

    public void reset() {
        mCurMusicVolume = 1;
        mService.setVolumeMusic(mCurMusicVolume);
        setVolumeState(VolumeState.IDEL);
    }

    public enum VolumeState {
        IDEL, STAGE_ONE, STAGE_TWO, ALARM
    }
}
