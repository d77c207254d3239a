/*
 * Popup for picking an hour and minute that dims the host activity while it exists. The
 * constructor inflates the layout, presets the picker from an optional "HH:mm" string and wires
 * two buttons: confirm passes the hour and minute to NapAlarmManager.setAlarm, stores them as
 * "HH:mm" through SettingManager and reports that string to the listener, while cancel only calls
 * onCancel. Both buttons dismiss, and the overridden dismiss fades the activity window alpha from
 * 0.4 back to 1, undoing the fade started in the constructor.
 */
package cn.allenex.naptime.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TimePicker;

import cn.allenex.naptime.R;
import cn.allenex.naptime.alarm.NapAlarmManager;
import cn.allenex.naptime.setting.SettingManager;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimePickerPopupWindow extends PopupWindow {
    private TimePicker mTimePicker;
    private Activity mActivity;
    /**
     * Window alpha for the dimmed and normal states, animated over mColorDuration milliseconds.
     */
    private float mDark = 0.4f;
    private float mLight = 1f;
    private int mColorDuration = 200;
    private OnAlarmChangeListener mOnAlarmChangeListener;

    public TimePickerPopupWindow(Activity activity, OnAlarmChangeListener listener) {
        this(activity, listener, null);
    }

    /**
     * curTime may be null, which leaves the picker at its own initial time.
     */
    public TimePickerPopupWindow(Activity activity, OnAlarmChangeListener listener, String curTime) {
        super(activity);
        mActivity = activity;
        this.mOnAlarmChangeListener = listener;
        View root = LayoutInflater.from(activity).inflate(R.layout.popup_timepicker, null);
        this.setContentView(root);
        mTimePicker = root.findViewById(R.id.timepicker);
        initTimePicker(mTimePicker, curTime);
        root.findViewById(R.id.clock_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                NapAlarmManager.getInstance().setAlarm(mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute());
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
                // Only the hour and minute fields of this Date matter for the "HH:mm" pattern, so
                // 7 and 5 become "07:05"; the same string is stored and passed to onChange.
                String time = simpleDateFormat.format(new Date(0, 0, 0, mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute(), 0));
                SettingManager.getInstance().setClockNormalTime(time);
                if (mOnAlarmChangeListener != null) {
                    mOnAlarmChangeListener.onChange(time);
                }
                // Goes through the overridden dismiss, so confirming also restores the activity's
                // brightness.
                dismiss();
            }
        });
        root.findViewById(R.id.clock_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                if (mOnAlarmChangeListener != null) {
                    mOnAlarmChangeListener.onCancel();
                }
                dismiss();
            }
        });
        this.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // The dimming starts as soon as the popup is built, before it is shown.
        backgroundAlpha(mLight, mDark);
        this.setTouchable(true);
        this.setOutsideTouchable(true);
        this.setFocusable(true);
        // With outside touches and a background drawable set, a tap outside the popup dismisses it
        // through the overridden dismiss without notifying the listener.
        this.setBackgroundDrawable(new BitmapDrawable(activity.getResources()));
    }

    /**
     * A string that fails to parse is printed and ignored, leaving the picker unchanged; "22:30"
     * sets hour 22 and minute 30.
     */
    private void initTimePicker(TimePicker timePicker, String initTime) {
        if (initTime != null) {
            try {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
                Date date = simpleDateFormat.parse(initTime);
                Calendar c = Calendar.getInstance();
                c.setTime(date);
                timePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
                timePicker.setCurrentMinute(c.get(Calendar.MINUTE));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        //dismiss的时候恢复原色
        backgroundAlpha(mDark, mLight);
    }

    /**
     * The activity's window is what fades, not the popup; on each frame the whole attributes
     * object is read, its alpha changed and written back.
     */
    public void backgroundAlpha(float fromAlpha, float toAlpha) {
        ValueAnimator valueAnimator = ObjectAnimator.ofFloat(fromAlpha, toAlpha);
        valueAnimator.setDuration(mColorDuration);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float alpha = (float) animation.getAnimatedValue();
                WindowManager.LayoutParams lp = mActivity.getWindow().getAttributes();
                lp.alpha = alpha;
                mActivity.getWindow().setAttributes(lp);
            }
        });
        valueAnimator.start();
    }

    public interface OnAlarmChangeListener {
        void onChange(String time);

        void onCancel();
    }
}
