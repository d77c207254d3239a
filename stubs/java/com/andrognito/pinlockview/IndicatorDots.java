/*
 * Stand-in for andrognito's IndicatorDots (com.andrognito.pinlockview), which no reachable registry
 * serves: a row of 4 dots, filled for each digit entered on the attached PinLockView.
 */
package com.andrognito.pinlockview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Draws four dots of a fixed 6 dp radius, black when filled and grey when empty; the library's
 * dots take their size, spacing and backgrounds from attributes.
 */
public class IndicatorDots extends View {
    private int mFilled = 0;
    private float mRadius;
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public IndicatorDots(Context context) {
        this(context, null);
    }

    public IndicatorDots(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
        mPaint.setStrokeWidth(mRadius / 3);
    }

    void updateDot(int filled) {
        mFilled = filled;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize((int) (mRadius * 6 * PinLockView.PIN_LENGTH), widthMeasureSpec),
                resolveSize((int) (mRadius * 3), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float step = getWidth() / (float) PinLockView.PIN_LENGTH;
        for (int i = 0; i < PinLockView.PIN_LENGTH; i++) {
            mPaint.setStyle(i < mFilled ? Paint.Style.FILL : Paint.Style.STROKE);
            mPaint.setColor(i < mFilled ? Color.BLACK : Color.GRAY);
            canvas.drawCircle(step * i + step / 2, getHeight() / 2f, mRadius, mPaint);
        }
    }
}
