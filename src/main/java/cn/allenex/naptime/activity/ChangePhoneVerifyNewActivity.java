/*
 * Final step of changing the phone. The user types a code into VerifyView, and onStep checks it
 * either as a bind code for the "bindPhone" number or as a security code, depending on the
 * "codeBind" extra. The button is enabled only while VerifyView reports complete input. A failed
 * check clears the input and defers to BaseCallback. A passed check goes to onResponseSucc, which
 * updates the stored User, opens the next screen by region and shows a toast; network callbacks
 * run off the main thread, so UI changes are posted with runOnUiThread.
 */
package cn.allenex.naptime.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.allenex.naptime.R;
import cn.allenex.naptime.http.BaseCallback;
import cn.allenex.naptime.http.HttpUtils;
import cn.allenex.naptime.model.User;
import cn.allenex.naptime.persistence.UserDao;
import cn.allenex.naptime.setting.SettingManager;
import cn.allenex.naptime.view.TimeoutTextView;
import cn.allenex.naptime.view.VerifyView;

import com.growingio.android.sdk.agent.VdsAgent;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public class ChangePhoneVerifyNewActivity extends BaseToolbarActivity {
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
        button.setText(getString(R.string.sign_complete));
        // The activity_changeverify layout also serves ChangePhoneVerifyOldActivity; here its
        // cannot-verify link and description are hidden.
        findViewById(R.id.verify_cannot).setVisibility(View.GONE);
        findViewById(R.id.verify_description).setVisibility(View.GONE);
        button.setEnabled(false);
        mVerifyView = findViewById(R.id.verify_view);
        mVerifyView.setOnInputListener(new VerifyView.OnInputListener() {
            @Override
            public void onFinish(boolean isFinish) {
                button.setEnabled(isFinish);
            }
        });
        TextView account = findViewById(R.id.verify_account);
        String phone = getIntent().getStringExtra("bindPhone");
        account.setText(phone);
    }

    public void onReacquire(View view) {
        TimeoutTextView timeoutTextView = (TimeoutTextView) view;
        // Taps while the countdown runs do nothing; once it has expired, the timer restarts before
        // the new code is requested.
        if (timeoutTextView.isTimeout()) {
            timeoutTextView.resetTimer();
            // The same flag as in onStep: a bind code goes to the new number, a security code to
            // the account's own phone or e-mail.
            if (getIntent().getBooleanExtra("codeBind", false)) {
                String phone = getIntent().getStringExtra("bindPhone");
                HttpUtils.getInstance().userPhoneBind(phone, new BaseCallback(this) {
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        super.onResponse(call, response);
                    }
                });
            } else {
                HttpUtils.getInstance().userSecurity(new BaseCallback(this));
            }
        }
    }

    public void onStep(View view) {
        // Defaults to false when the extra is absent, which selects the security-code check.
        boolean codeBind = getIntent().getBooleanExtra("codeBind", false);
        if (codeBind) {
            final String phone = getIntent().getStringExtra("bindPhone");
            HttpUtils.getInstance().userPhoneBindCheck(phone, mVerifyView.getValues(),
                    new BaseCallback(this) {
                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // On failure the input is cleared before BaseCallback's own handling.
                            // On success super is not called; the response is closed here.
                            if (response.isSuccessful()) {
                                response.close();
                                onResponseSucc(phone, getString(R.string.phone_bind_succ));
                            } else {
                                clearVerifyView();
                                super.onResponse(call, response);
                            }
                        }
                    });
        } else {
            HttpUtils.getInstance().userSecurityCheck(mVerifyView.getValues(), new BaseCallback(this) {
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        response.close();
                        onResponseSucc(null, getString(R.string.phone_verify_succ));
                    } else {
                        clearVerifyView();
                        super.onResponse(call, response);
                    }
                }
            });
        }
    }

    /**
     * Called from network callbacks, so clearing the input and disabling the button is posted to
     * the UI thread; the button stays off until VerifyView reports complete input again.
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

    private void onResponseSucc(String phone, final String message) {
        UserDao userDao = new UserDao(this);
        User user = userDao.getUser();
        if (phone != null) {
            user.setPhone(phone);
            // Masks characters 3 to 6: 12345678901 becomes 123****8901; a phone shorter than 7
            // characters makes substring throw.
            user.setSafePhone(phone.substring(0, 3) + "****" + phone.substring(7));
        }
        // A non-empty phone, newly set or already stored, marks the phone verified; otherwise the
        // e-mail is marked verified.
        if (user.getPhone() != null && !user.getPhone().equals("")) {
            user.setPhoneVerified(true);
        } else {
            user.setEmailVerified(true);
        }
        // Saves the whole modified User through create once both fields and flags are set.
        userDao.create(user);
        // Mainland China accounts go to PhoneActivity, all others to AccountActivity.
        if (SettingManager.getInstance().isChinaMainland()) {
            startActivity(new Intent(ChangePhoneVerifyNewActivity.this, PhoneActivity.class));
        } else {
            startActivity(new Intent(ChangePhoneVerifyNewActivity.this, AccountActivity.class));
        }
        // The toast is posted because onResponseSucc is called from the network callback thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(ChangePhoneVerifyNewActivity.this, message, Toast.LENGTH_SHORT);
                VdsAgent.showToast(toast);
            }
        });
    }

}
