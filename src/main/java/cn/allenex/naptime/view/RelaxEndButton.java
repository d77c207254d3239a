/*
 * A text view drawn as a circle with a glow: outlined with white text when idle, and filled with
 * dark text while pressed. Without a listener it handles touches like a normal TextView. With a
 * listener it consumes the gesture itself: it calls onDown and starts a two-second timer, and only
 * after that timer fires does it report onMove with whether the finger is outside the button. The
 * release calls onUp, and each release resets both the timer and the timeout flag.
 */
package cn.allenex.naptime.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

/*
    圆形按钮类,按下时绘制实心圆并切换文字颜色
 */

public class RelaxEndButton extends AppCompatTextView {
    private Paint mPaint;
    //浮出距离
    private int mDistanceOffset = 16;

    private OnPressListenter mOnPressListenter;
    private int mPressTextColor = 0xff333333;
    private int mDefTextColor = 0xffffffff;

    private int mLineWidth = 1;
    private TimerTask mTimerTask;
    private Timer mTimer;
    /**
     * Set by the timer thread after 2000 ms and cleared on release; it gates the onMove reports
     * and the completed-press result.
     */
    private boolean isTimeout = false;

    /**
     * Last touch position, updated on every event so the timer task can test it when it fires.
     */
    private PointF mLastPoint = new PointF();

    public RelaxEndButton(Context context) {
        this(context, null);
    }

    public RelaxEndButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RelaxEndButton(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public RelaxEndButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        mLineWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mLineWidth, dm);
        mDistanceOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mDistanceOffset, dm);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mDefTextColor);
        mPaint.setStrokeWidth(mLineWidth);
        // The shadow radius is three times the line width, and onDraw subtracts the same amount
        // from the circle radius so the glow stays inside the view.
        mPaint.setShadowLayer(mLineWidth * 3, 0, 0, 0xffffffff);
        // A software layer is used so the shadow layer is rendered for the drawn circle and not
        // only for the text.
        setLayerType(View.LAYER_TYPE_SOFTWARE, mPaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int mWidth = getWidth();
        int mHeight = getHeight();
        if (isPressed()) {
            //为白色实心圆
            mPaint.setStyle(Paint.Style.FILL);
            setTextColor(mPressTextColor);
        } else {
            mPaint.setStyle(Paint.Style.STROKE);
            setTextColor(mDefTextColor);
        }
        // At density 3.0 the 1 dp line is 3 px, so a 300 px wide button gets a radius of 150 - 9 =
        // 141 px, centred in the view. The radius follows the width only, so a button taller than
        // it is wide gets a circle narrower than its height.
        canvas.drawCircle(mWidth / 2, mHeight / 2, mWidth / 2 - mLineWidth * 3, mPaint);
        // super.onDraw runs after the circle so the text is painted over it.
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true for every event while a listener is set keeps MOVE and UP coming to this
        // view for the whole gesture.
        boolean result = true;
        if (null == mOnPressListenter) {
            result = super.onTouchEvent(event);
        } else {
            mLastPoint.set(event.getX(), event.getY());
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    setPressed(true);
                    postInvalidate();
                    mOnPressListenter.onDown();
                    //开启超时定时器
                    startTimer();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    setPressed(false);
                    postInvalidate();
                    // A press counts as completed (isCancel false) only when held for the full
                    // 2000 ms and released within the extended bounds; a cancelled gesture never
                    // does.
                    if (MotionEvent.ACTION_UP == event.getAction()
                            && !isOutOfButton(event.getX(), event.getY()) && isTimeout) {
                        mOnPressListenter.onUp(false);
                    } else {
                        mOnPressListenter.onUp(true);
                    }
                    // Stops a pending timer so it cannot fire after the release and mark the next
                    // press as timed out.
                    if (null != mTimerTask) {
                        mTimerTask.cancel();
                        mTimer.cancel();
                    }
                    isTimeout = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Moves before the timer fires are not reported.
                    if (isTimeout) {
                        mOnPressListenter.onMove(isOutOfButton(event.getX(), event.getY()));
                    }
                    break;
            }
        }
        return result;
    }

    /**
     * A new Timer is made for each press, and any earlier one is cancelled first, because a
     * cancelled Timer cannot schedule again. The task runs on the Timer's own thread, so its
     * onMove call happens off the UI thread.
     */
    private void startTimer() {
        if (null != mTimerTask) {
            mTimerTask.cancel();
            mTimer.cancel();
        }
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                isTimeout = true;
                if (null != mOnPressListenter) {
                    mOnPressListenter.onMove(isOutOfButton(mLastPoint.x, mLastPoint.y));
                }
            }
        };
        mTimer = new Timer();
        mTimer.schedule(mTimerTask, 2000);
    }

    private boolean isOutOfButton(float x, float y) {
        // Horizontal bounds are exact, while vertical ones extend by mDistanceOffset. At density
        // 2.0 that is 32 px, so on a 100 px tall button any y from -32 to 132 counts as inside.
        return x < 0 || x > getWidth() || y < -mDistanceOffset || y > getHeight() + mDistanceOffset;
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // Forces onDraw to switch between the filled and outlined circle as soon as the pressed
        // state changes.
        invalidate();
    }

    public void setOnPressListenter(OnPressListenter onPressListenter) {
        this.mOnPressListenter = onPressListenter;
    }

    public interface OnPressListenter {
        void onDown();

        void onUp(boolean isCancel);

        void onMove(boolean isOutOfButton);
    }
}
