/*
 * Binds a phone number to the account. Once the base screen has validated the number, it sends a
 * bind request and, on success, opens ChangePhoneVerifyNewActivity with the number and a codeBind
 * flag.
 */
package cn.allenex.naptime.activity;

import android.content.Intent;
import android.view.View;

import cn.allenex.naptime.R;
import cn.allenex.naptime.http.BaseCallback;
import cn.allenex.naptime.http.HttpUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public class BindPhoneActivity extends BindPhoneBaseActivity {

    @Override
    protected void onClick(final String phone, View view) {
        HttpUtils.getInstance().userPhoneBind(phone, new BaseCallback(this) {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if(response.isSuccessful()) {
                    startActivity(new Intent(BindPhoneActivity.this, ChangePhoneVerifyNewActivity.class)
                    .putExtra("codeBind", true)
                    .putExtra("bindPhone", phone));
                }
                // The base callback runs for every response, success or not, after the next screen
                // has been started.
                super.onResponse(call, response);
            }
        });
    }

    @Override
    protected String getToolBarTitle() {
        return getString(R.string.bind_title);
    }
}
