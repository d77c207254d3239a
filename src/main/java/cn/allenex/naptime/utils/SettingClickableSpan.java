/*
 * Draws its text in the given color with an underline and, on click, reports the click to VdsAgent
 * and then forwards it to an optional OnSettingListener; SpanStringUtils creates one per matched
 * piece of text.
 */
package cn.allenex.naptime.utils;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

public class SettingClickableSpan extends ClickableSpan {
    /**
     * This default is always overwritten, because the only constructor assigns the passed color.
     */
    private int mColor=0xff0000ff;
    private OnSettingListener mOnSettingListener;
    public SettingClickableSpan(int color, OnSettingListener onSettingListener) {
        mColor = color;
        mOnSettingListener= onSettingListener;
    }


    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(mColor);
        ds.setUnderlineText(true);
    }

    @Override
    @Instrumented
    public void onClick(View widget) {
        VdsAgent.onClick(this, widget);
        if(mOnSettingListener!=null){
            mOnSettingListener.onClick();
        }
    }

    public interface OnSettingListener{
         void onClick();
    }
}
