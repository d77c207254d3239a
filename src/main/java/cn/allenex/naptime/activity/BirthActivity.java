/*
 * Registration step that asks for birth year and month on two TimeRuler controls, working on the
 * User passed in the userInfo extra. Gaining focus sets the rulers from that user's birth date, or
 * from defaults. onStep chains three requests: register, then fetch tokens with the phone or email
 * and password, then load the user's own profile. Each step starts only after the previous one
 * succeeds, and the UserDao record is written before registering, after the tokens arrive and
 * after the profile loads. On full success the server host is saved, the security request is sent
 * and VerifyActivity opens.
 */
package cn.allenex.naptime.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import cn.allenex.naptime.Constants.Constants;
import cn.allenex.naptime.R;
import cn.allenex.naptime.http.BaseCallback;
import cn.allenex.naptime.http.HttpUtils;
import cn.allenex.naptime.model.User;
import cn.allenex.naptime.persistence.UserDao;
import cn.allenex.naptime.setting.SettingManager;
import cn.allenex.naptime.thirdparty.GrowingIOManager;
import cn.allenex.naptime.view.TimeRuler;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.orhanobut.logger.Logger;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import okhttp3.Call;
import okhttp3.Response;

public class BirthActivity extends BaseActivity {
    private TimeRuler mYear;
    private TimeRuler mMonth;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_birth);
        setHeader();
        initViews();
    }
    private void setHeader() {
        ((TextView)findViewById(R.id.sign_header_text)).setText(R.string.regi_question_birth);
    }
    private void initViews() {
        mYear = findViewById(R.id.time_year);
        mMonth = findViewById(R.id.time_month);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Copies the rulers' current values onto the User read from the extra each time the screen
        // pauses.
        User user = getIntent().getParcelableExtra("userInfo");
        user.setBirth(mYear.getValue(), mMonth.getValue());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on every focus gain, so returning to the window sets the rulers again from the
        // extra's birth date, or from the defaults if none is set.
        if(hasFocus) {
            User user = getIntent().getParcelableExtra("userInfo");
            if(null != user) {
                Date birth = user.getBirth();
                int year = Constants.BIRTH_YEAR_DEF;
                // Calendar months count from 0, so the default 5 shows as 6 on the month ruler. A
                // March birth gives MONTH 2 and a ruler value of 3.
                int month = 5;
                if(null != birth) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(birth);
                    year = calendar.get(Calendar.YEAR);
                    month = calendar.get(Calendar.MONTH);
                }
                mYear.setValueTo(year);
                mMonth.setValueTo(month + 1);
            }
        }
    }

    public void onBack(View view) {
        finish();
    }

    public void onStep(View view) {
        // The dialog is dismissed on every ending path: a failed or rejected registration, a
        // failed or rejected token request, and any outcome of the profile request.
        final ProgressDialog dialog = ProgressDialog.show(BirthActivity.this, "", getString(R.string.dialog_register));
        final UserDao userDao = new UserDao(BirthActivity.this);
        final User user = getIntent().getParcelableExtra("userInfo");
        // The birth is taken from the rulers here, so the request carries the current selection.
        user.setBirth(mYear.getValue(), mMonth.getValue());
        // The user is stored locally before any network call is made.
        userDao.create(user);
        final HttpUtils httpUtils = HttpUtils.getInstance();
        httpUtils.userRegister(user, SettingManager.getInstance().getServerName(), new BaseCallback(BirthActivity.this) {
            @Override
            public void onFailure(Call call, IOException e) {
                super.onFailure(call, e);
                dialog.dismiss();
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    Gson gson = new GsonBuilder()
                            .setDateFormat("yyyy-MM-dd")
                            .create();
                    User userInfo = gson.fromJson(response.body().string(),
                            User.class);
                    user.setUserID(userInfo.getUserID());
                    // The phone is used if present; otherwise the email identifies the user for
                    // the token request.
                    String identification = null == user.getPhone() ? user.getEmail() : user.getPhone();
                    httpUtils.authToken(identification, user.getPassword(), new BaseCallback(BirthActivity.this) {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            super.onFailure(call, e);
                            dialog.dismiss();
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            if (response.isSuccessful()) {
                                Gson gson = new GsonBuilder()
                                        .setDateFormat("yyyy-MM-dd")
                                        .create();
                                User userInfo = gson.fromJson(response.body().string(),
                                        User.class);
                                user.setToken(userInfo.getToken());
                                user.setRefreshToken(userInfo.getRefreshToken());
                                // Signed in with the tokens, the password is kept no longer.
                                user.setPassword(null);
                                userDao.create(user);
                                Logger.d("user = " + user);
                                // Third request, made only after the tokens have been stored. It
                                // fills in the verification fields.
                                httpUtils.getUserInfoSelf(new BaseCallback(BirthActivity.this) {
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        super.onFailure(call, e);
                                        dialog.dismiss();
                                    }

                                    @Override
                                    public void onResponse(Call call, Response response) throws IOException {
                                        // Dismissed first, so the dialog closes whatever the
                                        // status of the profile response.
                                        dialog.dismiss();
                                        if(response.isSuccessful()) {
                                            Gson gson = new GsonBuilder()
                                                    .setDateFormat("yyyy-MM-dd")
                                                    .create();
                                            User userInfo = gson.fromJson(response.body().string(),
                                                    User.class);
                                            user.setSafeEmail(userInfo.getSafeEmail());
                                            user.setSafePhone(userInfo.getSafePhone());
                                            user.setEmailVerified(userInfo.isEmailVerified());
                                            user.setPhoneVerified(userInfo.isPhoneVerified());
                                            userDao.create(user);
                                            // Saves the endpoint and name of the server reported
                                            // in the profile.
                                            SettingManager.getInstance().setHost(userInfo.getServer().getEndpoint(), userInfo.getServer().getName());
                                            startVerifyActivity(user);
                                            GrowingIOManager.uploadCS(user);
                                        }
                                        super.onResponse(call, response);
                                    }
                                });
                            } else {
                                dialog.dismiss();
                                super.onResponse(call, response);
                            }
                        }
                    });

                } else {
                    dialog.dismiss();
                }
                // Base handling runs for the registration response whether or not it succeeded.
                super.onResponse(call, response);
            }
        });
    }
    /**
     * Sends the security request without waiting for its result, stores the user id as the current
     * user, then opens VerifyActivity with the full User.
     */
    private void startVerifyActivity(final User userInfo) {
        HttpUtils.getInstance().userSecurity(new BaseCallback(this) {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                super.onResponse(call, response);
            }
        });
        SettingManager.getInstance().setUser(userInfo.getUserID());
        Intent intent = new Intent(this, VerifyActivity.class);
        intent.putExtra("userInfo", userInfo);
        startActivity(intent);
    }
}
