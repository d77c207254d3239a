/*
 * A horizontal volume slider drawn on a canvas. Its position mCurPoint is a fraction from 0 to 1
 * of the usable track, which is inset by mPointRadius at each end. Each draw paints a grey segment
 * up to the default point mDefPoint and a gradient segment from there to the end. It then overlays
 * a light background right of the current point, so only the part left of the knob stays coloured.
 * Dragging updates the fraction and redraws. The listener hears every move, a crossing above the
 * default point, and the final value on release or cancel.
 */
package cn.allenex.naptime.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * 声音调节的音量View
 */
public class VolumeBar extends View {

    //激活后的渐变色起始颜色
    private int mUpstartColor = 0xFFFC9537;
    //渐变色结束的颜色
    private int mUpEndColor = 0xFFEA4335;
    //灰色
    private int mDefColor = 0xFF8799A7;
    //白色
    private int mBackColor = 0xFFEEEEEE;

    /**
     * Used only for the gradient segment, whose colour comes from the shader set in onDraw.
     */
    private Paint mUpPaint = new Paint();
    /**
     * Reused for several shapes in each draw, with its colour changed before each one.
     */
    private Paint mDefPaint = new Paint();

    /**
     * Given in dp and turned into pixels in init. For example, on a screen with density 2, a
     * radius of 14 becomes 28 px. init must run only once, or the value would be scaled twice.
     */
    private int mScaleWidth = 2;
    private int mPointRadius = 14;

    /**
     * Point above which the bar counts as loud. It sets where the gradient starts and where
     * getColor starts shading the knob.
     */
    private float mDefPoint = 0.8f;  //默认点应在声音条的80%处
    private float mCurPoint = 0.8f;  //当前点

    private boolean isTouching = false; //判断是否被点击了

    private VolumeListener mVolumeListener;

    public VolumeBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public VolumeBar(Context context) {
        this(context, null);
    }

    public VolumeBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VolumeBar(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    private void init(Context context,AttributeSet attrs){
        //此处的尺寸单位用的是DIP，所以需要转换
        DisplayMetrics dm = getResources().getDisplayMetrics();
        mScaleWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mScaleWidth, dm);
        mPointRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mPointRadius, dm);

        //画笔属性
        mUpPaint.setAntiAlias(true);
        mUpPaint.setStyle(Paint.Style.FILL);
        mUpPaint.setColor(mDefColor);
        mUpPaint.setStrokeWidth(mScaleWidth);

        mDefPaint.setAntiAlias(true);
        mDefPaint.setStyle(Paint.Style.FILL);
        mDefPaint.setColor(mDefColor);
        mDefPaint.setStrokeWidth(mScaleWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //声音条的高度和总宽度
        int height = getHeight();
        int width = getWidth();
        //计算实际宽度(减去两端的圆)
        int realWidth = width - 2 * mPointRadius;
        //默认点之后的激活颜色的声音条绘制
        Shader shader = new LinearGradient(mDefPoint * realWidth + mPointRadius,height/2,width,height/2,
                new int[]{mUpstartColor,mUpEndColor},null, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        shader.getLocalMatrix(matrix);
        mUpPaint.setShader(shader);
        // For example, with width 300 and radius 28, realWidth is 244 and the gradient line runs
        // from 0.8*244+28 = 223.2 to 272.
        canvas.drawLine(mDefPoint * realWidth + mPointRadius,height/2,width-mPointRadius,height/2,mUpPaint);

        //激活条之前的声音条
        mDefPaint.setColor(mDefColor);
        canvas.drawLine(mPointRadius,height/2,mDefPoint * realWidth + mPointRadius,height/2,mDefPaint);

        //当前点之后的背景颜色
        mDefPaint.setColor(mBackColor);
        // When the current point is below the default point, this background also covers part of
        // the gradient. For example, at 0.5 it runs from 150 to 272.
        canvas.drawLine(mCurPoint * realWidth + mPointRadius,height/2,
                width - mPointRadius,height/2,mDefPaint);

        //如果是被点击触碰了，显示以宽度的透明圆
        if(isTouching){
            // While touched, a translucent halo with the full radius is drawn under the knob.
            mDefPaint.setColor(0x33000000);
            canvas.drawCircle(mCurPoint * realWidth + mPointRadius,height/2,
                    mPointRadius,mDefPaint);
        }
        // The knob itself is half the radius, coloured by getColor to match its place on the
        // gradient.
        mDefPaint.setColor(getColor());
        canvas.drawCircle(mCurPoint * realWidth + mPointRadius,height/2,
                mPointRadius/2,mDefPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = true;
        //实际宽度
        int realWidth = getWidth() - 2 * mPointRadius;
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                // A press within four radii of mCurPoint*realWidth starts a drag and returns true
                // at once, bypassing the default handling. Other presses take their result from
                // View.onTouchEvent.
                if(Math.abs(event.getX() - (mCurPoint * realWidth)) < mPointRadius * 4){
                    isTouching = true;
                    invalidate();
                    return result;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float lastPoint = mCurPoint;
                // Turns the finger's x into a fraction and clamps it to 0..1. For example, x 150
                // with radius 28 and realWidth 244 gives (150-28)/244 = 0.5.
                mCurPoint = (event.getX() - mPointRadius) / realWidth;
                if(mCurPoint>1.0f){
                    mCurPoint = 1.0f;
                }
                if(mCurPoint < 0.0f){
                    mCurPoint = 0.0f;
                }
                invalidate();
                if(mVolumeListener != null){
                    mVolumeListener.onMove(mCurPoint);
                }
                // Fires only on the move that crosses from at or below the default point to above
                // it, not on every move while above it.
                if(lastPoint <= mDefPoint && mCurPoint > mDefPoint){
                    if(mVolumeListener != null){
                        mVolumeListener.onToLoudly();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if(mVolumeListener != null){
                    // Release and cancel both report the final value and end the halo.
                    mVolumeListener.onChange(mCurPoint);
                }
                isTouching = false;
                invalidate();
                break;
        }
        result = super.onTouchEvent(event);
        return result;
    }

    /**
     * Grey at or below the default point. Above it, each channel is interpolated by radio, the
     * distance travelled past the default point as a share of what remains. For example, cur 0.9
     * and default 0.8 give radio 0.5, so a channel going from 200 to 100 becomes (int)(200 + (-50
     * + 0.5)) = 150.
     */
    private int getColor(){
        int color;
        if(mCurPoint <= mDefPoint){
            color = mDefColor;
        }else{
            int redStart = Color.red(mUpstartColor);
            int blueStart = Color.blue(mUpstartColor);
            int greenStart = Color.green(mUpstartColor);
            int redEnd = Color.red(mUpEndColor);
            int blueEnd = Color.blue(mUpEndColor);
            int greenEnd = Color.green(mUpEndColor);
            float radio = (mCurPoint - mDefPoint)/(1.0f - mDefPoint);
            int red = (int) (redStart + ((redEnd - redStart) * radio + 0.5));
            int greed=  (int) (greenStart + ((greenEnd - greenStart) * radio + 0.5));
            int blue = (int) (blueStart + ((blueEnd - blueStart) * radio + 0.5));
            color = Color.argb(255,red,greed,blue);
        }
        return color;
    }

    /**
     * Stores the value as given, without the 0..1 clamping that dragging applies, and does not
     * notify the listener.
     */
    public void setVolume(float volume){
        mCurPoint = volume;
        invalidate();
    }

    public void setVolumeListener(VolumeListener listener){
        mVolumeListener = listener;
    }

    public interface VolumeListener{
        void onChange(float volume);
        void onMove(float volume);
        void onToLoudly();
    }
}
