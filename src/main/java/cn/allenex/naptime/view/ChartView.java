/*
 * Plots integer values as a smoothed line chart over a dashed grid, with tag labels along the
 * bottom, ringed marker dots and popup windows pinned to chart positions. Values given to
 * setValues start hidden, and a DrawRunnable thread reveals one every mDruration ms and posts a
 * redraw; addValue adds values that are visible at once. Writers lock on mValues itself, which the
 * UI thread and that thread share. onMeasure widens the view with the value count, so each change
 * to the values is followed by a new layout. onDraw paints the grid and tags, then the curve up to
 * the first hidden value, then popups, then markers.
 */
package cn.allenex.naptime.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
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

import cn.allenex.naptime.R;

import com.growingio.android.sdk.agent.VdsAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ChartView extends View {
    public static final int MODE_CONTINUED = 2;
    public static final int MODE_NORMAL = 1;
    private final String TAG = "ChartView";
    /**
     * Curve paint, set up in init with round caps and joins and, when isShadowLayer is on, a glow
     * in the curve color.
     */
    private Paint mPaint = new Paint();
    private int mCurveColor = 0xff0000ff;
    private int mCurveWidth = 1;
    private Paint mPaintBg = new Paint();
    private int mBgLineColor = 0xffededed;
    private int mBgTextColor = 0xff666666;
    private int mBgLineWidth = 1;
    /**
     * Dash length for the grid lines; drawBackground makes each gap half of it.
     */
    private int mBgLineLength = 6;
    private int mTextSize = 12;
    /**
     * Value mapped to the full chart height in drawCurve and drawCircle; setMaxVal can only raise
     * it.
     */
    private int mMaxVal = 110;
    private int mMinVal = 0;
    private float mOffset = 5;
    /**
     * Number of values that fill one screen width in onMeasure, and the least number of x slots
     * the curve and markers are spread over.
     */
    private int mMaxPointCount = 100;
    /**
     * The view height is split into this many bands; the bottom band holds the tick marks and tag
     * labels.
     */
    private int mCountY = 7;
    /**
     * Number of tag positions along the x axis; setTags replaces it with the tag count.
     */
    private int mCountX = 4;
    /**
     * Milliseconds between two reveals by the animation thread.
     */
    private int mDruration = 10;
    /**
     * When true, onMeasure takes the activity horizontal margin off the screen width.
     */
    private boolean isBackground = true;

    /**
     * Plotted values in order; each Point's y is the value, and its x is read only by getDiffOnX
     * to place popups.
     */
    private List<ChartPoint> mValues;

    private List<String> mTags;
    private int mBgColor = 0xffff0000;
    private DrawRunnable mDrawRunnable;
    /**
     * When false, addValue drops the oldest value once there are more than mMaxPointCount.
     */
    private boolean isScrolled = true;
    /**
     * Marker radius in pixels, also the margin that keeps the curve and the markers away from the
     * top edge.
     */
    private int mRadius = 6;
    private Paint mCirclePaint = new Paint();
    private boolean isShadowLayer = true;
    /**
     * Popups keyed by a point whose x is in the values' x units and whose y is a pixel offset from
     * the view's top on screen.
     */
    private Map<Point, PopupWindow> mChartMsgs;

    /**
     * The map values are passed straight to Paint.setColor, so they are ARGB colors; in each key,
     * x is a value index and y a value.
     */
    private Map<Point, Integer> mPoints;//标记点集合


    public ChartView(Context context) {
        this(context, null);
    }

    public ChartView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChartView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public ChartView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Defaults are converted from dp or sp to pixels first, because they then serve as fallbacks
     * for attributes read as pixel dimensions; converting after the reads would rescale sizes
     * given in XML.
     */
    private void init(Context context, AttributeSet attrs) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        mCurveWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mCurveWidth, dm);
        mBgLineWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mBgLineWidth, dm);
        mTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, mTextSize, dm);
        mRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mRadius, dm);
        mBgLineLength=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mBgLineLength, dm);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ChartView);
        mCurveColor = typedArray.getColor(R.styleable.ChartView_chart_color, mCurveColor);
        mBgLineColor = typedArray.getColor(R.styleable.ChartView_chart_side_color, mBgLineColor);
        mBgTextColor = typedArray.getColor(R.styleable.ChartView_chart_side_text_color, mBgTextColor);
        mMaxVal = typedArray.getInteger(R.styleable.ChartView_max_val, mMaxVal);
        mMinVal = typedArray.getInteger(R.styleable.ChartView_min_val, mMinVal);
        mMaxPointCount = typedArray.getInteger(R.styleable.ChartView_max_point_count, mMaxPointCount);
        mDruration = typedArray.getInteger(R.styleable.ChartView_druration, mDruration);
        mCurveWidth = typedArray.getDimensionPixelOffset(R.styleable.ChartView_chart_width, mCurveWidth);
        mBgLineWidth = typedArray.getDimensionPixelOffset(R.styleable.ChartView_chart_side_width, mBgLineWidth);
        mTextSize = typedArray.getDimensionPixelOffset(R.styleable.ChartView_side_text_size, mTextSize);
        isBackground = typedArray.getBoolean(R.styleable.ChartView_is_background, isBackground);
        isScrolled = typedArray.getBoolean(R.styleable.ChartView_is_scrolled, isScrolled);
        isShadowLayer = typedArray.getBoolean(R.styleable.ChartView_is_shader_effect, isShadowLayer);
        mBgColor = typedArray.getColor(R.styleable.ChartView_chart_background, mBgColor);
        typedArray.recycle();

        mPoints = new HashMap<>();
        mValues = new LinkedList<>();
        mTags = new ArrayList<>();

        mDrawRunnable = new DrawRunnable();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(mCurveColor);
        mPaint.setStrokeWidth(mCurveWidth);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);

        // The shadow blurs over three curve widths in the curve color; the view is switched to a
        // software layer so the shadow is rendered on the path.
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
        mCirclePaint.setColor(0xffffffff);
        mCirclePaint.setStrokeWidth(mRadius);
    }

    /**
     * The tag count becomes mCountX, so drawBackground spaces the tags evenly from the left edge
     * to the right edge.
     */
    public void setTags(List<String> tags) {
        if (mTags != null) {
            mCountX = tags.size();
            this.mTags = tags;
            invalidate();
        }
    }

    /**
     * Values are appended as DRAW_NOT, and the animation thread marks one as drawable every
     * mDruration ms. Existing values are kept. The list is locked against the animation thread,
     * and the width grows with the values, hence a new layout.
     */
    public void setValues(List<Point> values) {
        synchronized (mValues) {
            for (Point val : values) {
                ChartPoint vPoint = new ChartPoint(ChartPoint.DRAW_NOT, val);
                mValues.add(vPoint);
            }
            startDraw();
        }
        requestLayout();
    }

    /**
     * Stored as a copy and drawable at once. Uses postInvalidate and posts the new layout, so it
     * may be called off the UI thread.
     */
    public void addValue(Point value) {
        if (mValues != null) {
            ChartPoint vPoint = new ChartPoint(ChartPoint.DRAW_NEED, new Point(value));
            synchronized (mValues) {
                mValues.add(vPoint);

                // Example: with mMaxPointCount 100, the 101st value removes the first, so the
                // width stays at one screen.
                if (!isScrolled && mValues.size() > mMaxPointCount) {
                    mValues.remove(0);
                }
            }
            postInvalidate();
            post(new Runnable() {
                @Override
                public void run() {
                    requestLayout();
                }
            });
        }
    }

    /**
     * Changes both the width each value takes in onMeasure and the x spacing of the curve and the
     * markers.
     */
    public void setMaxPointCount(int maxPointCount) {
        this.mMaxPointCount = maxPointCount;
        requestLayout();
    }

    public int getMaxPointCount() {
        return mMaxPointCount;
    }

    /**
     * Only raises the scale: with mMaxVal 110, setMaxVal(80) leaves 110 and setMaxVal(200) sets
     * 200. No redraw is requested here.
     */
    public void setMaxVal(int maxVal) {
        mMaxVal = Math.max(maxVal, mMaxVal);
    }

    /**
     * The map is kept as passed; onDraw shows the popups only once the last value is revealed.
     */
    public void setChartMsg(Map<Point, PopupWindow> chartTips) {
        mChartMsgs = chartTips;
        invalidate();
    }

    /**
     * 添加一个标点
     */
    public void addPoint(Point point, Integer colorId) {
        // A point already in the map gets its color replaced, since the map holds one entry per
        // key.
        mPoints.put(point, colorId);
        invalidate();
    }

    /**
     * Replaces the marker map with the one given; drawCircle skips a null or empty map.
     */
    public void setPoints(Map<Point, Integer> points) {
        mPoints = points;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no values nothing is drawn, not even the tags or the markers.
        if (mValues == null || mValues.size() == 0) {
            return;
        }
        // The call order sets the stacking: grid and tags at the back, markers over the curve.
        drawBackground(canvas);

        drawCurve(canvas);
        showChartPopuWindow();
        drawCircle(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width comes from the screen width rather than the width spec: it is the share of one
        // screen that the values fill. Example: a 1080 px screen with a 32 px margin, 50 values
        // and mMaxPointCount 100 gives 50 × 1048 / 100 = 524 px, and with scrolling on, 200 values
        // give 2096 px. The height is the spec's size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        if (isBackground)
            width -= getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        setMeasuredDimension((int) (mValues.size() * width * 1.0f / mMaxPointCount), MeasureSpec.getSize(heightMeasureSpec));
    }

    /**
     * 获取图表的真实高度
     */
    private int getChartHeight() {
        // Example: a 700 px view gives 600 px, leaving the bottom seventh to the tags; this equals
        // startH in drawBackground.
        return getHeight() * (mCountY - 1) / mCountY;
    }

    private void drawBackground(Canvas canvas) {
        if (mTags == null || mTags.isEmpty()) {
            return;
        }
        int width = getWidth();
        int height = getHeight();

        // Example: a 700 px height gives 100 px bands and a grid bottom at 600; with 4 tags on 600
        // px, the ticks fall at 0, 200, 400 and 600.
        int offsetY = height / mCountY;
        // One tag is drawn at x 0.
        int offsetX = width / Math.max(mCountX - 1, 1);

        int startH = height - offsetY;

        //绘方法背景线
        mPaintBg.setColor(mBgLineColor);

        Path path = new Path();

        // Dashes are mBgLineLength long with gaps half that length, at phase 1.
        PathEffect effects = new DashPathEffect(new float[]{mBgLineLength, mBgLineLength/2}, 1);
        mPaintBg.setPathEffect(effects);
        mPaintBg.setStyle(Paint.Style.STROKE);
        // Four lines at 0, 1/3, 2/3 and all of startH: with startH 600, at y 0, 200, 400 and 600.
        for (int i = 0; i < 4; i++) {
            path.moveTo(0, startH * i / 3);
            path.lineTo(width, startH * i / 3);
            canvas.drawPath(path, mPaintBg);
        }
        // Tick height is one band divided by the tag count: a 100 px band over 4 tags gives 25 px
        // ticks rising from startH.
        int len = offsetY / mCountX;
        mPaintBg.setStyle(Paint.Style.FILL);
        //绘下标
        for (int i = 0; i < mCountX; i++) {
            int x = offsetX * i;
            mPaintBg.setColor(mBgLineColor);

            canvas.drawLine(x, startH, x, startH - len, mPaintBg);
            mPaintBg.setColor(mBgTextColor);

            // The baseline sits a sixth of the text size above the bottom edge; getTextX keeps the
            // label inside the view.
            canvas.drawText(mTags.get(i), getTextX(x, mTags.get(i)), height - mTextSize / 6, mPaintBg);
        }

    }

    /**
     * Left-aligns a label whose full width would cross the left edge, right-aligns one whose full
     * width would cross the right edge, and centers the rest on curX. Example on a 600 px view
     * with a 40 px label: x 0 and x 30 give 0, x 200 gives 180, x 600 gives 560.
     */
    private int getTextX(int curX, String tag) {
        int textWidth = (int) mPaintBg.measureText(tag);
        if (curX - textWidth < 0) {
            textWidth = 0;
        } else if (curX + textWidth > getWidth()) {
            textWidth = getWidth() - textWidth;
        } else {
            textWidth = curX - textWidth / 2;
        }
        return textWidth;
    }

    /**
     * The curve and the markers use at least mMaxPointCount slots, so with fewer values than that
     * the curve ends short of the right edge.
     */
    private int getMaxCountOfPoint() {
        return Math.max(mValues.size(), mMaxPointCount);
    }

    /**
     * Reused by every drawCurve call, so no Point or Path is allocated per frame.
     */
    private Point next = new Point(0, 0);
    private Path path = new Path();

    /**
     * 绘制曲线
     */
    private void drawCurve(Canvas canvas) {
        // Value i is placed at x = width × i / (slots − 1) with its height scaled by mMaxVal; the
        // loop stops at the first hidden value, so the animation grows the curve from the left.
        int height = getChartHeight();
        int width = getWidth();
        int offsetX = width / (getMaxCountOfPoint() - 1);
        mPaint.setColor(mCurveColor);

        path.reset();

        path.moveTo(0, height);
        int x, y, nextY;
        // The last value is read only as the next one, never as a control point, so a single value
        // draws nothing.
        for (int i = 0; i < mValues.size() - 1; i++) {
            if (mValues.get(i).getNeedDraw() == ChartPoint.DRAW_NOT) {
                break;
            }
            x = (width * i / (getMaxCountOfPoint() - 1));
            // Example: a chart height of 600, mMaxVal 110 and a value of 55 give y 300, drawn 300
            // px from the top; y is capped at height − mRadius so the stroke stays below the top
            // margin.
            y = mValues.get(i).getVal().y * height / mMaxVal;
            if (y > height - mRadius) {
                y = height - mRadius;
            }
            // The first value replaces the bottom-left start so the curve begins at its own
            // height.
            if (i == 0) {
                path.moveTo(0, height - y);
            }
            nextY = mValues.get(i + 1).getVal().y * height / mMaxVal;
            // Each segment uses the value itself as control point and ends a quarter of the way
            // toward the next value in both x and height, which rounds the corner at each value.
            // Example: offsetX 20, y 300 and a next value of 200 end the segment 5 px to the right
            // and 25 px lower on screen.
            next.set(x + offsetX / 4, height - y + (y - nextY) / 4);

            path.quadTo(x, height - y, next.x, next.y);
        }

        canvas.drawPath(path, mPaint);
    }

    /**
     * 根据标点绘制圆点
     *
     * @param canvas
     */
    private void drawCircle(Canvas canvas) {
        if (mPoints == null || mPoints.size() == 0)
            return;
        int height = getChartHeight();
        int width = getWidth();

        // Marker x is a value index on the same spacing as drawCurve, and y is a value scaled by
        // mMaxVal.
        for (Point point : mPoints.keySet()) {
            int x = point.x * width / (getMaxCountOfPoint() - 1);
            int y = height - point.y * height / mMaxVal;
            if (y < mRadius) {//防止圆点超出顶部
                y = mRadius;
            }
            // Each marker is a white disc of radius mRadius, then a colored inner disc of half
            // that radius, then a colored ring at mRadius with stroke mRadius/2, leaving a white
            // band between core and rim. Color and style are set again on each pass because the
            // ring leaves the paint in stroke mode.
            mCirclePaint.setColor(0xffffffff);
            mCirclePaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(x, y, mRadius, mCirclePaint);
            mCirclePaint.setColor(mPoints.get(point));
            canvas.drawCircle(x, y, mRadius / 2, mCirclePaint);
            mCirclePaint.setStyle(Paint.Style.STROKE);
            mCirclePaint.setStrokeWidth(mRadius / 2);
            canvas.drawCircle(x, y, mRadius, mCirclePaint);
        }
    }

    private void startDraw() {
        mDrawRunnable.startAnimotion();
    }

    /**
     * Only sets the finished flag; the thread exits at its next loop check, after its current
     * sleep.
     */
    public void stopDraw() {
        mDrawRunnable.abortAnimation();
    }

    /**
     * Marks the first unrevealed point. Returns true if one was marked, false once every point is
     * drawable; the animation is then finished under the same lock as setValues, so values added
     * meanwhile start a new thread.
     */
    private boolean setValFlag() {
        boolean isMarked = false;
        synchronized (mValues) {
            // Scans from the head on each call, so values are revealed in list order.
            for (ChartPoint chartPoint : mValues) {
                if (chartPoint.getNeedDraw() == ChartPoint.DRAW_NOT) {
                    chartPoint.setNeedDraw(ChartPoint.DRAW_NEED);
                    isMarked = true;
                    break;
                }
            }
            if (!isMarked) {
                mDrawRunnable.abortAnimation();
            }
        }
        return isMarked;
    }

    /**
     * Pairs a value with a reveal flag: DRAW_NOT hides the value and every value after it from
     * drawCurve, while DRAW_NEED lets it draw.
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
            return this.needDraw;
        }

        private Point getVal() {
            return this.point;
        }
    }

    /**
     * One reveal pass on its own thread: each loop marks one value, sleeps mDruration ms, then
     * posts a redraw; it ends when no hidden value is left or abortAnimation is called.
     */
    class DrawRunnable implements Runnable {
        /**
         * Starts true so that the first startAnimotion launches a thread.
         */
        boolean mIsFinished = true;

        void abortAnimation() {
            mIsFinished = true;
        }

        private boolean isFinished() {
            return mIsFinished;
        }

        @Override
        public void run() {
            while (!isFinished()) {
                if (setValFlag()) {
                    try {
                        Thread.sleep(mDruration);
                        postInvalidate();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    return;
                }
            }
        }

        private void startAnimotion() {
            // Launches a thread only when the flag says no pass is running.
            if (isFinished()) {
                mIsFinished = false;
                new Thread(this).start();
            }
        }
    }


    private float getDiffOnX(int x) {//获取当前位移在总长度的计算比例
        // Example: a first x of 0, a last x of 200 and a point x of 50 give 0.25. Because the
        // division is in float, equal first and last x give Infinity or NaN rather than an
        // exception.
        int needPost = mValues.get(mValues.size() - 1).getVal().x - mValues.get(0).getVal().x;
        int curPost = x - mValues.get(0).getVal().x;
        return curPost * 1.0f / needPost;
    }

    /**
     * Reads only the last value's flag.
     */
    private boolean isAllDrawed() {
        return ChartPoint.DRAW_NEED == mValues.get(mValues.size() - 1).getNeedDraw();
    }

    /**
     * 显示悬浮的消息框
     */
    private void showChartPopuWindow() {
        if (mChartMsgs == null || mChartMsgs.size() == 0 || !isAllDrawed())
            return;
        // Each popup goes to the view's screen x plus its width times the point's share of the
        // values' x range, and to the view's screen y plus the point's y in pixels; this runs on
        // every draw.
        int[] location = new int[2];
        getLocationOnScreen(location);
        for (Point point : mChartMsgs.keySet()) {
            PopupWindow popupWindow = mChartMsgs.get(point);
            int x = (int) (location[0] + getWidth() * getDiffOnX(point.x));
            int y = location[1] + point.y;
            VdsAgent.showAtLocation(popupWindow, this, Gravity.TOP | Gravity
                    .START, x, y);
        }
    }
}
