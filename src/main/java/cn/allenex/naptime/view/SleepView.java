/*
 * Draws a sleep chart inside a RelativeLayout: a curve of values with an optional fill under it,
 * dashed lines with labels for each distinct state level, a stepped state curve, marker circles
 * and two bubble TextViews placed beside the markers. setValues queues points as hidden and starts
 * a background thread that reveals one point per mDruration ms and posts a redraw, so the curve
 * grows from left to right. addValue and addStateValue add points that are visible at once. The
 * measured width grows with the number of values. drawCircle can enlarge mOffsetSleepLine, which
 * shrinks the chart height, and redraws until the bubble fits below its marker; after that it lays
 * out the bubbles once.
 */
package cn.allenex.naptime.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.allenex.naptime.R;

import com.growingio.android.sdk.agent.VdsAgent;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SleepView extends RelativeLayout {
    public static final int MODE_NORMAL = 1;
    public static final int MODE_CONTINUED = 2;
    private final String TAG = "SleepView";
    private Paint mPaint = new Paint();
    private int mCurveColor = Color.BLUE;
    private int mCurveWidth = 1;
    private Paint mPaintBg = new Paint();
    private int mBgLineColor = Color.LTGRAY;
    private int mBgTextColor = 0xff666666;
    private int mBgLineWidth = 1;
    private int mBgLineLength = 6;
    private int mTextSize = 12;
    /**
     * Value mapped to the full chart height; every y is scaled as value * chartHeight / mMaxVal.
     */
    private int mMaxVal = 110;
    private int mMinVal = 0;
    private float mOffset = 5;
    /**
     * Number of horizontal slots the measured width stands for; it is also the list cap when
     * scrolling is off.
     */
    private int mMaxPointCount = 100;
    /**
     * The height is split into mCountY bands, and the bottom band is kept for the tag text.
     */
    private int mCountY = 7;
    /**
     * Number of tags, set by setTags, which spreads the tags evenly across the width.
     */
    private int mCountX = 4;
    /**
     * Milliseconds the reveal thread sleeps between points.
     */
    private int mDruration = 10;
    /**
     * When true, the area under the curve is filled with mBgColor and onMeasure subtracts the
     * horizontal margin.
     */
    private boolean isBackground = true;
    private int mBgColor = Color.RED;
    /**
     * When false, addValue and addStateValue drop the oldest entry once the list grows past
     * mMaxPointCount.
     */
    private boolean isScrolled = true;
    /**
     * Each key's x is in data x units, converted through getDiffOnX, and its y is a pixel offset
     * from the top of the view.
     */
    private Map<Point, PopupWindow> mChartMsgs;
    private List<ChartPoint> mValues;
    private List<String> mTags;
    private DrawRunnable mDrawRunnable;
    private int mRadius = 6;
    private Paint mCirclePaint = new Paint();
    /**
     * Each key's x indexes mStateValues and its value is the marker color; the colorSleepMore
     * color selects the sleep bubble, and any other color selects the awake bubble.
     */
    private Map<Point, Integer> mPoints;
    private boolean isShadowLayer = true;
    private Context mContext;
    private List<ChartPoint> mStateValues = new ArrayList<>();
    private int mStateCurveColor = Color.BLUE;
    /**
     * Distinct state y values in first-seen order; entry i is labelled with mState.get(i), so at
     * most three distinct values can be labelled.
     */
    private List<Integer> mStateArea = new ArrayList<>();
    private TextView mSleepView;
    private TextView mAwakeView;
    /**
     * Pixels taken off the chart height to leave room for a bubble below a marker; only drawCircle
     * grows it.
     */
    private int mOffsetSleepLine = 0;
    private List<String> mState = new ArrayList<>();
    private int mStateTextSize = 10;
    private int mStateTextColor = 0xff999999;
    /**
     * Ensures the bubble layout params are applied at most once.
     */
    private boolean isAlreadyReLayout = false;

    public SleepView(Context context) {
        this(context, null);
    }

    public SleepView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SleepView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * Only the three-argument super constructor is called, so defStyleRes has no effect.
     */
    public SleepView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Defaults are converted from dp/sp to pixels before the styled attributes are read, so values
     * from XML, which arrive in pixels, replace them and unset attributes fall back to the
     * converted defaults.
     */
    private void init(Context context, AttributeSet attrs) {
        mContext = context;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        mCurveWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mCurveWidth, dm);
        mBgLineWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mBgLineWidth, dm);
        mTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, mTextSize, dm);
        mStateTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, mStateTextSize, dm);
        mRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mRadius, dm);
        mBgLineLength = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mBgLineLength, dm);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SleepView);
        mCurveColor = typedArray.getColor(R.styleable.SleepView_sleep_curve_color, mCurveColor);
        mStateCurveColor = typedArray.getColor(R.styleable.SleepView_sleep_state_curve_color, mStateCurveColor);
        mBgLineColor = typedArray.getColor(R.styleable.SleepView_sleep_side_color, mBgLineColor);
        mBgTextColor = typedArray.getColor(R.styleable.SleepView_sleep_side_text_color, mBgTextColor);
        mMaxVal = typedArray.getInteger(R.styleable.SleepView_sleep_max_val, mMaxVal);
        mMinVal = typedArray.getInteger(R.styleable.SleepView_sleep_min_val, mMinVal);
        mMaxPointCount = typedArray.getInteger(R.styleable.SleepView_sleep_max_point_count, mMaxPointCount);
        mDruration = typedArray.getInteger(R.styleable.SleepView_sleep_druration, mDruration);
        mCurveWidth = typedArray.getDimensionPixelOffset(R.styleable.SleepView_sleep_curve_width, mCurveWidth);
        mBgLineWidth = typedArray.getDimensionPixelOffset(R.styleable.SleepView_sleep_side_width, mBgLineWidth);
        mTextSize = typedArray.getDimensionPixelOffset(R.styleable.SleepView_sleep_side_text_size, mTextSize);
        isBackground = typedArray.getBoolean(R.styleable.SleepView_sleep_is_background, isBackground);
        isScrolled = typedArray.getBoolean(R.styleable.SleepView_sleep_is_scrolled, isScrolled);
        isShadowLayer = typedArray.getBoolean(R.styleable.SleepView_sleep_is_shader_effect, isShadowLayer);
        mBgColor = typedArray.getColor(R.styleable.SleepView_sleep_background, mBgColor);
        typedArray.recycle();


        mPoints = new HashMap<>();
        mValues = new LinkedList<>();
        mTags = new ArrayList<>();
        mDrawRunnable = new DrawRunnable();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mCurveColor);
        mPaint.setStrokeWidth(mCurveWidth);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        // Shadow layers on non-text drawing only render on a software layer, so the view switches
        // its layer type to show the glow.
        if (isShadowLayer) {
            mPaint.setShadowLayer(mCurveWidth * 3, 0, 0, mCurveColor);
            setLayerType(View.LAYER_TYPE_SOFTWARE, mPaint);
        }

        mPaintBg.setAntiAlias(true);
        mPaintBg.setStyle(Paint.Style.STROKE);
        mPaintBg.setColor(mBgLineColor);
        mPaintBg.setStrokeWidth(mBgLineWidth);
        mPaintBg.setTextSize(mTextSize);

        mCirclePaint.setAntiAlias(true);
        mCirclePaint.setStyle(Paint.Style.FILL);
        mCirclePaint.setColor(Color.WHITE);
        // This stroke width is replaced in drawCircle before any ring is drawn.
        mCirclePaint.setStrokeWidth(mRadius);
        mSleepView = new TextView(context);
        mSleepView.setBackgroundResource(R.mipmap.sleep);
        mSleepView.setGravity(Gravity.CENTER);
        mSleepView.setTextSize(11);
        mSleepView.setText("睡着点\n16:55");
        mSleepView.setTextColor(Color.WHITE);
        // Both bubbles stay hidden until setSleepTime or setAwakeTime sets their text; drawCircle
        // sets their position.
        mSleepView.setVisibility(View.INVISIBLE);
        addView(mSleepView);
        mAwakeView = new TextView(context);
        mAwakeView.setBackgroundResource(R.mipmap.awake);
        mAwakeView.setGravity(Gravity.CENTER);
        mAwakeView.setTextSize(11);
        mAwakeView.setText("唤醒点\n17:05");
        mAwakeView.setTextColor(Color.WHITE);
        mAwakeView.setVisibility(View.INVISIBLE);
        addView(mAwakeView);
        // The order matters: label i names the i-th distinct value in mStateArea.
        mState.add(context.getString(R.string.data_state_wake));
        mState.add(context.getString(R.string.data_state_tosleep));
        mState.add(context.getString(R.string.data_state_sleep));

    }

    public void setSleepTime(String time) {
        mSleepView.setText(mContext.getString(R.string.data_sleep_more) + "\n" + time);
        mSleepView.setVisibility(View.VISIBLE);
    }

    public void setAwakeTime(String time) {
        mAwakeView.setText(mContext.getString(R.string.data_sleep_wake) + "\n" + time);
        mAwakeView.setVisibility(View.VISIBLE);
    }

    public void setTags(List<String> tags) {
        if (mTags != null) {
            mCountX = tags.size();
            mTags = tags;
            invalidate();
        }
    }

    /**
     * Appends to the existing values rather than replacing them. The points start hidden, and they
     * share a lock with setValFlag so that the reveal thread never walks a half-added batch.
     */
    public void setValues(List<Point> values) {
        ChartPoint chartPoint;
        synchronized (mValues) {
            for (Point val : values) {
                chartPoint = new ChartPoint(ChartPoint.DRAW_NOT, val);
                mValues.add(chartPoint);
            }
            // Does nothing if a reveal thread is already running; that loop picks up the new
            // hidden points.
            startDraw();
        }
    }

    /**
     * The point is copied and marked visible. Nothing here invalidates, so it appears on the next
     * redraw.
     */
    public void addValue(Point val) {
        if (mValues != null) {
            ChartPoint chartPoint = new ChartPoint(ChartPoint.DRAW_NEED, new Point(val));
            synchronized (mValues) {
                mValues.add(chartPoint);
                if (!isScrolled) {
                    // With mMaxPointCount 100, adding the 101st value drops the first one.
                    if (mValues.size() > mMaxPointCount) {
                        mValues.remove(0);
                    }
                }
            }
        }
    }

    /**
     * Also records y in mStateArea if it is new, which adds a labelled dashed line. Unlike
     * addValue, it takes no lock.
     */
    public void addStateValue(Point val) {
        if (mStateValues != null) {
            ChartPoint chartPoint = new ChartPoint(ChartPoint.DRAW_NEED, new Point(val));
            mStateValues.add(chartPoint);
            if (!mStateArea.contains(val.y)) {
                mStateArea.add(val.y);
            }
            // Trimming old state values leaves mStateArea unchanged.
            if (!isScrolled) {
                if (mStateValues.size() > mMaxPointCount) {
                    mStateValues.remove(0);
                }
            }
        }
    }

    public void setMaxPointCount(int maxPointCount) {
        this.mMaxPointCount = maxPointCount;
        // Layout is requested because the measured width is divided by mMaxPointCount.
        requestLayout();
    }

    public int getMaxPointCount() {
        return mMaxPointCount;
    }

    public void setMaxVal(int maxVal) {
        // Can only raise the scale: setMaxVal(80) with the current value 110 keeps 110.
        this.mMaxVal = Math.max(maxVal, this.mMaxVal);
    }

    public void setChartMsg(Map<Point, PopupWindow> chartMsg) {
        this.mChartMsgs = chartMsg;
        invalidate();
    }

    public void addPoint(Point point, Integer color) {
        mPoints.put(point, color);
        invalidate();
    }

    /**
     * Replaces the marker map without invalidating, so markers change on the next redraw.
     */
    public void setPoints(Map<Point, Integer> points) {
        this.mPoints = points;
        int maxY = 0;
        for (Point point : mPoints.keySet()) {
            int curY = getChartHeight() - mStateValues.get(point.x).getVal().y * getChartHeight() / mMaxVal;
            maxY = Math.max(maxY, curY);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no values nothing is drawn, even if state values or markers exist.
        if (mValues == null || mValues.size() == 0) {
            return;
        }
        // The fill goes first so that the lines, labels, state curve and, last of all, the markers
        // are painted over it.
        drawCurve(canvas);
        drawBackground(canvas);
        drawStateCurve(canvas);
        showChartPopuWindow();
        drawCircle(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        WindowManager wm = (WindowManager) getContext()
                .getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        if (isBackground) {
            width -= getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        }
        // The screen width, less the margin, scales by values/slots: 1080 minus a margin of 32 is
        // 1048, and 50 of 100 points gives 524 px. An empty list gives width 0. The height is the
        // spec size whatever its mode.
        setMeasuredDimension((int) (width * 1.0f * mValues.size() / mMaxPointCount), MeasureSpec.getSize(heightMeasureSpec));
    }

    private int getChartHeight() {
        // Integer math: a height of 700 with mCountY 7 gives 700*6/7 = 600, minus the offset.
        return getHeight() * (mCountY - 1) / mCountY - mOffsetSleepLine;
    }

    private void drawBackground(Canvas canvas) {
        if (mTags == null || mTags.isEmpty()) {
            return;
        }
        int width = getWidth(), height = getHeight();
        int countY = mCountY, countX = mCountX;
        // The first tag sits at x 0 and the last at the full width; a single tag sits at x 0.
        int offsetY = height / countY, offsetX = width / Math.max(countX - 1, 1);
        // Lifts the tag baseline by a sixth of the text size above the bottom edge.
        int offsetTextY = mTextSize / 6, curY, curX;
        mPaintBg.setColor(mBgLineColor);

        Path path = new Path();
        // Dashes are mBgLineLength long with gaps half that length.
        PathEffect effects = new DashPathEffect(new float[]{mBgLineLength, mBgLineLength / 2}, 1);
        mPaintBg.setPathEffect(effects);
        mPaintBg.setStyle(Paint.Style.STROKE);
        mPaintBg.setColor(getResources().getColor(R.color.colorClockLine));
        mPaintBg.setTextSize(mStateTextSize);
        for (int i = 0; i < mStateArea.size(); i++) {
            curY = mStateArea.get(i);
            // Turns a value into a pixel row: a value of 50 with mMaxVal 110 and chart height 550
            // gives 550 - 250 = 300.
            curY = getChartHeight() - getChartHeight() * curY / mMaxVal;
            mPaintBg.setStyle(Paint.Style.FILL);
            mPaintBg.setColor(mStateTextColor);

            // Each label is pinned to the left edge, because getTextX(0, ...) returns 0, and sits
            // just above its line.
            canvas.drawText(mState.get(i), getTextX(0, mState.get(i)), curY - mStateTextSize / 6, mPaintBg);
            mPaintBg.setStyle(Paint.Style.STROKE);
            mPaintBg.setColor(mBgLineColor);
            path.moveTo(0, curY);
            path.lineTo(width, curY);
            canvas.drawPath(path, mPaintBg);
        }
        int curOffX = offsetY / countX;
        mPaintBg.setStyle(Paint.Style.FILL);
        mPaintBg.setTextSize(mTextSize);
        // Tag i is centered at offsetX * i along the bottom, then clamped by getTextX.
        for (int i = 0; i < countX; i++) {
            curX = offsetX * i;
            mPaintBg.setColor(mBgTextColor);
            canvas.drawText(mTags.get(i), getTextX(curX, mTags.get(i)), height - offsetTextY, mPaintBg);
        }
    }

    /**
     * Returns a left x that centers the text on curX, except near an edge. The test uses the full
     * text width, not half. With text 40 px wide: curX 20 gives 0, curX 500 gives 480, and curX
     * 990 in a 1000 px view gives 960.
     */
    private int getTextX(int curX, String text) {
        int curOffX;
        curOffX = (int) mPaintBg.measureText(text);
        if (curX - curOffX < 0) {
            curOffX = 0;
        } else if (curX + curOffX > getWidth()) {
            curOffX = getWidth() - curOffX;
        } else {
            curOffX = curX - curOffX / 2;
        }
        return curOffX;
    }

    private int getMaxCountOfPoint() {
        // Once there are more values than mMaxPointCount, the slot count follows the list and the
        // x spacing shrinks.
        return Math.max(mValues.size(), mMaxPointCount);
    }

    private void drawCurve(Canvas canvas) {
        int height = getChartHeight();
        int width = getWidth();
        int curX, curY;
        mPaint.setColor(mCurveColor);
        Point point = new Point(0, height);
        Path path = new Path();
        // The fill path starts and ends on the chart baseline plus the offset, so closing it runs
        // along the bottom.
        path.moveTo(0, mOffsetSleepLine + height);
        for (int i = 0; i < mValues.size(); i++) {
            // Reveal happens in order, so drawing stops at the first hidden point and the curve
            // grows left to right.
            if (mValues.get(i).getNeedDraw() == ChartPoint.DRAW_NOT) {
                break;
            }
            // x spreads over getMaxCountOfPoint() - 1 gaps, so the last slot lands on the right
            // edge. With 100 slots and width 990, index 10 sits at x 100. A single slot (a nap of
            // one sample) is drawn at x 0.
            curX = width * i / Math.max(getMaxCountOfPoint() - 1, 1);
            curY = mValues.get(i).getVal().y * height / mMaxVal;
            // Keeps the top of the curve mRadius below the top: a value of 110 of 110 with height
            // 600 and radius 18 gives curY 600, which is clamped to 582, so it is drawn at y 18.
            curY = curY > height - mRadius ? height - mRadius : curY;
            if (i == 0) {
                // The first point becomes a zero-length line, which the round cap draws as a dot.
                canvas.drawLine(curX, height - curY, curX, height - curY, mPaint);
            } else {
                canvas.drawLine(point.x, point.y, curX, height - curY, mPaint);
            }
            path.lineTo(curX, height - curY);
            point.set(curX, height - curY);
        }
        path.lineTo(point.x, mOffsetSleepLine + height);
        path.close();
        if (isBackground) {
            // The fill leaves mPaint set to mBgColor; drawStateCurve sets its own color.
            mPaint.setColor(mBgColor);
            canvas.drawPath(path, mPaint);
        }
    }

    /**
     * Draws a step chart. When the level changes it first draws horizontally at the old level,
     * then vertically. For example, going from (100,300) to (120,200) draws to (120,300) and then
     * to (120,200).
     */
    private void drawStateCurve(Canvas canvas) {
        int height = getChartHeight();
        int width = getWidth();
        int curX, curY;
        mPaint.setColor(mStateCurveColor);
        // The doubled width is restored at the end because drawCurve shares mPaint.
        mPaint.setStrokeWidth(mCurveWidth * 2);
        Point point = new Point(0, height);
        for (int i = 0; i < mStateValues.size(); i++) {
            if (mStateValues.get(i).getNeedDraw() == ChartPoint.DRAW_NOT) {
                break;
            }
            curX = width * i / Math.max(getMaxCountOfPoint() - 1, 1);
            curY = mStateValues.get(i).getVal().y * height / mMaxVal;
            curY = curY > height - mRadius ? height - mRadius : curY;
            if (i == 0) {
                canvas.drawLine(curX, height - curY, curX, height - curY, mPaint);
            } else {
                if (height - curY != point.y) {
                    canvas.drawLine(point.x, point.y, curX, point.y, mPaint);
                    point.set(curX, point.y);
                }
                canvas.drawLine(point.x, point.y, curX, height - curY, mPaint);
            }
            point.set(curX, height - curY);
        }
        mPaint.setStrokeWidth(mCurveWidth);
    }

    private void drawCircle(Canvas canvas) {
        if (mPoints == null || mPoints.size() == 0) {
            return;
        }
        int height = getChartHeight();
        int width = getWidth();
        int curX, curY;
        boolean isNeedRequestLayout = false;
        for (Point point : mPoints.keySet()) {
            // Uses the same slot spacing as the curves; the y comes from the state value at that
            // index.
            curX = point.x * width / Math.max(getMaxCountOfPoint() - 1, 1);
            curY = getChartHeight() - mStateValues.get(point.x).getVal().y * getChartHeight() / mMaxVal;
            curY = curY < mRadius ? mRadius : curY;
            Logger.d("curY = " + curY + "qipao height = " + mSleepView.getHeight() + "chart height =" + getChartHeight());
            Logger.d("mOffsetSleepLine = " + mOffsetSleepLine);
            // Before the bubble is laid out its height is 0, so this test can only fire on later
            // passes. If a bubble below the marker would pass the chart bottom, the offset grows,
            // the chart shrinks, and the next pass recomputes everything. Example: chart 600,
            // offset 0, curY 550, bubble 80 gives 630 > 600, so the offset becomes 80 - 50 + 2r.
            if (curY + mSleepView.getHeight() > getChartHeight() + mOffsetSleepLine) {
                mOffsetSleepLine = mSleepView.getHeight() - (getChartHeight() - curY) + mRadius * 2;
                invalidate();
                return;
            }
            if (!isAlreadyReLayout) {
                // The Integer from the map is unboxed and compared with the resource color.
                if (mPoints.get(point) == mContext.getResources().getColor(R.color.colorSleepMore)) {
                    RelativeLayout.LayoutParams rl = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    // The bubble's right edge sits just left of the marker and its top sits just
                    // below it.
                    rl.setMargins(curX - mSleepView.getWidth() - mRadius / 2, mRadius / 2 + curY, 0, 0);
                    mSleepView.setLayoutParams(rl);
                    isNeedRequestLayout = true;
                } else {
                    RelativeLayout.LayoutParams rl = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    rl.setMargins(curX - mAwakeView.getWidth() - mRadius / 2, mRadius / 2 + curY, 0, 0);
                    mAwakeView.setLayoutParams(rl);
                    isNeedRequestLayout = true;
                }
            }
            // A white disk of full radius, then a colored dot of half radius, then a colored ring
            // with a stroke half the radius wide.
            mCirclePaint.setColor(Color.WHITE);
            mCirclePaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(curX, curY, mRadius, mCirclePaint);
            mCirclePaint.setColor(mPoints.get(point));
            canvas.drawCircle(curX, curY, mRadius / 2, mCirclePaint);
            mCirclePaint.setStyle(Paint.Style.STROKE);
            mCirclePaint.setStrokeWidth(mRadius / 2);
            canvas.drawCircle(curX, curY, mRadius, mCirclePaint);
        }
        // A single requestLayout applies the new margins; the flag stops the redraw it causes from
        // repeating the layout.
        if (isNeedRequestLayout && !isAlreadyReLayout) {
            Logger.d("isNeedRequestLayout");
            isAlreadyReLayout = true;
            requestLayout();
        }
    }

    /**
     * Runs on its own thread. Each loop turn reveals one point, sleeps and posts a redraw, so 100
     * points at 10 ms take about one second.
     */
    class DrawRunnable implements Runnable {
        boolean mIsFinished = true;


        void abortAnimation() {
            mIsFinished = true;
        }

        private boolean isFinished() {
            return mIsFinished;
        }

        @Override
        public void run() {
            // setValFlag is checked each turn, and it ends the loop once no hidden points remain.
            while (!isFinished() && setValFlag()) {
                try {
                    Thread.sleep(mDruration);
                    postInvalidate();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        private void startAnimotion() {
            // Starts a thread only when none is running, so repeated setValues calls never start a
            // second one.
            if (isFinished()) {
                mIsFinished = false;
                new Thread(this).start();
            }
        }
    }

    private void startDraw() {
        mDrawRunnable.startAnimotion();
    }

    /**
     * The loop exits at its next check; points still hidden stay undrawn.
     */
    public void stopDraw() {
        mDrawRunnable.abortAnimation();
    }

    /**
     * Only the first DRAW_NOT point is flipped. Returns false once none remain, and then finishes
     * the animation under the same lock as setValues, so points added meanwhile start a new run.
     */
    private boolean setValFlag() {
        synchronized (mValues) {
            for (ChartPoint chartPoint : mValues) {
                if (chartPoint.getNeedDraw() == ChartPoint.DRAW_NOT) {
                    chartPoint.setNeedDraw(ChartPoint.DRAW_NEED);
                    return true;
                }
            }
            mDrawRunnable.abortAnimation();
            return false;
        }
    }

    private float getDiffOnX(int curX) {
        // Gives curX's fraction of the data x range: first x 0, last x 200 and curX 50 give 0.25.
        int max = mValues.get(mValues.size() - 1).getVal().x - mValues.get(0).getVal().x;
        int cur = curX - mValues.get(0).getVal().x;
        return cur * 1.f / max;
    }

    private boolean isAllDrawed() {
        // Points are revealed in order, so a visible last point means every point is visible.
        return ChartPoint.DRAW_NEED == mValues.get(mValues.size() - 1).getNeedDraw();
    }

    private void showChartPopuWindow() {
        // Popups wait until the reveal has reached the last point. Because this runs on every
        // onDraw, they are shown again on each redraw.
        if (mChartMsgs == null || mChartMsgs.size() == 0 || !isAllDrawed()) {
            return;
        }
        int location[] = new int[2];
        getLocationOnScreen(location);
        PopupWindow popupWindow;
        int x, y;

        for (Point point : mChartMsgs.keySet()) {
            popupWindow = mChartMsgs.get(point);
            // The screen x is the view's left edge plus the width times the data fraction, and the
            // screen y is the view's top plus the key's pixel y.
            x = (int) (location[0] + getWidth() * getDiffOnX(point.x));
            y = location[1] + point.y;
            VdsAgent.showAtLocation(popupWindow, this, Gravity.TOP | Gravity.START, x, y);
        }
    }

    /**
     * Pairs a data point with its reveal flag; DRAW_NOT points are skipped by the curve drawing.
     */
    private class ChartPoint {
        private static final int DRAW_NOT = 0;
        private static final int DRAW_NEED = 1;

        private int needDraw;
        private Point point;

        private ChartPoint(int needDraw, Point point) {
            this.needDraw = needDraw;
            this.point = point;
        }

        private void setNeedDraw(int needDraw) {
            this.needDraw = needDraw;
        }

        private int getNeedDraw() {
            return needDraw;
        }

        private Point getVal() {
            return point;
        }
    }
}
