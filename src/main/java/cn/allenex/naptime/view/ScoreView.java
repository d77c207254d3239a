/*
 * Shows a score as a ring that fills clockwise from the top, with centred white text for the
 * number and a fixed description. The constructor builds the child text views in code and prepares
 * a stroke paint. `onDraw` paints a dark full ring, then a cyan arc whose sweep is mValue percent
 * of 360°. `setScore` sets the text at once, resets mValue to zero and lets `DrawRunnable`'s
 * background thread raise it by one every 10 ms until it reaches the score. Each step triggers a
 * redraw, so the arc grows visibly.
 */
package cn.allenex.naptime.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.allenex.naptime.R;

public class ScoreView extends RelativeLayout {
    private Paint mPaint = new Paint();
    private int mCircleColor = 0xFF00BCD4;
    private int mDefColor = 0xFF4B5D60;
    private int mCircleWidth;
    private RectF mRectF;
    private int mValue;   //当前值
    private TextView mScore;
    private TextView mDescription;
    private int mValueTarget;
    private DrawRunnable mDrawRunnable;

    public ScoreView(Context context) {
        this(context, null);
    }

    public ScoreView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScoreView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public ScoreView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);
        // Setting a non-null background clears the ViewGroup's skip-draw state, which lets this
        // layout's onDraw run and paint the ring.
        setBackgroundColor(Color.TRANSPARENT);
        mCircleWidth = context.getResources().getDimensionPixelSize(R.dimen.data_score_line_width);
        // The LinearLayout is centred in the ring and stacks the score above the description. Both
        // TextViews share the params `ll`, which centre them horizontally.
        LayoutParams rl = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        rl.addRule(CENTER_IN_PARENT);

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(rl);
        addView(linearLayout);


        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        ll.gravity = Gravity.CENTER;

        mScore = new TextView(context);
        mScore.setLayoutParams(ll);
        mScore.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.text_size_score));
        mScore.setTextColor(0xffffffff);

        mDescription = new TextView(context);
        mDescription.setLayoutParams(ll);
        mDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.text_size_input));
        mDescription.setTextColor(0xffffffff);
        mDescription.setText(context.getResources().getString(R.string.data_score_description));


        linearLayout.addView(mScore);
        linearLayout.addView(mDescription);

        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(mCircleColor);
        mPaint.setStrokeWidth(mCircleWidth);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mRectF = new RectF();

        mDrawRunnable = new DrawRunnable();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //画圆弧
        int offset = mCircleWidth/2;
        // Insetting by half the stroke width keeps the whole stroke inside the view. A non-square
        // view gives an oval rather than a circle.
        mRectF.set(offset ,offset,getWidth() - offset, getHeight()- offset);
        mPaint.setColor(mDefColor);
        canvas.drawArc(mRectF, 0, 360, false, mPaint); //画出圆弧
        mPaint.setColor(mCircleColor);
        // Multiplying before dividing keeps integer precision. For example, 33*360/100 = 118°, and
        // 75 gives 270°. Values above 100 sweep past 360°, and Canvas then draws the full oval.
        canvas.drawArc(mRectF, -90, mValue*360/100, false, mPaint); //画出圆弧
    }

    public void setScore(int score){
        mScore.setText(String.valueOf(score));
        // The animation always restarts from an empty ring. If a thread is already running, it
        // simply continues toward the new target.
        mValue = 0;
        mValueTarget = score;
        mDrawRunnable.startAnimotion();
    }


    /**
     * A single instance is reused for every score. At most one thread runs it at a time, because
     * startAnimotion only starts a thread while the flag says finished.
     */
    class DrawRunnable implements Runnable{
        /**
         * Starts as true, meaning idle. It stays false only while a thread is counting.
         */
        boolean mIsFinished = true;
        void abortAnimation() {
            mIsFinished = true;
        }

        private boolean isFinished(){
            return mIsFinished;
        }

        @Override
        public void run() {
            // Each pass sleeps 10 ms and then advances one step, so a score of 75 fills in about
            // 750 ms. A target of 0 or below ends on the first pass.
            while (!isFinished()){
                try {
                    Thread.sleep(10);
                    // Locked against startAnimotion, so a new score never lands between the
                    // finish here and a new thread's start.
                    synchronized (this) {
                        if (mValue >= mValueTarget){
                            abortAnimation();
                        } else {
                            mValue ++;
                        }
                    }
                    // The redraw is posted from the worker thread, so onDraw on the UI thread
                    // reads mValue. One last redraw also follows the finishing step.
                    postInvalidate();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Synchronized on this runnable, the same lock used in run, so a start and a finish never
         * interleave.
         */
        private synchronized void startAnimotion() {
            if (isFinished()) {
                mIsFinished = false;
                new Thread(this).start();
            }
        }
    }
}
