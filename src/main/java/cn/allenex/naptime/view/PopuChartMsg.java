/*
 * Pop-up window whose content is inflated from the popu_chartmsg layout and sized to wrap it;
 * callers position and show it with the usual PopupWindow calls.
 */
package cn.allenex.naptime.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import cn.allenex.naptime.R;

public class PopuChartMsg extends PopupWindow {
    public PopuChartMsg(Context context) {
        super(context);
        View inflate = LayoutInflater.from(context).inflate(R.layout.popu_chartmsg, null);
        setContentView(inflate);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
