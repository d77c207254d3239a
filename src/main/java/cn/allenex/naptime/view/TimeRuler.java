/*
 * Horizontally scrolling ruler with one labelled tick per integer from the minimum to the maximum
 * value inclusive, mapping scroll position to a value and back. Construction reads the limits,
 * tick count and unit from attributes and fills a horizontal LinearLayout with TimeUnit children.
 * Each measure pass sizes every child to one mCount-th of the ruler width and pads the container
 * by half that width on each side. Scrolling reports the rounded value to any listener and
 * recolors the ticks nearest the center. Lifting the finger starts Checkable, and a
 * MSG_SCROLL_OVER message reaching mHandler snaps to the nearest value.
 */
package cn.allenex.naptime.view;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import cn.allenex.naptime.R;

import java.util.Calendar;

/**
 * 具有时间刻度的年龄时间标尺控件.
 */
public class TimeRuler extends HorizontalScrollView {
    private final String TAG = TimeRuler.class.getSimpleName();

    private Context mContext;
    private LinearLayout mContainer;
    /**
     * Inclusive value range; there is one child per value, so the child at index i shows mMinScale
     * + i.
     */
    private int mMaxScale = 2016;
    private int mMinScale = 1900;
    /**
     * Number of ticks that span the visible width; each child is getMeasuredWidth()/mCount wide,
     * e.g. 1080/5 = 216 px.
     */
    private int mCount = 5;
    private String mUnit = "";
    private LinearLayout.LayoutParams mDefLayoutParams;

    /**
     * Colors blended by changeColor: the tick nearest the center tends to mCheckedColor and its
     * neighbor to mUnCheckedColor.
     */
    private int mCheckedColor = 0xff000000;
    private int mUnCheckedColor = 0xffcccccc;

    private Checkable mCheckable;
    private int mDuration = 100;

    private ArgbEvaluator mArgbEvaluator = new ArgbEvaluator();

    private TimeListener mTimeListener;

    public interface TimeListener {
        void onChange(String curTime);
    }

    public TimeRuler(Context context) {
        this(context, null);
    }

    public TimeRuler(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimeRuler(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public TimeRuler(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // 设置默认最大时间为当前年份
        mMaxScale = getCurYear();
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.TimeRuler);
        // Missing attributes keep the defaults, and the maximum defaults to the current year.
        mMaxScale = array.getInteger(R.styleable.TimeRuler_timeruler_max, mMaxScale);
        mMinScale = array.getInteger(R.styleable.TimeRuler_timeruler_min, mMinScale);
        mCount = array.getInteger(R.styleable.TimeRuler_timeruler_count, mCount);
        String unit = array.getString(R.styleable.TimeRuler_timeruler_unit);
        mUnit = unit == null ? mUnit : unit;
        array.recycle();

        mContext = context;
        // mHandler is already set here, because field initializers run before the constructor body
        // calls init.
        mCheckable = new Checkable(mHandler, this, mDuration);

        mDefLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        mDefLayoutParams.gravity = Gravity.CENTER;

        mContainer = new LinearLayout(context);
        mContainer.setLayoutParams(mDefLayoutParams);
        mContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(mContainer);


        initTimeUnit(context);
    }

    private void initTimeUnit(Context context) {
        // 从最小时间标尺到最大时间标尺添加刻度数据.
        for (int i = mMinScale; i <= mMaxScale; i++) {
            TimeUnit unit = new TimeUnit(context);
            unit.setValueAndUnit(i, mUnit);
            mContainer.addView(unit);
        }
    }

    /**
     * 依据测量长度设置各个时间单位数据的布局参数.
     */
    private void setLayoutParams() {
        // One shared params object is given to every child, and integer division drops any
        // remainder of the width.
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(getMeasuredWidth() / mCount, LinearLayout.LayoutParams.MATCH_PARENT);
        for (int i = 0; i < mContainer.getChildCount(); i++) {
            mContainer.getChildAt(i).setLayoutParams(params);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mTimeListener != null && mContainer != null) {
            // The value is rounded to an integer and followed by mUnit, e.g. 1958.6 with an empty
            // unit gives "1959".
            mTimeListener.onChange("" + Math.round(getCurValue()) + mUnit);
        }
        changeColor();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // 两端各留出半个控件宽度的内边距, 使首尾刻度也能滑动到中央.
        setLayoutParams();
        // With a width of 1080, each side gets 540 px on top of the ruler's own padding.
        int offset = getMeasuredWidth();
        mContainer.setPadding(getPaddingLeft() + offset / 2, getPaddingTop(),
                getPaddingRight() + offset / 2, getPaddingBottom());
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        // Only ACTION_UP starts the check, and every event still goes to HorizontalScrollView, so
        // scrolling and flinging work as usual.
        if (action == MotionEvent.ACTION_UP) {
            mCheckable.startCheck();
        }

        return super.onTouchEvent(ev);
    }

    /**
     * Built by the no-argument Handler constructor, so it uses the looper of the thread that
     * creates this view; messages other than MSG_SCROLL_OVER are ignored.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (Checkable.MSG_SCROLL_OVER == msg.what) {
                setNearValue();
            }
        }
    };


    /**
     * 获取当前年份.
     *
     * @return 年份
     */
    private int getCurYear() {
        Calendar calendar = Calendar.getInstance();
        return calendar.get(Calendar.YEAR);
    }

    /**
     * 获取要居中显示的位置，即由没有出现在屏幕中的刻度数据产生的offset.
     *
     * @return offset
     */
    private int getOffset() {
        // All children share the same scale width, so child 0 stands for every tick.
        TimeUnit unit = ((TimeUnit) mContainer.getChildAt(0));
        int scaleWidth = unit.getScaleWidth();
        int width = getWidth();
        // With width 1080, mCount 5 and scaleWidth 8 this gives (1080-40)/10 + 4 = 108, half a
        // cell.
        return (width - mCount * scaleWidth) / (2 * mCount) + scaleWidth / 2;
    }

    private float getCurValue() {
        // Scroll range: the container width, including both half-width paddings, minus the visible
        // width.
        int maxOffset = mContainer.getWidth() - getWidth();
        int offset = getScrollX();
        if (offset > getOffset()) {
            offset -= getOffset();
        } else {
            offset = 0;
        }

        // Linear map of the corrected scroll onto the count of values; with 117 values, maxOffset
        // 25272 and a corrected offset of 12636 this gives 12636*117/25272 + 1900 = 1958.5.
        // Positions at or before getOffset map to mMinScale.
        return 1.0f * offset * (mMaxScale - mMinScale + 1) / maxOffset + mMinScale;

    }

    /**
     * 按滑动方向平滑移动到相邻的整数时间值.
     *
     * @param offset 滑动方向
     */
    private void setNextValue(int offset) {
        // A positive direction rounds up; zero or negative rounds down.
        if (offset > 0) {
            setValueSmooth(ceil());
        } else {
            setValueSmooth(floor());
        }
    }

    /**
     * 根据当前滑动比例获取最大值.
     * @return 最大时间单位值
     */
    private int ceil() {
        // ceil, floor and round differ only in how getCurValue is rounded, and each clamps into
        // the range, so a value past an end becomes that end.
        int value = (int) (Math.ceil(getCurValue()));

        if (value > mMaxScale) {
            value = mMaxScale;
        } else if (value < mMinScale) {
            value = mMinScale;
        }

        return value;
    }

    /**
     * 根据滑动比例取到最小首位数.
     * @return 小的首位数
     */
    private int floor() {
        int value = (int) (Math.floor(getCurValue()));

        if (value > mMaxScale) {
            value = mMaxScale;
        } else if (value < mMinScale) {
            value = mMinScale;
        }

        return value;
    }

    private int round() {
        int value = Math.round(getCurValue());

        if (value > mMaxScale) {
            value = mMaxScale;
        } else if (value < mMinScale) {
            value = mMinScale;
        }

        return value;
    }

    /**
     * 根据滑动的位置变化单位颜色的改变.
     */
    private void changeColor() {
        // 实际靠近整型值
        int round = round();
        // 另一个水平方向上个位数
        int near = floor();

        // 当前X轴滑动的距离
        int curX = getScrollX();
        // 靠近整型值上滑动的距离
        int x = calScrollX(round);

        int width = getWidth();
        // Distance of the scroll from round's centered position in cell widths: scroll 12900 with
        // x 12852 and a 216 px cell gives 48/216 = 0.22, so round stays mostly checked and its
        // neighbor gets 0.78, mostly unchecked.
        float factor = Math.abs(curX - x) * 1.0f / (width / mCount);// 移动的时候的颜色渐变规则
        int curColor = (int) mArgbEvaluator.evaluate(factor, mCheckedColor, mUnCheckedColor);
        setTimeUnitColor(round, curColor);

        int nextColor = (int) mArgbEvaluator.evaluate(1 - factor, mCheckedColor, mUnCheckedColor);
        // When round equals floor the value is at or past round, so the right neighbor is blended;
        // otherwise round came from rounding up and the left neighbor is. Ticks farther away keep
        // whatever color they were last given.
        if (round == near) {
            setTimeUnitColor(round + 1, nextColor);
        } else {
            setTimeUnitColor(round - 1, nextColor);
        }
    }

    /**
     * 设置要靠近的时间刻度数据的颜色.
     * @param value 刻度数据值
     * @param color 设置颜色
     */
    private void setTimeUnitColor(int value, int color) {
        if (mContainer != null && value <= mMaxScale && value >= mMinScale) {
            // Child index value - mMinScale matches the order in which initTimeUnit adds children.
            TimeUnit unit = (TimeUnit) mContainer.getChildAt(value - mMinScale);
            unit.setTextColor(color);
        }
    }

    /**
     * 停止滑动时靠近中央最近值.
     */
    private void setNearValue() {
        setValueSmooth(round());
    }

    /**
     * 计算让该时间值居中显示所需的滑动位置.
     *
     * @param value 要居中显示的时间值
     * @return 相对于0x0点需要滑动的距离
     */
    private int calScrollX(float value) {
        // The value is truncated before the range check; out-of-range values return 0, the far
        // left.
        if ((int) value > mMaxScale || (int) value < mMinScale || mContainer == null) {
            return 0;
        }
        int maxOffset = mContainer.getWidth() - getWidth();
        // The +1 here and getOffset below mirror getCurValue, so that method returns value at this
        // position; 1959 gives 25272*60/117 - 108 = 12852, which maps back to 1959.
        int curOffset = (int) (maxOffset * 1.0f * (value - mMinScale + 1.0f) / (mMaxScale - mMinScale + 1));
        return curOffset - getOffset();
    }

    /**
     * Jumps without animation, while setValueSmooth reaches the same target through
     * smoothScrollTo; both take the position from the laid-out widths.
     */
    public void setValueTo(float value) {
        int x = calScrollX(value);
        scrollTo(x, 0);
    }

    /**
     * The rounded, clamped value at the current scroll position.
     */
    public int getValue() {
        return round();
    }

    public void setValueSmooth(float value) {
        int x = calScrollX(value);
        smoothScrollTo(x, 0);
    }
}
