/*
 * First step of a password reset: shows the account from the intent, collects a code in VerifyView
 * and checks it with the server. The next button is enabled only while VerifyView reports complete
 * input. On success the account and code go to ResetActivity; on failure the input is cleared and
 * the button disabled. onReacquire requests a new code through passwordForget, but only once the
 * timer has run out.
 */
package cn.allenex.naptime.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.allenex.naptime.R;
import cn.allenex.naptime.http.BaseCallback;
import cn.allenex.naptime.http.HttpUtils;
import cn.allenex.naptime.view.TimeoutTextView;
import cn.allenex.naptime.view.VerifyView;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public class ResetVerifyActivity extends BaseActivity {
    private VerifyView mVerifyView;
    private TextView mAccount;
    private Button mButton;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify);
        setHeader();
        initViews();
    }

    private void setHeader() {
        TextView text = findViewById(R.id.sign_header_text);
        text.setText(R.string.reset_password_verify);
    }

    private void initViews() {
        mAccount = findViewById(R.id.verify_account);
        // This text is read back later as the account for every request on this screen.
        mAccount.setText(getIntent().getStringExtra("account"));
        findViewById(R.id.verify_not).setVisibility(View.GONE);

        mButton = findViewById(R.id.verify_button);
        mButton.setText(R.string.sign_next);
        mButton.setEnabled(false);
        mVerifyView = findViewById(R.id.verify_view);
        mVerifyView.setOnInputListener(new VerifyView.OnInputListener() {
            @Override
            public void onFinish(boolean isFinish) {
                // Enables or disables the button both ways as input becomes complete or
                // incomplete.
                mButton.setEnabled(isFinish);
            }
        });
    }

    public void onReacquire(View view) {
        TimeoutTextView textView = (TimeoutTextView) view;
        // Taps before the timeout do nothing; the timer is restarted before the request, so a
        // second tap right after cannot send again.
        if (textView.isTimeout()) {
            textView.resetTimer();
            HttpUtils httpUtils = HttpUtils.getInstance();
            String account = mAccount.getText().toString();
            httpUtils.passwordForget(account, new BaseCallback(ResetVerifyActivity.this) {
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    super.onResponse(call, response);
                }
            });
        }
    }

    public void onStep(View view) {
        HttpUtils httpUtils = HttpUtils.getInstance();
        String account = mAccount.getText().toString();
        httpUtils.passwordSecurityVerify(account, mVerifyView.getValues(), new BaseCallback(ResetVerifyActivity.this) {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // The body is closed unread, and the parent callback is skipped on success.
                    response.close();
                    startResetActivity();
                } else {
                    // Posted to the UI thread because it is called from the network callback.
                    clearVerifyView();
                    super.onResponse(call, response);
                }
            }
        });
    }
    private void startResetActivity() {
        Intent intent = new Intent(this, ResetActivity.class);
        intent.putExtra("account", mAccount.getText().toString());
        // Read again from VerifyView, which still holds the verified code because only a failure
        // clears it.
        intent.putExtra("code", mVerifyView.getValues());
        startActivity(intent);
    }


    public void onBack(View view) {
        finish();
    }

    private void clearVerifyView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mVerifyView.clear();
                // Looks the button up by id again; it is the same view held in mButton.
                Button button = findViewById(R.id.verify_button);
                button.setEnabled(false);
            }
        });
    }

}
