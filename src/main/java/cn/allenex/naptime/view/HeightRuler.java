package cn.allenex.naptime.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import cn.allenex.naptime.R;

/**
 *      Height scale
 *      身高尺
 */
public class HeightRuler extends ScrollView {
    private final String TAG = HeightRuler.class.getSimpleName();
    private int mMaxScale = 300;
    private int mMinScale = 0;
    private String mUint = "cm";
    private LinearLayout mContainer;
    private LinearLayout.LayoutParams mDefLayoutParams;
    private HeightListener mHeightListener;
    private Checkable mCheckable;
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // MSG_SCROLL_OVER snaps the ruler to the nearest whole value with a smooth scroll.
            if (Checkable.MSG_SCROLL_OVER == msg.what) {//距离最近的值
                setNearValue();
            }
        }
    };

    public HeightRuler(Context context) {
        this(context, null);
    }

    public HeightRuler(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HeightRuler(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public HeightRuler(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * 初始化view,setOverScrollMode(View.OVER_SCROLL_NEVER)设置超过滑动范围后没有滑动效果
     * @param context the Context
     * @param attrs   the Attributes
     */
    private void init(Context context, AttributeSet attrs) {
        setOverScrollMode(OVER_SCROLL_NEVER);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.HeightRuler);
        mMaxScale = typedArray.getInteger(R.styleable.HeightRuler_max_scale, mMaxScale);
        mMinScale = typedArray.getInteger(R.styleable.HeightRuler_min_scale, mMinScale);
        mUint = typedArray.getString(R.styleable.HeightRuler_unit);
        if (mUint == null) {
            mUint = "cm";
        }
        typedArray.recycle();


        mDefLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mDefLayoutParams.gravity = Gravity.END;

        mContainer = new LinearLayout(context);
        mContainer.setLayoutParams(mDefLayoutParams);
        mContainer.setOrientation(LinearLayout.VERTICAL);
        addView(mContainer);
        // The checker gets this view's handler. Snapping happens when MSG_SCROLL_OVER arrives,
        // not directly on touch release.
        mCheckable = new Checkable(mHandler, this);
        initRulerUnit(context);
    }

    /**
     * from max scale to min scale, add the (max_scale - min_scale)/5 rulerunit
     * set the layoutParams and scale.
     * 由最大刻度到最小刻度，每隔5个刻度添加一个RulerUnit（长线）到mContainer中，
     * 设置参数和刻度值
     * @param context the Context
     */
    private void initRulerUnit(Context context) {
        // Units run from max down in steps of 5, and min itself is never added. The defaults 300
        // to 0 give 300, 295, ..., 5, which is 60 units.
        for (int i = mMaxScale; i > mMinScale; i -= 5) {
            RulerUnit rulerUnit = new RulerUnit(context);
            rulerUnit.setLayoutParams(mDefLayoutParams);
            rulerUnit.setValue(i);
            rulerUnit.setUnit(mUint);
            mContainer.addView(rulerUnit);
        }

    }

    /**
     * set the top and bottom padding to half of the view height
     * 设置padding使第一个和最后一个值都能滚动至正中间
     * @param widthMeasureSpec  refer to {@link android.view.View#onMeasure(int, int)}
     * @param heightMeasureSpec refer to {@link android.view.View#onMeasure(int, int)}
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int hei = getMeasuredHeight();
        // Half the ruler height is added above and below the content, so both the top and bottom
        // units can scroll to the centre line.
        mContainer.setPadding(getPaddingLeft(), getPaddingTop() + hei / 2,
                getPaddingRight(), getPaddingBottom() + hei / 2);
    }

    /**
     * calculate the current scale
     * 计算当前选中的刻度，刷新UI
     * @param l    the current horizontal scroll origin
     * @param t    the current vertical scroll origin
     * @param oldl the previous horizontal scroll origin
     * @param oldt the previous vertical scroll origin
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mHeightListener != null) {
            // Listeners only ever receive whole values. The fractional position is rounded here.
            mHeightListener.onChange(Math.round(getCurValue()));
        }
    }

    /**
     * Calculate the current scale
     * 计算当前刻度值
     * @return current scale
     */
    private float getCurValue() {
        float curValue = 0;
        if (mContainer != null) {
            // hei is the scrollable range. scrollY 0 maps to mMaxScale and scrollY hei maps to
            // mMinScale. With 300/0 and hei 6000, scrollY 1500 gives 225.
            int hei = mContainer.getHeight() - getHeight();
            int cury = hei - getScrollY();
            curValue = (mMaxScale - mMinScale) * cury * 1.0f / hei + mMinScale;

        }
        return curValue;
    }

    /**
     * calculate the scroll distance from the largest scale to the given value
     * 计算值相对于HeightRuler的距离，用于滚动时
     * @param value scale value
     * @return distance
     */
    private int calScrollY(float value) {
        int curY = 0;
        // Values outside [mMinScale, mMaxScale] give 0, which scrolls to the top (the max end).
        // The range check truncates value to int first.
        if ((int) value <= mMaxScale && (int) value >= mMinScale && mContainer != null) {
            int hei = mContainer.getHeight() - getHeight();
            // This is the inverse of getCurValue. With 300/0 and range 6000, value 225 gives
            // (300-225)*6000/300 = 1500.
            curY = (int) ((mMaxScale - value) * hei * 1.0f / (mMaxScale - mMinScale));
        }
        return curY;
    }

    /**
     * set scale value, no animation.
     * 通过设置值滚动至刻度位置，无动画
     *
     * @param value scale value
     */
    public void setValueTo(float value) {
        int curY = calScrollY(value);
        scrollTo(0, curY);
    }

    /**
     * scrolling to a specific scale value, animation.
     * 通过设置值滚动至刻度位置，平滑滚动
     * @param value scale value
     */
    public void setValueSmooth(float value) {
        int curY = calScrollY(value);
        smoothScrollTo(0, curY);
    }

    /**
     * scrolling to a nearby scale value, smooth
     * 滚动至靠近scroller中间值的刻度
     */
    private void setNearValue() {
        int curv = Math.round(getCurValue());
        setValueSmooth(curv);
    }

    /**
     * set scale change listener
     * 设置滚动刻度监听
     * @param heightListener the scale change listener
     */
    public void setHeightListener(HeightListener heightListener) {
        this.mHeightListener = heightListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        switch (action) {
            // Only finger release triggers a snap check. Every event, including ACTION_UP, still
            // reaches ScrollView so dragging and flinging keep working.
            case MotionEvent.ACTION_UP://手指松开时，校验是否为靠近中间刻度的值
                mCheckable.startCheck();
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    public interface HeightListener {
        /**
         * callback when scale change
         * @param height current scale value
         */
        public void onChange(int height);
    }
}
