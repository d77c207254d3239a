package cn.allenex.naptime.utils;

import android.animation.Animator;

/**
 * Animator.AnimatorListener with empty methods, so a caller overrides only the ones it needs.
 */
public class DefAnimatorListener implements Animator.AnimatorListener {
    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
