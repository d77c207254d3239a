/*
 * A bottom popup that lets the user pick a music channel from a wheel picker and reports the
 * choice through a listener. The picker's list starts with built-in entries (smart, liked, and
 * offline when the mainland setting is on). Channels fetched over HTTP are appended to it on the
 * UI thread. Confirming maps the selected index back to a built-in callback or a fetched channel
 * and then dismisses. The activity window is dimmed when the popup opens and restored in dismiss.
 */
package cn.allenex.naptime.view;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import cn.allenex.naptime.R;
import cn.allenex.naptime.http.HttpList;
import cn.allenex.naptime.http.HttpUtils;
import cn.allenex.naptime.model.MusicChannel;
import cn.allenex.naptime.setting.SettingManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.weigan.loopview.LoopView;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class ChannelPopupView extends PopupWindow {

    /**
     * Window alpha while the popup is open, and after it closes.
     */
    private float mDark = 0.4f;
    private float mLight = 1f;

    private Activity mActivity;

    private OnChangeListener mOnChangeListener;

    /**
     * Number of built-in entries ahead of the fetched channels in the list, 2 or 3; used to turn a
     * picker index into a channel index.
     */
    private int myChannelCnt = 2;

    public ChannelPopupView(Activity activity, View anchor, final String cur, OnChangeListener listener) {
        mActivity = activity;
        mOnChangeListener = listener;
        View view = LayoutInflater.from(activity).inflate(R.layout.popup_channelview, null);
        setContentView(view);
        final LoopView loopView = view.findViewById(R.id.relax_loopView);
        //设置是否循环播放
        loopView.setNotLoop();

        // Shared by the picker, the confirm handler and the HTTP callbacks; built-in labels come
        // first, fetched channel names after them.
        final List<String> list = new ArrayList<>();

        final String smart = mActivity.getResources().getString(R.string.music_smartmusic);
        final String like = mActivity.getResources().getString(R.string.music_mylove);
        final String offline = mActivity.getResources().getString(R.string.music_offlinemusic);

        list.add(smart);
        list.add(like);

        if(SettingManager.getInstance().isChinaMainland()) {
            list.add(offline);
            myChannelCnt = 3;
        }

        view.findViewById(R.id.relax_confirm_channel).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                if (mOnChangeListener != null) {
                    // Entries are matched by text, so a fetched channel whose name equals a
                    // built-in label takes that built-in branch.
                    String cur = list.get(loopView.getSelectedItem());
                    if (cur.equals(smart)) {
                        mOnChangeListener.onSmart();
                        mOnChangeListener.onChange(smart);
                    } else if (cur.equals(like)) {
                        mOnChangeListener.onLike();
                        mOnChangeListener.onChange(like);
                    } else if(cur.equals(offline)) {
                        mOnChangeListener.onOffline();
                        mOnChangeListener.onChange(offline);
                    } else {
                        if (mChannels != null && mChannels.getCount() > 0) {
                            // Example: with 3 built-ins, picker item 4 gives index 1, the second
                            // fetched channel; any out-of-range result falls back to the first
                            // channel.
                            int index = loopView.getSelectedItem() - myChannelCnt;
                            if (index < 0 || index >= mChannels.getList().size()) {
                                index = 0;
                            }

                            MusicChannel channel = mChannels.getList().get(index);
                            mOnChangeListener.onChannel(channel);
                            mOnChangeListener.onChange(channel.getName());
                        }
                    }
                    dismiss();
                }
            }
        });

        // The request is asynchronous and its callbacks run off the UI thread, so every change to
        // the list and picker is posted through runOnUiThread.
        HttpUtils.getInstance().getChannels(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On failure the smart and liked entries are dropped, leaving only the
                        // offline entry in the mainland case or an empty list otherwise.
                        list.remove(smart);
                        list.remove(like);

                        loopView.setItems(list);
                        // Reselects the channel the popup was opened with, if it is still in the
                        // list.
                        setCurItem(list, cur, loopView);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    Type listType = new TypeToken<HttpList<MusicChannel>>() {
                    }.getType();
                    // mChannels is assigned here on the network thread, before the names are
                    // posted to the list.
                    HttpList<MusicChannel> httpResult = new Gson().fromJson(response.body().string(), listType);

                    mChannels = httpResult;

                    for (final MusicChannel channel : httpResult.getList()) {
                        // Posts one addition and refresh per channel, so the list the picker and
                        // the confirm button read changes on the UI thread only.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                list.add(channel.getName());
                                loopView.setItems(list);
                                // Re-applying the selection after each refresh keeps the picker on
                                // the opening channel once its name arrives.
                                setCurItem(list, cur, loopView);
                            }
                        });
                    }
                } else {
                    // An unsuccessful response is closed without parsing, so the picker keeps only
                    // the built-in entries.
                    response.close();
                }
            }
        });

        //设置弹出窗体的宽
        this.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        //设置弹出窗体的高
        this.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        //背景暗色效果
        backgroundAlpha(mLight, mDark);
        //设置弹出窗体可点击
        this.setTouchable(true);
        //设置弹出窗体可聚焦
        this.setFocusable(true);
        //设置弹出窗体的背景
        this.setBackgroundDrawable(new BitmapDrawable());
        //设置弹出、消失动画效果
        this.setAnimationStyle(R.style.anim_view);

        //点击外部消失
        this.setOutsideTouchable(true);
        //设置弹出窗口显示的位置
        VdsAgent.showAtLocation(this, anchor, Gravity.BOTTOM, 0, 0);
    }

    /**
     * Selects the first entry equal to cur; if none matches, the picker position is left as it
     * was.
     */
    private void setCurItem(List<String> list, String cur, LoopView loopView) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).equals(cur)) {
                loopView.setCurrentPosition(i);
                break;
            }
        }
    }

    private HttpList<MusicChannel> mChannels;
    public interface OnChangeListener {
        public void onSmart();

        public void onLike();

        public void onOffline();

        public void onChange(String type);

        public void onChannel(MusicChannel channel);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Restores full window brightness after the popup window itself is gone.
        backgroundAlpha(mDark, mLight);
    }

    /**
     * With a duration of 0 the animator jumps straight to b, so in effect the window alpha is just
     * set to b.
     */
    public void backgroundAlpha(float a, float b) {
        ValueAnimator animator = ValueAnimator.ofFloat(a, b);
        animator.setDuration(0);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float alpha = ((float) animation.getAnimatedValue());
                WindowManager.LayoutParams lp = mActivity.getWindow().getAttributes();
                lp.alpha = alpha;
                mActivity.getWindow().setAttributes(lp);
            }
        });
        animator.start();
    }
}
