package cn.allenex.naptime.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import cn.allenex.naptime.R;

/**
 * Dot on the clock card of the nap page: in the primary colour when checked (smart alarm on),
 * grey otherwise.
 */
public class CirclePoint extends View {
    private boolean mChecked = false;
    private int mCheckedColor;
    private int mUnCheckedColor;
    private Paint mPaint = new Paint();

    public CirclePoint(Context context) {
        this(context, null);
    }

    public CirclePoint(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CirclePoint(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mCheckedColor = context.getResources().getColor(R.color.colorPrimary);
        mUnCheckedColor = context.getResources().getColor(R.color.colorTextSecondary);
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
    }

    public void setChecked(boolean checked) {
        mChecked = checked;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mPaint.setColor(mChecked ? mCheckedColor : mUnCheckedColor);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, mPaint);
    }
}
