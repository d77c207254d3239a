/*
 * Shows a custom view as a floating toast-type window through WindowManager, sharing one instance
 * across all callers. makeText creates the instance on first use and reconfigures it on every call
 * through reset, which fills in the text, image and background and prepares a new Timer.
 * setGravity and setAnim then adjust the shared window parameters. show adds the view and
 * schedules a Timer task that posts a message to mHandler, so cancel, which removes the view, runs
 * on the handler's thread rather than on the Timer thread. The expected call order is makeText,
 * then any setters, then show.
 */
package cn.allenex.naptime.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.allenex.naptime.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 显示悬浮框
 */

public class ImageToast {

    /**
     * Lazily created single instance; every public method returns it so that calls can be chained.
     */
    private static ImageToast mInstance;
    private WindowManager mWdm;
    private WindowManager.LayoutParams mParams;
    private View mView;
    private boolean mIsShow;
    private Timer mTimer;
    /**
     * Delay in milliseconds before the toast is removed. It is handed to Timer.schedule, which
     * throws for a negative value.
     */
    private int mDuration;
    private float mElevation = 6.0f;

    private ImageToast(Context context, CharSequence text, int resId,
                       int duration, boolean isErr) {

        if (mIsShow) cancel(); // 防止重复添加,否则会抛出异常

        context = context.getApplicationContext();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Converts the 6 dp default into pixels for the current density and truncates it to a
        // whole pixel; for example, 6 dp at density 2.0 gives 12.
        mElevation = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mElevation, dm);
        mView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.toast_image, null);

        ViewCompat.setElevation(mView, mElevation);
        mWdm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        Toast toast = new Toast(context);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setView(mView);

        setParams(context);
        reset(context, text, resId, duration, isErr);
    }

    /**
     * Double-checked locking means only the first caller constructs the instance. Every call,
     * including the first, still goes through reset, so the latest text, image, duration and style
     * always win.
     */
    public static ImageToast makeText(Context context, CharSequence text,
                                      int resId, int duration, boolean isErr) {
        if (mInstance == null) {
            synchronized (ImageToast.class) {
                if (mInstance == null) {
                    mInstance = new ImageToast(context, text, resId, duration, isErr);
                }
            }
        }
        return mInstance.reset(context, text, resId, duration, isErr);
    }

    public static ImageToast makeText(Context context, CharSequence text,
                                      int resId, int duration) {
        return makeText(context, text, resId, duration, false);
    }

    private ImageToast reset(Context context, CharSequence text, int resId,
                             int duration, boolean isErr) {

        if (mIsShow) cancel(); // 防止重复添加

        if (isErr) {
            mView.setBackgroundResource(R.drawable.shape_toast_err);
        } else {
            mView.setBackgroundResource(R.drawable.shape_toast);
        }

        TextView tv = mView.findViewById(R.id.toast_text);
        ImageView iv = mView.findViewById(R.id.toast_image);

        // A resId of 0 means no image, and GONE keeps the hidden ImageView from taking any space
        // beside the text.
        if (resId != 0) {
            iv.setVisibility(View.VISIBLE);
            iv.setImageResource(resId);
        } else {
            iv.setVisibility(View.GONE);
        }

        tv.setText(text);
        // A fresh Timer is needed each time because a cancelled Timer rejects any further schedule
        // call. The previous one is cancelled first, as a toast not shown still holds its thread.
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = new Timer();
        mDuration = duration;
        // Cleared so that the next show() adds the view to the window again.
        mIsShow = false;
        return mInstance;
    }

    /**
     * @param gravity Gravity.CENTER
     * @param offset  y轴偏移量
     */
    public ImageToast setGravity(int gravity, int offset) {
        // y is a pixel offset measured from the edge chosen by gravity. These values take effect
        // when show() passes mParams to addView.
        mParams.gravity = gravity;
        mParams.y = offset;
        return mInstance;
    }

    public ImageToast setAnim(int anim) {
        mParams.windowAnimations = anim;
        return mInstance;
    }

    /**
     * The window is neither focusable nor touchable, so input goes to whatever lies beneath it,
     * and it keeps the screen on while visible. By default it sits at the bottom, raised by the
     * toast_margin_bottom dimension.
     */
    private void setParams(Context context) {
        mParams = new WindowManager.LayoutParams();
        mParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        mParams.format = PixelFormat.TRANSLUCENT;
        mParams.windowAnimations = R.style.anim_view;
        mParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        mParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        mParams.gravity = Gravity.BOTTOM;
        mParams.y = context.getResources()
                .getDimensionPixelOffset(R.dimen.toast_margin_bottom);
    }

    private final int MSG_CANCEL_TOAST = 0x11;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the instance. The
     * Timer task runs on its own thread, so it only posts MSG_CANCEL_TOAST, and the view is
     * removed on the handler's thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_CANCEL_TOAST:
                    cancel();
                    break;
                default:
                    break;
            }
        }
    };

    public void show() {

        // The mIsShow guard stops a second show() from adding the same view twice, so only one
        // removal task is scheduled per show.
        if (!mIsShow) {
            mIsShow = true;
            mWdm.addView(mView, mParams);
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mHandler.sendEmptyMessage(MSG_CANCEL_TOAST);
                }
            }, mDuration);
        }
    }

    // 取消Toast
    public void cancel() {
        // Cancelling the Timer stops a pending removal task from firing later, so show() must be
        // preceded by makeText again to get a new Timer. removeView expects the view to be
        // attached, so cancel is meant for a toast that is currently shown.
        mWdm.removeView(mView);
        mTimer.cancel();
        mIsShow = false;
    }
}
