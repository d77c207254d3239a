/*
 * Shows a connection-status popup over an activity and switches it between connecting, success,
 * failure and a "not found" panel. The constructor inflates the layout, fills the scrolling text
 * with a looping dotted "connecting" label and a success label, wires the buttons, and starts
 * dimming the activity window. onConnecting, onSuccess and onFailure each swap the Lottie clip and
 * the image background color, and move the scroll text and failure view with short animations.
 * They share mConntingAnim, mFailureAnim and mAnimatorListener. A finished success clip dismisses
 * the window, and dismiss restores the activity alpha and cancels the dot animation.
 */
package cn.allenex.naptime.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.allenex.naptime.R;
import cn.allenex.naptime.activity.OTGActivity;
import cn.allenex.naptime.utils.DefAnimatorListener;
import cn.allenex.naptime.utils.SettingClickableSpan;
import cn.allenex.naptime.utils.SpanStringUtils;

import com.airbnb.lottie.LottieAnimationView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

/**
 *     response for connort popwindow
 *     connort窗口操作类
 */
public class ConnPopupWindow extends PopupWindow {
    /**
     * Owner whose window alpha is animated while the popup is up; it is also used to start the OTG
     * page.
     */
    private Activity mActivity;
    /**
     * Activity window alpha while the popup is open; mLight (1.0) is the fully opaque value
     * restored on dismiss.
     */
    private float mDark = 0.4f;
    private float mLight = 1.0f;
    /**
     * Milliseconds for each backgroundAlpha fade.
     */
    private int mColorDuration = 200;
    private ScrollText mScrollText;
    private View mFailureView;
    private View mConnImage;
    /**
     * Pixel offset from resources; the failure view rests at minus this translationY when hidden
     * and slides from it to minus its own height on failure.
     */
    private int mFailureOffset;
    /**
     * Looping dot animator assigned in getText during construction; onSuccess, onFailure,
     * onConnecting and dismiss all assume it is already set.
     */
    private ValueAnimator mConntingAnim;
    private int mFailureDuration = 200;
    /**
     * Length in milliseconds of one 0 to 3 dot cycle.
     */
    private int mConnDuration = 1500;
    /**
     * Replaced by a new set on each onFailure and onConnecting call, so the show and hide
     * directions never share one set.
     */
    private AnimatorSet mFailureAnim = new AnimatorSet();
    private OnFailClickListener mOnFailClickListener;
    /**
     * Created on the first onSuccess and reused after that, so onFailure and onConnecting remove
     * the same instance from the Lottie view.
     */
    private Animator.AnimatorListener mAnimatorListener;
    private View mDisConnectView;
    private Button mDisButton;
    private TextView mDisDescription;
    private TextView mDisTitle;
    private LottieAnimationView mLottieAnimationView;

    /**
     * Create a connort popupwindow
     * 创建连接窗口
     * @param activity the Activity you want to show it.
     *                 activity
     * @param isRelax if false, the window is focusable, closes on outside touch and links to the OTG page.
     */
    public ConnPopupWindow(final Activity activity,boolean isRelax) {
        super(activity);
        mActivity = activity;
        View view = LayoutInflater.from(activity).inflate(R.layout.popup_connwindow, null);
        setContentView(view);

        mScrollText = view.findViewById(R.id.conn_scrolltext);
        // getText also creates and starts mConntingAnim, and this same string is what onConnecting
        // later passes to scrollToText.
        final String connText = activity.getString(R.string.nap_conn_connecting);
        mScrollText.addText(getText(activity, connText), connText);
        // This string must match the one onSuccess scrolls to.
        mScrollText.addText(activity.getString(R.string.nap_conn_success));
        mFailureView = view.findViewById(R.id.conn_failure);
        mFailureOffset = activity.getResources().getDimensionPixelOffset(R.dimen.nap_popup_conn_failure_offset);
        mConnImage = view.findViewById(R.id.conn_image);
        mDisConnectView = view.findViewById(R.id.conn_disconn);
        mDisTitle = mDisConnectView
                .findViewById(R.id.conn_dis_title);
        mDisDescription = mDisConnectView
                .findViewById(R.id.conn_dis_description);
        mDisButton = mDisConnectView.findViewById(R.id.conn_dis_button);
        // This panel button and the retry button below behave alike: they notify the fail listener
        // if one is set, then close the popup.
        mDisButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                if (mOnFailClickListener != null) {
                    mOnFailClickListener.onClick();
                }
                dismiss();
            }
        });
        mLottieAnimationView = view
                .findViewById(R.id.conn_lottie);
        // Only the non-relax window gets the clickable "more" span that opens OTGActivity;
        // LinkMovementMethod is what lets that span receive taps.
        if (!isRelax){
            String full = activity.getString(R.string.nap_conn_not_find_desription);
            String part = activity.getString(R.string.clock_intelligent_more);
            int color = activity.getResources().getColor(R.color.colorPrimary);
            mDisDescription.setText(SpanStringUtils.getSettingText(full, part, color, new SettingClickableSpan.OnSettingListener() {
                @Override
                public void onClick() {
                    activity.startActivity(new Intent(activity,OTGActivity.class));
                }
            }));
            mDisDescription.setMovementMethod(LinkMovementMethod.getInstance());
            mDisTitle.setText(activity.getString(R.string.nap_conn_not_find));
            mDisButton.setText(activity.getString(R.string.nap_conn_confirm));
        }

        // The success, failure and connect buttons drive the three state methods directly from the
        // layout.
        Button connButtonSucc = view.findViewById(R.id.button_succ);
        connButtonSucc.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                onSuccess();
            }
        });
        Button connButtonFail = view.findViewById(R.id.button_fail);
        connButtonFail.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                onFailure();
            }
        });
        Button connButtonConn = view.findViewById(R.id.button_conn);
        connButtonConn.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                onConnecting();
            }
        });
        Button connButtonRetry = view.findViewById(R.id.conn_fail_button);
        connButtonRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                if (mOnFailClickListener != null) {
                    mOnFailClickListener.onClick();
                }
                dismiss();
            }
        });

        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // The activity starts fading to 0.4 alpha here at construction, not when the popup is
        // shown.
        backgroundAlpha(mLight, mDark);
        // A relax window neither takes focus nor reacts to outside touches; otherwise both are
        // enabled, so a touch outside the popup can dismiss it.
        if(isRelax){
            setOutsideTouchable(false);
            setFocusable(false);
        }else{
            setOutsideTouchable(true);
            setFocusable(true);
        }
        setTouchable(true);
        // PopupWindow handles outside touches and back presses only when it has a background, so
        // an empty bitmap drawable is set.
        setBackgroundDrawable(new BitmapDrawable(activity.getResources()));
        setAnimationStyle(R.style.anim_view);
    }

    /**
     * Defaults to relax mode, where the window is not focusable and ignores outside touches.
     */
    public ConnPopupWindow(final Activity activity) {
        this(activity,true);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // This runs after super.dismiss, so the activity brightens again and the endless dot
        // animation stops even when dismiss comes from an outside touch.
        backgroundAlpha(mDark, mLight);
        mConntingAnim.cancel();
    }

    /**
     * change the alpha value when connort window show.
     * 改变activity的透明度
     * @param alphaFrom start alpha value
     * @param alphaTo   end alpha value
     */
    public void backgroundAlpha(float alphaFrom, float alphaTo) {
        // ofFloat without a target only produces values; the listener writes each one into the
        // activity window's alpha, e.g. 1.0 down to 0.4 over 200 ms.
        ValueAnimator valueAnim = ObjectAnimator.ofFloat(alphaFrom, alphaTo);
        valueAnim.setDuration(mColorDuration);
        valueAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float alpha = (float) animation.getAnimatedValue();
                WindowManager.LayoutParams lp = mActivity.getWindow().getAttributes();
                lp.alpha = alpha;
                mActivity.getWindow().setAttributes(lp);
            }
        });
        valueAnim.start();
    }

    /**
     * Provides a text animation
     * 提供字符动画
     * @param context the Context
     * @param description description
     * @return textview
     */
    public TextView getText(Context context, String description) {
        // Builds the label that mConntingAnim redraws. Because it assigns that field, it must run
        // before any state method or dismiss.
        final TextView textView = new TextView(context);
        final String connText = context.getString(R.string.nap_conn_connecting);
        // Each 1500 ms cycle steps num through 0 to 3. The listener appends num+1 " ." pairs and
        // 4-num two-space pairs, so the label is always the text plus 10 characters, e.g. num 1
        // gives " . ." then six spaces, keeping its width fixed.
        mConntingAnim = ObjectAnimator.ofInt(0, 3);
        mConntingAnim.setDuration(mConnDuration);
        mConntingAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int num = (int) animation.getAnimatedValue();
                textView.setText(connText);
                for (int i = 0; i <= num; i++) {
                    textView.append(" .");
                }
                for (int i = num; i <= 3; i++) {
                    textView.append("  ");
                }

            }
        });
        mConntingAnim.setRepeatMode(ValueAnimator.RESTART);
        mConntingAnim.setRepeatCount(ValueAnimator.INFINITE);
        mConntingAnim.start();
        return textView;
    }

    /**
     * the operation when connected successfully
     * 连接成功操作
     */
    public void onSuccess() {
        // The dots are paused rather than cancelled, so onConnecting can start them again.
        mConntingAnim.pause();
        mScrollText.scrollToText(mActivity.getString(R.string.nap_conn_success));
        mConnImage.setBackgroundColor(mActivity.getResources().getColor(R.color.colorPrimary));
        mLottieAnimationView.pauseAnimation();
        // The running clip is paused first, then the success clip is loaded and played once.
        mLottieAnimationView.setAnimation("Succ.json");
        mLottieAnimationView.playAnimation();
        mLottieAnimationView.loop(false);
        if (mAnimatorListener == null) {
            mAnimatorListener = new DefAnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    dismiss();
                }
            };
        }
        // When the one-shot success clip ends, this listener closes the popup.
        mLottieAnimationView.addAnimatorListener(mAnimatorListener);
    }

    /**
     * the operation when connected failed.
     * 连接失败操作
     */
    public void onFailure() {
        // Heights are read at call time, so the window should already be laid out; before layout
        // they are 0 and only the failure view's offset changes.
        ValueAnimator failureAnimY = ObjectAnimator.ofFloat(mFailureView, "translationY", -mFailureOffset, -mFailureView.getHeight());
        ValueAnimator failureAnimA = ObjectAnimator.ofFloat(mFailureView, "alpha", 0, 1);

        // The scroll text rises by its own height and fades out while the failure view rises and
        // fades in, all over 200 ms with deceleration.
        ValueAnimator scrollAnimY = ObjectAnimator.ofFloat(mScrollText, "translationY", 0, -mScrollText.getHeight());
        ValueAnimator scrollAnimA = ObjectAnimator.ofFloat(mScrollText, "alpha", 1, 0);
        mConntingAnim.pause();
        // Each direction plays in a new AnimatorSet, as playTogether adds to a set's animators.
        // The running one is cancelled first.
        mFailureAnim.cancel();
        mFailureAnim = new AnimatorSet();
        mFailureAnim.setDuration(mFailureDuration);
        mFailureAnim.playTogether(failureAnimY, failureAnimA, scrollAnimY, scrollAnimA);
        mFailureAnim.setInterpolator(new DecelerateInterpolator());
        mFailureAnim.start();
        mConnImage.setBackgroundColor(mActivity.getResources().getColor(R.color.colorConnFailure));
        // The success listener is removed so the end of the failure clip leaves the popup open.
        mLottieAnimationView.removeAnimatorListener(mAnimatorListener);
        mLottieAnimationView.setAnimation("Fail.json");
        mLottieAnimationView.loop(false);
        mLottieAnimationView.playAnimation();
    }

    /**
     * the operation when in connecting.
     * 开始连接操作
     */
    public void onConnecting() {
        // One-value ofFloat slides the not-found panel from its current translationX to minus its
        // width, out of view to the left.
        ValueAnimator disConnTransX = ObjectAnimator.ofFloat(mDisConnectView,
                "translationX", -mDisConnectView.getWidth());
        disConnTransX.setDuration(mFailureDuration);
        disConnTransX.start();
        mScrollText.scrollToText(mActivity.getString(R.string.nap_conn_connecting));
        // These are the same four properties as in onFailure with start and end swapped, hiding
        // the failure view and bringing the scroll text back.
        mFailureAnim.cancel();
        mFailureAnim = new AnimatorSet();
        ValueAnimator failureAnimY = ObjectAnimator.ofFloat(mFailureView, "translationY",
                -mFailureView.getHeight(), -mFailureOffset);
        ValueAnimator failureAnimA = ObjectAnimator.ofFloat(mFailureView,
                "alpha", 1, 0);
        ValueAnimator scrollAnimY = ObjectAnimator.ofFloat(mScrollText,
                "translationY", -mScrollText.getHeight(), 0);
        ValueAnimator scrollAnimA = ObjectAnimator.ofFloat(mScrollText, "alpha", 0, 1);
        mFailureAnim.setDuration(mFailureDuration);
        mFailureAnim.playTogether(failureAnimY, failureAnimA, scrollAnimY, scrollAnimA);
        mFailureAnim.setInterpolator(new DecelerateInterpolator());
        mFailureAnim.start();
        // Restarts the paused dot cycle from 0.
        mConntingAnim.start();
        mConnImage.setBackgroundColor(mActivity.getResources().getColor(R.color.colorPrimary));
        // With the success listener removed, the end of a later clip does not dismiss the popup;
        // the connecting clip loops until another state is set.
        mLottieAnimationView.removeAnimatorListener(mAnimatorListener);
        mLottieAnimationView.setAnimation("Connecting.json");
        mLottieAnimationView.loop(true);
        mLottieAnimationView.playAnimation();
    }

    /**
     * Replaces the not-found panel text with plain strings, including any clickable span set in
     * the constructor.
     */
    public void setDisConnectView(String title, String description, String oper){
        mDisButton.setText(oper);
        mDisTitle.setText(title);
        mDisDescription.setText(description);
    }

    /**
     * Called by both the not-found button and the retry button before they dismiss; it may be
     * null.
     */
    public void setFailClickListener(OnFailClickListener listener) {
        this.mOnFailClickListener = listener;
    }

    public interface OnFailClickListener {
        public void onClick();
    }
}
