/*
 * Changes the account password. The finish button stays disabled until both the old and new fields
 * reach Constants.PASSWORD_MIN_LEN, and onStep sends both to the server. Each field's
 * SpecialTextWatcher runs its own afterTextChanged with RegexUtil.SPECIAL_FORPWD_PATTERN before
 * the button state is recomputed. On a successful response the stored user is cleared and
 * MainActivity opens, and every response is then passed on to BaseCallback.
 */
package cn.allenex.naptime.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.allenex.naptime.MainActivity;
import cn.allenex.naptime.Constants.Constants;
import cn.allenex.naptime.R;
import cn.allenex.naptime.http.BaseCallback;
import cn.allenex.naptime.http.HttpUtils;
import cn.allenex.naptime.setting.SettingManager;
import cn.allenex.naptime.utils.RegexUtil;
import cn.allenex.naptime.utils.SpecialTextWatcher;

import com.growingio.android.sdk.agent.VdsAgent;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public class ChangePasswordActivity extends BaseToolbarActivity {
    private EditText mOldPwd;
    private EditText mNewPwd;
    private Button mButton;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changepassword);
        initToolBar();
        initViews();
    }

    private void initToolBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.changepassword_title));// 设置title
        // 让导航按钮显示出来
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void initViews() {
        mOldPwd = findViewById(R.id.eidt_one);
        mNewPwd = findViewById(R.id.eidt_two);
        TextView mOldText = findViewById(R.id.eidt_one_description);
        TextView mNewText = findViewById(R.id.eidt_two_description);
        mOldText.setText(getString(R.string.changepassword_old));
        mNewText.setText(getString(R.string.changepassword_new));
        mButton = findViewById(R.id.comm_button);
        mButton.setText(getString(R.string.sign_complete));
        // Starts disabled because updateButtonState runs only after a text change.
        mButton.setEnabled(false);
        mOldPwd.addTextChangedListener(new SpecialTextWatcher(this, mOldPwd, RegexUtil.SPECIAL_FORPWD_PATTERN) {
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                updateButtonState();
            }
        });
        mNewPwd.addTextChangedListener(new SpecialTextWatcher(this, mNewPwd, RegexUtil.SPECIAL_FORPWD_PATTERN) {
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                updateButtonState();
            }
        });
    }

    /**
     * Both lengths must be at or above the minimum: for a minimum of N, lengths N and N−1 keep the
     * button disabled, N and N enable it.
     */
    private void updateButtonState() {
        if (mOldPwd.getText().length() >= Constants.PASSWORD_MIN_LEN && mNewPwd.getText().length() >= Constants.PASSWORD_MIN_LEN) {
            mButton.setEnabled(true);
        } else {
            mButton.setEnabled(false);
        }
    }

    /**
     * Reads both fields at tap time with no length check of its own, so short input is kept out
     * only by the disabled button.
     */
    public void onStep(View view) {
        HttpUtils.getInstance().passwordChange(mOldPwd.getText().toString(),
                mNewPwd.getText().toString(), new BaseCallback(this) {
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // OkHttp calls onResponse off the main thread, so the toast, the user
                        // clearing and the navigation are posted with runOnUiThread.
                        if (response.isSuccessful()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast toast = Toast.makeText(ChangePasswordActivity.this, getString(R.string.account_change_password_succ), Toast.LENGTH_SHORT);
                                    VdsAgent.showToast(toast);
                                    SettingManager.getInstance().clearUser();
                                    startActivity(new Intent(ChangePasswordActivity.this, MainActivity.class));
                                }
                            });
                        }
                        // Reached for failures too, after the success task has been posted, so
                        // BaseCallback's own handling sees every response.
                        super.onResponse(call, response);
                    }
                });
    }


}
