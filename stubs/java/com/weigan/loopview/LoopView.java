/*
 * Stand-in for weigan's LoopView (com.weigan.loopview), which no reachable registry serves: a wheel
 * of strings turned by dragging, which settles on the item nearest the centre line. Only the
 * members the app calls.
 */
package com.weigan.loopview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a fractional wheel position in items: a drag moves it by the finger's travel divided by
 * the item height, each row fades with its distance from the centre line, and a release animates
 * the position to the nearest whole item.
 */
public class LoopView extends View {
    private static final int VISIBLE_COUNT = 5;

    private List<String> mItems = new ArrayList<>();
    private boolean mIsLoop = true;
    // The wheel position in items: the selected item is the nearest whole position.
    private float mPosition = 0;
    private float mLastY;
    private float mItemHeight;
    private ValueAnimator mSettle;
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LoopView(Context context) {
        this(context, null);
    }

    public LoopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics());
        mPaint.setTextSize(textSize);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mItemHeight = textSize * 2.2f;
    }

    public void setItems(List<String> items) {
        mItems = new ArrayList<>(items);
        mPosition = limit(mPosition);
        invalidate();
    }

    public void setNotLoop() {
        mIsLoop = false;
    }

    public void setCurrentPosition(int position) {
        if (position >= 0 && position < mItems.size()) {
            mPosition = position;
            invalidate();
        }
    }

    /**
     * The index in the items of the entry on the centre line (0 while there are none).
     */
    public int getSelectedItem() {
        return index(Math.round(mPosition));
    }

    private int index(int position) {
        int size = mItems.size();
        if (size == 0) {
            return 0;
        }
        return mIsLoop ? (position % size + size) % size : Math.max(0, Math.min(size - 1, position));
    }

    private float limit(float position) {
        if (mIsLoop || mItems.isEmpty()) {
            return position;
        }
        return Math.max(0, Math.min(mItems.size() - 1, position));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = resolveSize((int) (mItemHeight * VISIBLE_COUNT), heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centreY = getHeight() / 2f;
        float centreX = getWidth() / 2f;
        mPaint.setColor(Color.LTGRAY);
        canvas.drawLine(0, centreY - mItemHeight / 2, getWidth(), centreY - mItemHeight / 2, mPaint);
        canvas.drawLine(0, centreY + mItemHeight / 2, getWidth(), centreY + mItemHeight / 2, mPaint);
        if (mItems.isEmpty()) {
            return;
        }
        int first = (int) Math.floor(mPosition) - VISIBLE_COUNT / 2 - 1;
        for (int position = first; position <= first + VISIBLE_COUNT + 2; position++) {
            if (!mIsLoop && (position < 0 || position >= mItems.size())) {
                continue;
            }
            float distance = position - mPosition;
            float y = centreY + distance * mItemHeight - (mPaint.descent() + mPaint.ascent()) / 2;
            boolean isCentre = Math.abs(distance) < 0.5f;
            mPaint.setColor(isCentre ? Color.BLACK : Color.GRAY);
            mPaint.setAlpha((int) (255 * Math.max(0, 1 - Math.abs(distance) / (VISIBLE_COUNT / 2 + 1))));
            canvas.drawText(mItems.get(index(position)), centreX, y, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (mSettle != null) {
                    mSettle.cancel();
                }
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                mPosition = limit(mPosition - (event.getY() - mLastY) / mItemHeight);
                mLastY = event.getY();
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                settle();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Unlike the library, which keeps the wheel turning with the speed of a fling, a release here
     * only eases the wheel to the nearest item over 200 ms.
     */
    private void settle() {
        mSettle = ValueAnimator.ofFloat(mPosition, Math.round(mPosition));
        mSettle.setDuration(200);
        mSettle.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mPosition = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mSettle.start();
    }
}
