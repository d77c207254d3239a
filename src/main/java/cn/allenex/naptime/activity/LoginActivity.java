/*
 * Signs a user in with a phone number or email and a password, or hands off to WeChat, Weibo or QQ
 * sign-in. onSignIn checks the account format, shows a progress dialog and requests a token. On
 * success it saves the token user, fetches the full profile and copies the tokens and account onto
 * it; if the profile names a different server endpoint, it switches the host and requests a token
 * again before finishing. signIn saves the merged user, records host and user id in SettingManager
 * and opens HomeActivity. Network callbacks touch the UI only through runOnUiThread.
 */
package cn.allenex.naptime.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.allenex.naptime.Application;
import cn.allenex.naptime.Constants.Constants;
import cn.allenex.naptime.R;
import cn.allenex.naptime.http.BaseCallback;
import cn.allenex.naptime.http.HttpMessage;
import cn.allenex.naptime.http.HttpUtils;
import cn.allenex.naptime.model.User;
import cn.allenex.naptime.persistence.UserDao;
import cn.allenex.naptime.qqapi.QQApiManager;
import cn.allenex.naptime.setting.SettingManager;
import cn.allenex.naptime.thirdparty.GrowingIOManager;
import cn.allenex.naptime.utils.DefTextWatcher;
import cn.allenex.naptime.utils.RegexUtil;
import cn.allenex.naptime.utils.SpecialTextWatcher;
import cn.allenex.naptime.view.ClickableImageView;
import cn.allenex.naptime.wbapi.WBApiMananger;
import cn.allenex.naptime.wxapi.WXApiManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.orhanobut.logger.Logger;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public class LoginActivity extends BaseActivity {

    private View mAccountLayout;
    private View mPasswordLayout;
    private EditText mAccount;
    private EditText mPassword;
    private Button mButton;

    /**
     * Set only once Weibo sign-in has been started from this screen; onActivityResult forwards
     * results to it while it is non-null.
     */
    private SsoHandler mSsoHandler;

    /**
     * Plays the same role for QQ sign-in: the listener that Tencent.onActivityResultData delivers
     * the result to.
     */
    private IUiListener mIUiListener;

    /**
     * Created by showDialog and dismissed by dismissDialog; both post to the UI thread, so they
     * can be called from network callbacks.
     */
    private Dialog mDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_cn);
        setHeader();
        initViews();
    }

    private void setHeader() {
        ImageView back = findViewById(R.id.sign_header_image);
        back.setImageResource(R.mipmap.ic_close);
        TextView textView = findViewById(R.id.sign_header_text);
        textView.setText(R.string.sign_sign_in);
    }

    private void initViews() {
        mAccountLayout = findViewById(R.id.sign_account_layout);
        mPasswordLayout = findViewById(R.id.sign_password_layout);
        mAccount = findViewById(R.id.sign_account);
        mPassword = findViewById(R.id.sign_password);
        mButton = findViewById(R.id.sign_button);

        // Starts disabled; updateButtonState is the only place that enables it, once both fields
        // pass its checks.
        mButton.setEnabled(false);
        // SpecialTextWatcher gets the password field and a RegexUtil pattern; after its own
        // handling, the button state is recalculated on every edit.
        mPassword.addTextChangedListener(new SpecialTextWatcher(this, mPassword, RegexUtil.SPECIAL_FORPWD_PATTERN) {
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                updateButtonState();
            }
        });

        // Prefills the account passed in the "account" extra and moves the cursor to its end. The
        // account watcher is attached only below, so this prefill does not run updateButtonState
        // and the button stays disabled until an edit.
        mAccount.setText(getIntent().getStringExtra("account"));
        mAccount.setSelection(mAccount.length());
        mAccount.addTextChangedListener(new DefTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                // Clears any warning background that onSignIn set once the user edits the account.
                mAccountLayout.setBackground(getResources().getDrawable(R.drawable.shape_input));
                updateButtonState();
            }
        });
        mAccount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mAccountLayout.setBackground(getResources().getDrawable(R.drawable.shape_input));
                }
            }
        });
        mPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mPasswordLayout.setBackground(getResources().getDrawable(R.drawable.shape_input));
                }
            }
        });

        ClickableImageView eye = findViewById(R.id.sign_clickableimage);
        eye.setOnCheckedChangedListener(new ClickableImageView.OnCheckedChangedListener() {
            @Override
            public void onChanged(boolean isChecked) {
                // 点击眼睛图标显示or隐藏密码
                if (isChecked) {
                    // HideReturnsTransformationMethod shows the password as plain text; switching
                    // the method moves the cursor, which is why the selection is reset to the end
                    // afterwards.
                    mPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    mPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                mPassword.setSelection(mPassword.length());
            }
        });
    }

    /**
     * Also restores the normal password background. The button is enabled only when the account is
     * non-empty and the password has at least Constants.PASSWORD_MIN_LEN characters; account
     * format is not checked here but in onSignIn.
     */
    private void updateButtonState() {
        mPasswordLayout.setBackground(getResources().getDrawable(R.drawable.shape_input));
        if (mAccount.getText() == null || "".equals(mAccount.getText().toString()) ||
                mPassword.getText() == null || mPassword.getText().length() < Constants.PASSWORD_MIN_LEN) {
            mButton.setEnabled(false);
        } else {
            mButton.setEnabled(true);
        }
    }

    private boolean isAccountAvailable() {
        // The account passes if it matches either the phone rule or the email rule of RegexUtil.
        return RegexUtil.isPhone(mAccount.getText().toString()) || RegexUtil.isEmail(mAccount.getText().toString());
    }

    private void showDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDialog = ProgressDialog.show(LoginActivity.this, "", getString(R.string.dialog_logining));
            }
        });
    }

    private void dismissDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Guards the case where no dialog was ever shown.
                if (mDialog != null) {
                    mDialog.dismiss();
                }
            }
        });
    }

    public void onSignIn(View view) {
        // An invalid format shows a toast and the warning background and sends no request.
        if (!isAccountAvailable()) {
            Toast.makeText(this, getString(R.string.toast_account_invalid), Toast.LENGTH_SHORT).show();
            mAccountLayout.setBackground(getResources().getDrawable(R.drawable.shape_input_warning));
        } else {
            showDialog();
            final String account = mAccount.getText().toString();
            final String password = mPassword.getText().toString();
            final HttpUtils httpUtils = HttpUtils.getInstance();
            // First request exchanges account and password for a token. On failure, BaseCallback's
            // own handling runs first and then the dialog is closed.
            httpUtils.authToken(account, password, new BaseCallback(this) {
                @Override
                public void onFailure(Call call, IOException e) {
                    super.onFailure(call, e);
                    dismissDialog();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is parsed as a User carrying the token fields, with dates in the
                    // yyyy-MM-dd format, and is saved through UserDao before the profile request
                    // is made.
                    if (response.isSuccessful()) {
                        final UserDao userDao = new UserDao(LoginActivity.this);
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
                        final User httpResult = gson.fromJson(response.body().string(), User.class);
                        userDao.create(httpResult);
                        Logger.d(httpResult);
                        // Second request fetches the signed-in user's profile; the tokens from the
                        // first response are copied onto it below.
                        httpUtils.getUserInfoSelf(new BaseCallback(LoginActivity.this) {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                super.onFailure(call, e);
                                dismissDialog();
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                dismissDialog();
                                if (response.isSuccessful()) {
                                    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
                                    final User user = gson.fromJson(response.body().string(), User.class);
                                    user.setToken(httpResult.getToken());
                                    user.setRefreshToken(httpResult.getRefreshToken());
                                    // The typed account is stored as a phone number if it matches
                                    // the phone rule, otherwise as an email, since
                                    // isAccountAvailable already required one of the two.
                                    if (RegexUtil.isPhone(account)) {
                                        user.setPhone(account);
                                    } else {
                                        user.setEmail(account);
                                    }
                                    // When the profile's server endpoint differs from the current
                                    // host, the host is switched and a token is requested again
                                    // against it, and signIn runs only once that new token
                                    // arrives. A failed or unsuccessful re-request gets only
                                    // BaseCallback's handling, so no sign-in happens.
                                    if (!user.getServer().getEndpoint().equals(SettingManager.getInstance().getHost())) {
                                        SettingManager.getInstance().setHost(user.getServer().getEndpoint(),
                                                user.getServer().getName());
                                        httpUtils.authToken(account, password, new BaseCallback(LoginActivity.this) {
                                            @Override
                                            public void onResponse(Call call, Response response) throws IOException {
                                                if (response.isSuccessful()) {
                                                    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
                                                    User httpResult = gson.fromJson(response.body().string(), User.class);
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
                                    // Runs as soon as the profile arrives, before any re-request
                                    // against a new host has finished.
                                    GrowingIOManager.uploadCS(user);
                                }
                                super.onResponse(call, response);
                            }
                        });
                    } else {
                        dismissDialog();
                        // In the error branch, the body is read as a HttpMessage and its message
                        // is shown in a toast on the UI thread; the response is then closed here.
                        final HttpMessage httpMessage = new Gson().fromJson(response.body().string(), HttpMessage.class);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String msg = httpMessage.getMessage();
                                Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_SHORT).show();
                            }
                        });
                        response.close();
                    }
                }
            });
        }
    }

    /**
     * Saves the merged user again, now with profile fields and the final tokens. It then stores
     * its server endpoint, server name and user id in SettingManager, and shows a success toast
     * and opens HomeActivity on the UI thread.
     */
    private void signIn(final User user) {
        UserDao userDao = new UserDao(this);
        userDao.create(user);
        SettingManager.getInstance().setHost(user.getServer().getEndpoint(),
                user.getServer().getName());
        SettingManager.getInstance().setUser(user.getUserID());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The toast uses the application context rather than this activity.
                Toast.makeText(Application.getInstance(), getString(R.string.toast_sign_succ),
                        Toast.LENGTH_SHORT).show();
                startHomeActivity();
            }
        });
    }

    private void startHomeActivity() {
        // HomeActivity receives the extra "needReset" set to true.
        startActivity(new Intent(this, HomeActivity.class).putExtra("needReset", true));
    }

    public void onForgetPassword(View view) {
        Intent intent = new Intent(this, ForgetActivity.class);
        // Passes the typed account under the same "account" key that this screen reads its own
        // prefill from.
        intent.putExtra("account", mAccount.getText().toString());
        startActivity(intent);
    }

    public void onBack(View view) {
        finish();
    }


    // 微信登录
    public void onSignInWithWechat(View view) {
        WXApiManager.getInstance(this).signIn();
    }

    // 微博登录
    public void onSignInWithWeibo(View view) {
        WBApiMananger mananger = WBApiMananger.getInstance();
        mananger.signIn(this);
        // The SSO handler is fetched after sign-in starts and kept for onActivityResult.
        mSsoHandler = mananger.getSsoHandler();
    }

    // QQ登录
    public void onSignInWithTencent(View view) {
        QQApiManager qqApiManager = QQApiManager.getInstance(this);
        qqApiManager.signIn(this);
        // Kept so onActivityResult can hand the QQ result to it.
        mIUiListener = qqApiManager.getAuthListener();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mSsoHandler != null) {
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }

        if (mIUiListener != null) {
            Tencent.onActivityResultData(requestCode, resultCode, data, mIUiListener);
        }
    }
}
