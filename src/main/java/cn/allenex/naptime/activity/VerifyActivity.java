/*
 * Verification-code screen reached with a "userInfo" extra, whose email, or else phone, is shown
 * as the account. The next button stays disabled until VerifyView reports a complete code.
 * Submitting checks the code through HttpUtils. On success it marks the stored user's phone or
 * email as verified and opens HomeActivity; on failure it clears the input. The back key is
 * ignored, so the user leaves only by verifying, skipping, or re-registering with the same user
 * data.
 */
package cn.allenex.naptime.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.allenex.naptime.MainActivity;
import cn.allenex.naptime.R;
import cn.allenex.naptime.http.BaseCallback;
import cn.allenex.naptime.http.HttpUtils;
import cn.allenex.naptime.model.User;
import cn.allenex.naptime.persistence.UserDao;
import cn.allenex.naptime.setting.SettingManager;
import cn.allenex.naptime.utils.ActivityManager;
import cn.allenex.naptime.view.TimeoutTextView;
import cn.allenex.naptime.view.VerifyView;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public class VerifyActivity extends BaseActivity {

    private VerifyView mVerifyView;
    private Button mButton;
    private TextView mAccount;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify);

        setHeader();
        initViews();
    }

    private void setHeader(){
        ((TextView) findViewById(R.id.sign_header_text)).setText(R.string.verify_head);
        findViewById(R.id.sign_header_image).setVisibility(View.GONE);
        findViewById(R.id.verify_account_err_layout).setVisibility(View.VISIBLE);
    }

    private void initViews(){
        mAccount = findViewById(R.id.verify_account);

        User user = getIntent().getParcelableExtra("userInfo");
        if(user != null){
            // Email is preferred; the phone is shown only when the email is null.
            String s = user.getEmail() == null ? user.getPhone() : user.getEmail();
            mAccount.setText(s);
        }

        mButton = findViewById(R.id.verify_button);
        mButton.setText(R.string.sign_next);
        // Stays disabled until the VerifyView listener reports that the input is finished.
        mButton.setEnabled(false);

        mVerifyView = findViewById(R.id.verify_view);
        mVerifyView.setOnInputListener(new VerifyView.OnInputListener() {
            @Override
            public void onFinish(boolean isFinish) {
                mButton.setEnabled(isFinish);
            }
        });
    }

    public void onRegister(View view){
        // 清空注册信息
        SettingManager.getInstance().clearUser();
        // 关闭除MainActivity外的所有页面
        ActivityManager.getInstance().finishActivitysExcept(MainActivity.class);

        // After the stored user is cleared and other screens are closed, registration starts again
        // with the same "userInfo" extra.
        Intent intent = new Intent(this, RegisterActivity.class);
        User user = getIntent().getParcelableExtra("userInfo");
        intent.putExtra("userInfo",user);

        startActivity(intent);
    }

    public void onReacquire(View v){
        TimeoutTextView view = (TimeoutTextView) v;
        // A new code is requested only after the countdown has run out; the timer restarts first,
        // and the response goes to BaseCallback's default handling.
        if(view.isTimeout()) {
            view.resetTimer();
            HttpUtils.getInstance().userSecurity(new BaseCallback(this) {
                @Override
                public void onResponse(final Call call, final Response response) throws IOException {
                    super.onResponse(call, response);
                }
            });
        }
    }

    public void onNotVerify(View view){
        startHomeActivity();
    }

    public void onStep(View view){
        HttpUtils httpUtils = HttpUtils.getInstance();
        httpUtils.userSecurityCheck(mVerifyView.getValues(),new BaseCallback(this){
            @Override
            public void onResponse(final Call call, final Response response) throws IOException {
                // On success, the stored user, or a new blank User if none exists, gets its phone
                // marked verified when it has a non-empty phone, and its email otherwise; it is
                // then saved before going home.
                if(response.isSuccessful()){
                    User user = new UserDao(VerifyActivity.this).getUser();
                    if(user == null)
                        user = new User();
                    if(user.getPhone() != null && !user.getPhone().equals(""))
                        user.setPhoneVerified(true);
                    else
                        user.setEmailVerified(true);
                    new UserDao(VerifyActivity.this).updateUser(user);
                    startHomeActivity();
                }else{
                    // On failure the entered code is cleared and the button disabled before
                    // BaseCallback's default handling runs.
                    clearVerifyView();
                    super.onResponse(call, response);
                }

            }
        });
    }

    private void startHomeActivity(){
        // 进入HomeActivity
        startActivity(new Intent(this, HomeActivity.class).putExtra("needReset",true));
    }

    // 重写此方法禁用后退按钮
    @Override
    public void onBackPressed() {
    }

    private void clearVerifyView(){
        // Posted to the UI thread because it is called from the network response callback, which
        // is not guaranteed to run on the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mVerifyView.clear();
                Button button = findViewById(R.id.verify_button);
                button.setEnabled(false);
            }
        });
    }

}
