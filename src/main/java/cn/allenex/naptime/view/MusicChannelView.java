/*
 * Builds a vertical channel card entirely in code. An upper RelativeLayout takes all spare height
 * and holds a background image, optional centred text and icon, an optional date at bottom right
 * and a description at bottom left; for the online type, a fixed-height lower strip shows the name
 * and song count. Which children exist depends on the XML attributes read once in init, so later
 * setters only reach views that init created. Selection and availability are two flags: selection
 * shows a tick image and makes dispatchDraw stroke a border, and an unavailable card refuses
 * selection. As a Picasso Target it receives the background bitmap and blurs it when the card is
 * unavailable.
 */
package cn.allenex.naptime.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.allenex.naptime.R;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.Calendar;

import net.qiujuer.genius.blur.StackBlur;

/**
 * Implements Target so a Picasso load can be aimed at the card itself; only the success callback
 * does anything, so on failure the background stays as it was.
 */
public class MusicChannelView extends LinearLayout implements Target {
    /**
     * TYPE_SMART enlarges the centre text, puts the text above the icon and pins the tick to the
     * top-right corner of the upper area.
     */
    private static final int TYPE_SMART = 1;
    private static final int TYPE_LOVE = 2;
    private static final int TYPE_ONLINE = 3;
    /**
     * Type codes come from the channel_type attribute; any other value gets no lower area
     * and no attached selection mark.
     */
    private static final int TYPE_OFFLINE = 4;

    //选中时外边框画笔
    private Paint mPaint;
    /**
     * Starts as 4 in dp and is converted to pixels in init; at density 2.0 it becomes 8 px. The
     * stroke straddles the view edges because dispatchDraw outlines the exact bounds.
     */
    private int mBorderWidth = 4;

    //背景
    private ImageView mBackView;
    //日期显示
    private TextView mDateView;
    //是否选中
    private ImageView mSelectedView;
    //名称
    private TextView mNameView;
    //歌曲数
    private TextView mSongsNumView;
    //歌曲数描述(前缀)
    private String mSongsText;
    //上方布局左下角的描述
    private TextView mDescriptionView;
    //中间的文字
    private TextView mCenterTextView;
    //中间的图片
    private ImageView mCenterImageView;
    //是否可用状态
    private boolean isAvaliable = true;
    //是否选中状态
    private boolean isSelected = false;
    //下方文字内容
    private String mName;
    /**
     * Appended directly to mSongsText with no separator, in init and in setSongsNum.
     */
    private int mSongsNum;
    //上方文字内容
    private String mDescription;
    /**
     * A non-null attribute only switches the date label on; init replaces its text with the
     * current date.
     */
    private String mDate;
    //中间文字
    private String mCenterText;
    //中间图片
    private int mCenterImageId;
    //类型标识
    private int mType;
    //上下文
    private Context mContext;

    public MusicChannelView(Context context) {
        this(context, null);
    }

    public MusicChannelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MusicChannelView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public MusicChannelView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * The order matters. Attributes are read first because mType, mCenterText, mDate and
     * mDescription decide which children get built. The upper layout is added before the optional
     * lower strip so it sits above it. The tick is created last so it can be attached to whichever
     * parent the type selects.
     */
    private void init(Context context, AttributeSet attrs) {
        setOrientation(LinearLayout.VERTICAL);
        mContext = context;

        //初始化画笔
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The result is cast to int, so fractional pixels are dropped; 4 dp at density 1.5 gives
        // exactly 6 px.
        mBorderWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mBorderWidth, dm);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(context.getResources().getColor(R.color.colorPrimary));
        mPaint.setStrokeWidth(mBorderWidth);

        //获取配置信息
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.MusicChannelView);
        mCenterText = ta.getString(R.styleable.MusicChannelView_channel_center_text);
        mDescription = ta.getString(R.styleable.MusicChannelView_channel_description);
        mDate = ta.getString(R.styleable.MusicChannelView_channel_date);
        mName = ta.getString(R.styleable.MusicChannelView_channel_name);
        mSongsNum = ta.getInteger(R.styleable.MusicChannelView_channel_songs, 0);
        // A missing channel_type falls back to the online type, so such a card gets the lower
        // strip.
        mType = ta.getInteger(R.styleable.MusicChannelView_channel_type, TYPE_ONLINE);
        // -1 means no image; the later check against -1 decides whether an icon joins the centre
        // text.
        mCenterImageId = ta.getResourceId(R.styleable.MusicChannelView_channel_center_image, -1);
        // Every attribute read must come before this; the TypedArray is not to be used after
        // recycle.
        ta.recycle();

        //获取资源部分信息
        Resources mResources = context.getResources();
        mSongsText = mResources.getString(R.string.music_songsnum);
        int mInterMargin = mResources.getDimensionPixelSize(R.dimen.activity_vertical_margin_half);

        //上方帧布局
        RelativeLayout itemLayout = new RelativeLayout(context);
        // Height 0 with weight 1 lets the upper area take whatever height the lower strip leaves;
        // with no lower strip it fills the whole card.
        LinearLayout.LayoutParams upParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                0, 1);
        itemLayout.setLayoutParams(upParams);
        addView(itemLayout);

        mBackView = new ImageView(context);
        RelativeLayout.LayoutParams backImageParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mBackView.setLayoutParams(backImageParams);

        mBackView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Added first so that every later child of the upper area draws over the background.
        itemLayout.addView(mBackView);

        // Without centre text no centre icon is built either, even if channel_center_image is set.
        if (null != mCenterText) {
            mCenterTextView = new TextView(context);

            //中间帧布局
            LinearLayout middleLayout = new LinearLayout(context);
            middleLayout.setOrientation(LinearLayout.VERTICAL);

            //获取适应中间帧布局
            RelativeLayout.LayoutParams middleParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            middleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            middleLayout.setLayoutParams(middleParams);
            itemLayout.addView(middleLayout);

            // This params object is shared by the text and the icon: both wrap content and are
            // centred across the vertical middle layout.
            LinearLayout.LayoutParams mCenterTextParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            mCenterTextParams.gravity = Gravity.CENTER;
            mCenterTextView.setText(mCenterText);

            //若为智能助眠则字体大一点
            if (TYPE_SMART == mType) {
                // Plain setTextSize is in sp, so 20 and 16 follow the user's font scale.
                mCenterTextView.setTextSize(20);
            } else {
                mCenterTextView.setTextSize(16);
            }
            mCenterTextView.setTextColor(Color.WHITE);
            mCenterTextView.setLayoutParams(mCenterTextParams);

            //判断中间是否存在图片,若有则加入中间帧布局中
            if (-1 != mCenterImageId) {
                mCenterImageView = new ImageView(context);
                mCenterImageView.setLayoutParams(mCenterTextParams);
                mCenterImageView.setImageResource(mCenterImageId);
                //根据类型是否为智能助眠做文字图片位置调整
                if (TYPE_SMART == mType) {
                    // The smart type stacks the text above the icon; every other type puts the
                    // icon on top.
                    middleLayout.addView(mCenterTextView);
                    middleLayout.addView(mCenterImageView);
                } else {
                    middleLayout.addView(mCenterImageView);
                    middleLayout.addView(mCenterTextView);
                }
            } else {
                middleLayout.addView(mCenterTextView);
            }
        }

        /*
            绘制上方布局的日期和描述
          */
        if (null != mDate) {
            Calendar mCalendar = Calendar.getInstance();
            // Calendar months are zero-based, hence the +1. The parts are joined with dots and are
            // not zero-padded, so the ninth day of the first month shows as month 1 and day 9. The
            // date is taken once here and does not change while the view lives.
            mDate = mCalendar.get(Calendar.YEAR) + "." + (mCalendar.get(Calendar.MONTH) + 1)
                    + "." + mCalendar.get(Calendar.DAY_OF_MONTH);

            //设置右下角
            RelativeLayout.LayoutParams mDateParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mDateParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            mDateParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            // The same half margin on all sides keeps the label clear of the bottom-right corner;
            // the description uses the same margin on the left.
            mDateParams.setMargins(mInterMargin, mInterMargin, mInterMargin, mInterMargin);

            mDateView = new TextView(context);
            mDateView.setTextColor(Color.WHITE);
            mDateView.setText(mDate);
            mDateView.setTextSize(12);
            mDateView.setLayoutParams(mDateParams);
            itemLayout.addView(mDateView);
        }

        if (null != mDescription) {
            //设置左下角
            RelativeLayout.LayoutParams mDescriptionParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mDescriptionParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            mDescriptionParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            mDescriptionParams.setMargins(mInterMargin, mInterMargin, mInterMargin, mInterMargin);

            mDescriptionView = new TextView(context);
            mDescriptionView.setTextColor(Color.WHITE);
            mDescriptionView.setText(mDescription);
            mDescriptionView.setTextSize(12);
            mDescriptionView.setLayoutParams(mDescriptionParams);
            itemLayout.addView(mDescriptionView);
        }
        /*
            若为线上音乐则需要绘制下方布局
          */
        RelativeLayout mDownLayout = null;
        // Only the online type builds the lower strip and the name and song-count views, so
        // setName, setSongsNum and setAvaliable depend on this type.
        if (TYPE_ONLINE == mType) {
            int mOnineParamsHeight = mResources.getDimensionPixelSize(R.dimen.music_onine_downpart_height);
            //下方帧布局
            LinearLayout.LayoutParams downParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, mOnineParamsHeight);
            mDownLayout = new RelativeLayout(context);
            mDownLayout.setLayoutParams(downParams);
            addView(mDownLayout);


            //音乐名称
            RelativeLayout.LayoutParams mNameParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // No bottom margin, because the name sits at the top-left of the strip while the count
            // is pinned to the bottom-left.
            mNameParams.setMargins(mInterMargin, mInterMargin, mInterMargin, 0);
            int mOnlineDownTextColor = mResources.getColor(R.color.colorTextSecondary);

            mNameView = new TextView(context);
            mNameView.setTextColor(mOnlineDownTextColor);
            mNameView.setText(mName);
            mNameView.setTextSize(14);
            mNameView.setLayoutParams(mNameParams);
            mDownLayout.addView(mNameView);

            //音乐首数
            RelativeLayout.LayoutParams mSongsNumParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mSongsNumParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            mSongsNumParams.setMargins(mInterMargin, 0, mInterMargin, mInterMargin);

            mSongsNumView = new TextView(context);
            mSongsNumView.setTextColor(mOnlineDownTextColor);
            mSongsNumView.setText(mSongsText + mSongsNum);
            mSongsNumView.setTextSize(12);
            mSongsNumView.setLayoutParams(mSongsNumParams);
            mDownLayout.addView(mSongsNumView);
        }

        //选中标记
        int mSelectedSize = mResources.getDimensionPixelSize(R.dimen.music_selected_height);
        // Square tick whose side comes from a dimension resource; its padding shrinks the icon
        // inside the background shape.
        RelativeLayout.LayoutParams mSelectedParams = new RelativeLayout.LayoutParams(mSelectedSize, mSelectedSize);
        mSelectedView = new ImageView(context);
        mSelectedView.setBackgroundResource(R.drawable.shape_music_selected);
        mSelectedView.setImageResource(R.mipmap.ic_toast_succ);

        int mSelectedPadding = mResources.getDimensionPixelSize(R.dimen.activity_horizontal_margin_quarter);
        mSelectedView.setPadding(mSelectedPadding, mSelectedPadding, mSelectedPadding, mSelectedPadding);

        // Placement by type: smart puts the tick at the top-right of the upper area, love and
        // offline at its bottom-right, and online at the bottom-right of the lower strip.
        if (TYPE_SMART == mType) {
            mSelectedParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            mSelectedView.setLayoutParams(mSelectedParams);
            itemLayout.addView(mSelectedView);
        } else if (TYPE_LOVE == mType || TYPE_OFFLINE == mType) {
            mSelectedParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            mSelectedParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            mSelectedView.setLayoutParams(mSelectedParams);
            itemLayout.addView(mSelectedView);
        } else if (null != mDownLayout) {
            mSelectedParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            mSelectedParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            mSelectedView.setLayoutParams(mSelectedParams);
            mDownLayout.addView(mSelectedView);
        }
        // The tick starts hidden; only setSelectedState(true) on an available card shows it.
        mSelectedView.setVisibility(INVISIBLE);
    }

    /**
     * Needs the name view, which only the online type creates.
     */
    public void setName(String mName) {
        this.mName = mName;
        mNameView.setText(mName);
    }

    /**
     * Needs the description view, which exists only when channel_description was set in XML.
     */
    public void setDescription(String mDescription) {
        this.mDescription = mDescription;
        mDescriptionView.setText(mDescription);
    }

    /**
     * The text is rebuilt as prefix plus number, matching what init shows.
     */
    public void setSongsNum(int mSongsNum) {
        this.mSongsNum = mSongsNum;
        mSongsNumView.setText(mSongsText + mSongsNum);
    }

    /**
     * Needs the centre text view, which exists only when channel_center_text was set in XML.
     */
    public void setCenterText(String mCenterText) {
        this.mCenterText = mCenterText;
        mCenterTextView.setText(mCenterText);
    }

    //设置是否可用状态
    public void setAvaliable(boolean avaliable) {
        // Disabling also clears the selection and hides the tick. Enabling restores the colours
        // but leaves the selection cleared. The background is blurred only in onBitmapLoaded, so
        // availability has to be set before the bitmap arrives for the blur to match.
        isAvaliable = avaliable;

        //是否可用，可用则还原字体颜色，否则设置为灰色，点击无效
        if (isAvaliable) {
            mNameView.setTextColor(mContext.getResources().getColor(R.color.colorTextImportant));
            mSongsNumView.setTextColor(mContext.getResources().getColor(R.color.colorTextGeneral));
        } else {
            int mGrayColor = mContext.getResources().getColor(R.color.colorTextSecondary);
            mNameView.setTextColor(mGrayColor);
            mSongsNumView.setTextColor(mGrayColor);

            //设置不可用状态，则取消选中
            isSelected = false;
            mSelectedView.setVisibility(INVISIBLE);
        }
    }

    public void setSelectedState(boolean selected) {
        // Ignored while unavailable, so a disabled card cannot be selected. invalidate makes
        // dispatchDraw add or drop the border.
        if (isAvaliable) {
            isSelected = selected;
            invalidate();

            //是否选中，选中则显示“勾”
            if (selected) {
                mSelectedView.setVisibility(VISIBLE);
            } else {
                mSelectedView.setVisibility(INVISIBLE);
            }
        }
    }

    public boolean isSelectedState() {
        return isSelected;
    }

    public boolean isAvaliable() {
        return isAvaliable;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The border is drawn after the children so it sits over the background and the labels.
        super.dispatchDraw(canvas);
        // Both flags are checked so a card that was disabled while selected never shows the
        // border.
        if (isAvaliable && isSelected) {
            int mWidth = getWidth();
            int mHeight = getHeight();
            canvas.drawRect(0, 0, mWidth, mHeight, mPaint);
        }
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        //不可用时模糊处理图片
        Bitmap blurBtm = null;
        // Availability is read only when the bitmap arrives; a later setAvaliable call does not
        // re-process the image already shown.
        if (!isAvaliable) {
            blurBtm = StackBlur.blurNativelyPixels(bitmap, 20, false);
        } else {
            blurBtm = bitmap;
        }
        mBackView.setImageBitmap(blurBtm);
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {

    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {

    }
}
