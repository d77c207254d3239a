/*
 * Stand-in for andrognito's PinLockView (com.andrognito.pinlockview), which no reachable registry
 * serves: a pad of the digits 0-9 and a delete key entering a 4-digit pin, shown by the attached
 * IndicatorDots. Only the members the app calls.
 */
package com.andrognito.pinlockview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Lays the keys out as four rows of three TextViews, and the blank key gets no click handler; the
 * library lays its pad out in a RecyclerView and takes its sizes and colours from attributes.
 */
public class PinLockView extends LinearLayout {
    /**
     * Fixed at 4 here, while the library's pin length can be set and only defaults to 4.
     */
    static final int PIN_LENGTH = 4;
    private static final String DELETE = "\u2190";
    private static final String[] KEYS = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "", "0", DELETE};

    private String mPin = "";
    private PinLockListener mPinLockListener;
    private IndicatorDots mIndicatorDots;

    public PinLockView(Context context) {
        this(context, null);
    }

    public PinLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        for (int row = 0; row < KEYS.length / 3; row++) {
            LinearLayout line = new LinearLayout(context);
            line.setOrientation(HORIZONTAL);
            for (int column = 0; column < 3; column++) {
                final String key = KEYS[row * 3 + column];
                TextView button = new TextView(context);
                button.setText(key);
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                button.setGravity(Gravity.CENTER);
                button.setPadding(padding, padding, padding, padding);
                if (!key.isEmpty()) {
                    button.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onKey(key);
                        }
                    });
                }
                line.addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            }
            addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    private void onKey(String key) {
        if (DELETE.equals(key)) {
            if (mPin.isEmpty()) {
                return;
            }
            mPin = mPin.substring(0, mPin.length() - 1);
        } else if (mPin.length() < PIN_LENGTH) {
            mPin += key;
        } else {
            return;
        }
        updateDots();
        if (mPinLockListener == null) {
            return;
        }
        if (mPin.length() == PIN_LENGTH) {
            mPinLockListener.onComplete(mPin);
        } else if (mPin.isEmpty()) {
            mPinLockListener.onEmpty();
        } else {
            mPinLockListener.onPinChange(mPin.length(), mPin);
        }
    }

    private void updateDots() {
        if (mIndicatorDots != null) {
            mIndicatorDots.updateDot(mPin.length());
        }
    }

    public void attachIndicatorDots(IndicatorDots indicatorDots) {
        mIndicatorDots = indicatorDots;
        updateDots();
    }

    public void setPinLockListener(PinLockListener pinLockListener) {
        mPinLockListener = pinLockListener;
    }

    /**
     * Clears the entered digits.
     */
    public void resetPinLockView() {
        mPin = "";
        updateDots();
    }
}
