/*
 * A full-screen popup built from popup_wear that shows itself at the top of the given parent as
 * soon as it is constructed. While it is open it dims the host activity by setting the window's
 * alpha, and dismiss restores full brightness. The close button dismisses it, after the click is
 * passed to VdsAgent.
 */
package cn.allenex.naptime.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import cn.allenex.naptime.R;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

public class WearPopupView extends PopupWindow {

    /**
     * Window alpha applied while the popup is shown.
     */
    private float mDark = 0.4f; //蒙版亮度
    /**
     * Window alpha restored when the popup is dismissed.
     */
    private float mLight = 1f; //正常亮度
    private Activity mActivity;

    /**
     * Constructing the popup also shows it, so parent must already be attached to a window.
     */
    public WearPopupView(Activity activity,View parent){
        mActivity = activity;
        View view = LayoutInflater.from(activity).inflate(R.layout.popup_wear,null);
        setContentView(view);
        view.findViewById(R.id.wear_close).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                WearPopupView.this.dismiss();
            }
        });
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        //设置亮度变暗
        backgroundAlpha(mLight,mDark);
        setTouchable(true);
        // With outside touches and focus enabled, the popup can be closed from outside its content
        // as well as by the close button.
        setOutsideTouchable(true);
        setFocusable(true);
        setBackgroundDrawable(new BitmapDrawable());
        setAnimationStyle(R.style.anim_how_to_wear);
        VdsAgent.showAtLocation(this, parent, Gravity.TOP, 0, 0);
    }

    @Override
    public void dismiss() {
        // The window alpha is restored on every dismiss, including the close button, which calls
        // this method.
        super.dismiss();
        backgroundAlpha(mDark,mLight);
    }

    public void backgroundAlpha(float startAlpha,float endAlpha){
        // The zero duration makes the animation jump to endAlpha, so this just sets the window
        // alpha through the update listener.
        ValueAnimator animator = ObjectAnimator.ofFloat(startAlpha,endAlpha);
        animator.setDuration(0);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float alpha = (float) animation.getAnimatedValue();
                WindowManager.LayoutParams lp = mActivity.getWindow().getAttributes();
                lp.alpha = alpha;
                // Window attributes must be set back for the new alpha to take effect.
                mActivity.getWindow().setAttributes(lp);
            }
        });
        animator.start();
    }
}
