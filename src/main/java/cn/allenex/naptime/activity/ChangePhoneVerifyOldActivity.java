/*
 * First step of changing the phone. The current number, masked, is read through UserDao and shown,
 * and the user enters the code for it. onStep checks the code with userPhoneModifyCheck: on
 * success the response is closed and BindPhoneActivity opens, and on failure the input is cleared
 * and BaseCallback handles the response. onReacquire requests a fresh code only once the
 * TimeoutTextView countdown has expired, and onCannotVerify opens ChangeCannotVerifyActivity.
 */
package cn.allenex.naptime.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.allenex.naptime.R;
import cn.allenex.naptime.http.BaseCallback;
import cn.allenex.naptime.http.HttpUtils;
import cn.allenex.naptime.model.User;
import cn.allenex.naptime.persistence.UserDao;
import cn.allenex.naptime.view.TimeoutTextView;
import cn.allenex.naptime.view.VerifyView;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public class ChangePhoneVerifyOldActivity extends BaseToolbarActivity {
    private VerifyView mVerifyView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changeverify);
        initToolBar();
        initViews();
    }

    private void initToolBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.change_title));// 设置title
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // 让导航按钮显示出来
    }

    private void initViews() {
        final Button button = findViewById(R.id.verify_button);
        button.setText(getString(R.string.sign_next));
        button.setEnabled(false);
        mVerifyView = findViewById(R.id.verify_view);
        mVerifyView.setOnInputListener(new VerifyView.OnInputListener() {
            @Override
            public void onFinish(boolean isFinish) {
                button.setEnabled(isFinish);
            }
        });
        TextView account = findViewById(R.id.verify_account);
        UserDao userDao = new UserDao(this);
        User user = userDao.getUser();
        // Shows the stored masked phone, not the full number.
        account.setText(user.getSafePhone());
    }

    public void onReacquire(View view) {
        TimeoutTextView timeoutTextView = (TimeoutTextView) view;
        // Taps while the countdown runs are ignored; when it has expired, it restarts and a new
        // code is requested.
        if (timeoutTextView.isTimeout()) {
            timeoutTextView.resetTimer();
            HttpUtils.getInstance().userPhoneModify(new BaseCallback(this) {
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    super.onResponse(call, response);
                }
            });
        }
    }

    public void onCannotVerify(View view) {
        startActivity(new Intent(this, ChangeCannotVerifyActivity.class));
    }

    public void onStep(View view) {
        HttpUtils.getInstance().userPhoneModifyCheck(mVerifyView.getValues(), new BaseCallback(this) {

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // On success BaseCallback is skipped, so the response is closed here.
                if (response.isSuccessful()) {
                    response.close();
                    startActivity(new Intent(ChangePhoneVerifyOldActivity.this, BindPhoneActivity.class));
                } else {
                    clearVerifyView();
                    super.onResponse(call, response);
                }
            }
        });
    }

    /**
     * Runs from the network callback, so clearing the input and disabling the button is posted to
     * the UI thread.
     */
    private void clearVerifyView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mVerifyView.clear();
                findViewById(R.id.verify_button).setEnabled(false);
            }
        });
    }

}
