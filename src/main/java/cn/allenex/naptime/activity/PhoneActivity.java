/*
 * Shows the current user's phone number, read through UserDao's getSafePhone, and starts the
 * phone-change flow. The step control sends userPhoneModify and, on a successful response, opens
 * ChangePhoneVerifyOldActivity. Back navigation always opens AccountActivity.
 */
package cn.allenex.naptime.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import cn.allenex.naptime.R;
import cn.allenex.naptime.http.BaseCallback;
import cn.allenex.naptime.http.HttpUtils;
import cn.allenex.naptime.persistence.UserDao;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public class PhoneActivity extends BaseToolbarActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone);
        initToolBar();
    }

    private void initToolBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.phone_title));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void initViews() {
        TextView phone = findViewById(R.id.phone_phone);
        phone.setText(new UserDao(this).getUser().getSafePhone());
    }

    /**
     * The number is loaded here instead of in onCreate, so a value changed on a later screen shows
     * when the user returns.
     */
    @Override
    protected void onResume() {
        super.onResume();
        initViews();
    }

    public void onStep(View view) {
        HttpUtils.getInstance().userPhoneModify(new BaseCallback(this) {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The next screen opens only on a successful response, while the base callback
                // still receives every response.
                if (response.isSuccessful()) {
                    startActivity(new Intent(PhoneActivity.this, ChangePhoneVerifyOldActivity.class));
                }
                super.onResponse(call, response);
            }
        });
    }

    /**
     * Starts AccountActivity in place of the default back behaviour, without calling super.
     */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, AccountActivity.class));
    }
}
