/*
 * Final step of a password reset: takes the account and verification code from the intent, lets
 * the user type a new password, and on submit runs a chain of HTTP calls. passwordReset comes
 * first, then authToken with the new password, whose result is saved through UserDao, then
 * getUserInfoSelf. If the user's server endpoint differs from the stored host, the host is
 * switched and authToken runs again against it before signIn. signIn stores the user and host,
 * then opens HomeActivity with a needReset flag; dialog, toast and navigation work is posted
 * through runOnUiThread so the callbacks can call it.
 */
package cn.allenex.naptime.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.allenex.naptime.Application;
import cn.allenex.naptime.Constants.Constants;
import cn.allenex.naptime.R;
import cn.allenex.naptime.http.BaseCallback;
import cn.allenex.naptime.http.HttpUtils;
import cn.allenex.naptime.model.User;
import cn.allenex.naptime.persistence.UserDao;
import cn.allenex.naptime.setting.SettingManager;
import cn.allenex.naptime.utils.RegexUtil;
import cn.allenex.naptime.utils.SpecialTextWatcher;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.orhanobut.logger.Logger;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public class ResetActivity extends BaseActivity {
    private EditText mPassword;
    private Button mButton;
    /**
     * Read once from the intent in initViews, together with mCode; null if the extra is missing.
     */
    private String mAccount;
    private String mCode;
    /**
     * Assigned inside a runOnUiThread task in showDialog; dismissDialog checks it for null in case
     * it was never shown.
     */
    private Dialog mDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset);
        setHeader();
        initViews();
    }

    private void setHeader() {
        TextView text = findViewById(R.id.sign_header_text);
        text.setText(R.string.reset_header);
    }

    private void initViews() {
        Intent intent = getIntent();
        mAccount = intent.getStringExtra("account");
        mCode = intent.getStringExtra("code");

        mButton = findViewById(R.id.reset_button);
        mPassword = findViewById(R.id.reset_password);
        // Stays disabled until the password reaches the minimum length.
        mButton.setEnabled(false);
        mPassword.addTextChangedListener(new SpecialTextWatcher(this, mPassword, RegexUtil.SPECIAL_FORPWD_PATTERN) {
            @Override
            public void afterTextChanged(Editable s) {
                // The parent watcher runs first, then the button state is checked against the
                // resulting text.
                super.afterTextChanged(s);
                updateButtonState();
            }
        });
    }

    private void updateButtonState() {
        // The button is enabled only when the length reaches Constants.PASSWORD_MIN_LEN; any
        // shorter text, including empty, disables it.
        if (mPassword.getText() == null || mPassword.getText().length() < Constants.PASSWORD_MIN_LEN) {
            mButton.setEnabled(false);
        } else {
            mButton.setEnabled(true);
        }
    }

    public void onBack(View view) {
        finish();
    }


    private void showDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Empty title; the message reuses the login progress string.
                mDialog = ProgressDialog.show(ResetActivity.this, "", getString(R.string.dialog_logining));
            }
        });
    }

    private void dismissDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mDialog != null) {
                    mDialog.dismiss();
                }
            }
        });
    }

    public void onStep(View view) {
        final HttpUtils httpUtils = HttpUtils.getInstance();
        final String account = mAccount;
        // Account and password are copied into finals before the request, so the nested callbacks
        // all use the values present at submit time.
        final String password = mPassword.getText().toString();
        httpUtils.passwordReset(account, password, mCode, new BaseCallback(this) {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The progress dialog appears only after the reset succeeds; a failed reset goes
                // straight to the parent callback.
                if (response.isSuccessful()) {
                    showDialog();
                    // Logs in with the new password to obtain a token pair.
                    httpUtils.authToken(account, password, new BaseCallback(ResetActivity.this) {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            super.onFailure(call, e);
                            dismissDialog();
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            if (response.isSuccessful()) {
                                final UserDao userDao = new UserDao(ResetActivity.this);
                                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
                                // The body can be read only once; this parsed object is kept so
                                // its token and refresh token can be copied onto the full user
                                // later.
                                final User httpResult = gson.fromJson(response.body().string(), User.class);
                                userDao.create(httpResult);
                                Logger.d("auth token received");
                                httpUtils.getUserInfoSelf(new BaseCallback(ResetActivity.this) {
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        super.onFailure(call, e);
                                        dismissDialog();
                                    }

                                    @Override
                                    public void onResponse(Call call, Response response) throws IOException {
                                        // Dismissed first, so the dialog closes whatever this
                                        // response turns out to be.
                                        dismissDialog();
                                        if (response.isSuccessful()) {
                                            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
                                            final User user = gson.fromJson(response.body().string(), User.class);
                                            // The profile from getUserInfoSelf is combined with
                                            // the token pair from the auth call and the account
                                            // typed earlier.
                                            user.setToken(httpResult.getToken());
                                            user.setRefreshToken(httpResult.getRefreshToken());
                                            // The account string decides the field: a match for
                                            // RegexUtil.isPhone sets the phone, anything else is
                                            // stored as the email.
                                            if (RegexUtil.isPhone(account)) {
                                                user.setPhone(account);
                                            } else {
                                                user.setEmail(account);
                                            }

                                            // If the user's server differs from the current host,
                                            // the host is switched and the user logs in again so
                                            // the tokens come from that server; otherwise the
                                            // tokens already held are used.
                                            if (!user.getServer().getEndpoint().equals(SettingManager.getInstance().getHost())) {
                                                SettingManager.getInstance().setHost(user.getServer().getEndpoint(), user.getServer().getName());
                                                httpUtils.authToken(account, password, new BaseCallback(ResetActivity.this) {
                                                    @Override
                                                    public void onResponse(Call call, Response response) throws IOException {
                                                        if (response.isSuccessful()) {
                                                            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
                                                            final User httpResult = gson.fromJson(response.body().string(), User.class);
                                                            // Overwrites the first server's tokens on the same
                                                            // user object built in the outer callback.
                                                            user.setToken(httpResult.getToken());
                                                            user.setRefreshToken(httpResult.getRefreshToken());
                                                            signIn(user);
                                                        }
                                                        super.onResponse(call, response);
                                                    }
                                                });
                                            } else {
                                                signIn(user);
                                            }
                                        }
                                        super.onResponse(call, response);
                                    }
                                });
                            } else {
                                dismissDialog();
                                // Closes the unread body of a failed auth response.
                                response.close();
                            }
                        }
                    });
                }
                super.onResponse(call, response);
            }
        });
    }

    /**
     * Called from network callbacks: user, host and user id are saved first, then the toast and
     * navigation are posted to the UI thread, the toast using the application context.
     */
    private void signIn(final User user) {
        UserDao userDao = new UserDao(this);
        userDao.create(user);
        // Written again even when unchanged; in the server-switch case it repeats the earlier
        // setHost with the same values.
        SettingManager.getInstance().setHost(user.getServer().getEndpoint(), user.getServer().getName());
        SettingManager.getInstance().setUser(user.getUserID());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(Application.getInstance(), getString(R.string.toast_sign_succ), Toast.LENGTH_SHORT).show();
                startHomeActivity();
            }
        });
    }

    private void startHomeActivity() {
        // This activity is not finished here; HomeActivity receives needReset as true.
        startActivity(new Intent(this, HomeActivity.class).putExtra("needReset", true));
    }
}
