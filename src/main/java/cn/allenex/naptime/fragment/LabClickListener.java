/*
 * Click handler that the settings fragment attaches to its toolbar. Each click is first passed to
 * VdsAgent, then opens LabActivity with the fragment's host activity as the intent context.
 */
package cn.allenex.naptime.fragment;

import android.content.Intent;
import android.view.View;

import cn.allenex.naptime.activity.LabActivity;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

class LabClickListener implements View.OnClickListener {
    final SettingFragment fragment;

    LabClickListener(SettingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        fragment.startActivity(new Intent(fragment.getActivity(),LabActivity.class));
    }
}
