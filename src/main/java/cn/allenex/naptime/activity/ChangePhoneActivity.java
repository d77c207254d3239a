/*
 * Reuses BindPhoneBaseActivity with the change title; a click opens ChangePhoneVerifyNewActivity
 * with a bare intent, so that screen's codeBind flag reads false.
 */
package cn.allenex.naptime.activity;

import android.content.Intent;
import android.view.View;

import cn.allenex.naptime.R;

public class ChangePhoneActivity extends BindPhoneBaseActivity {

    @Override
    protected void onClick(String phone, View view) {
        startActivity(new Intent(this, ChangePhoneVerifyNewActivity.class));
    }

    @Override
    protected String getToolBarTitle() {
        return getString(R.string.change_title);
    }

}
