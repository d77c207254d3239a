/*
 * Shows whether the stored user's phone or email is bound and verified, and sends taps to the
 * matching binding or verification screen. The user is read from UserDao in both onResume and
 * onPhoneBind, so the screen and each tap reflect the current stored record. Both paths branch on
 * SettingManager.isChinaMainland: mainland users get a phone row plus an email row, while other
 * users get the phone row reused for email. For a contact that is present but unverified, a
 * userSecurity request must succeed before ChangePhoneVerifyNewActivity opens.
 */
package cn.allenex.naptime.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.allenex.naptime.Constants.ExtraKey;
import cn.allenex.naptime.R;
import cn.allenex.naptime.http.BaseCallback;
import cn.allenex.naptime.http.HttpUtils;
import cn.allenex.naptime.model.User;
import cn.allenex.naptime.persistence.UserDao;
import cn.allenex.naptime.setting.SettingManager;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public class AccountActivity extends BaseToolbarActivity {

    /**
     * Read again in both initViews and onPhoneBind, so a tap acts on the record as stored now, not
     * as it was when the screen resumed.
     */
    private User mUser;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        initToolBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Built in onResume rather than onCreate, so changes made on a binding screen show on
        // return.
        initViews();
    }

    private void initToolBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.account_title));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void initViews() {
        mUser = new UserDao(this).getUser();

        String phone = mUser.getPhone();
        String email = mUser.getEmail();

        if (SettingManager.getInstance().isChinaMainland()) {

            // The mainland states are: verified shows the bound view; unverified with a null or ""
            // phone shows the not-bound text; unverified with a phone shows the not-verified text.
            if (mUser.isPhoneVerified()) {
                findViewById(R.id.phone_not_bind).setVisibility(View.GONE);
                findViewById(R.id.phone_bind).setVisibility(View.VISIBLE);
            } else {
                TextView notBind = findViewById(R.id.phone_not_bind);
                notBind.setVisibility(View.VISIBLE);
                findViewById(R.id.phone_bind).setVisibility(View.GONE);

                if (phone == null || phone.equals("")) {
                    notBind.setText(R.string.set_tip_not_binded_button);
                } else {
                    notBind.setText(R.string.set_tip_not_verified_button);
                }
            }

            // A null or "" email hides the email row; otherwise the row shows getSafeEmail, not
            // the raw address.
            if (email == null || email.equals("")) {
                findViewById(R.id.account_other).setVisibility(View.GONE);
            } else {
                TextView emailText = findViewById(R.id.account_email);
                emailText.setText(mUser.getSafeEmail());
            }

        } else {

            // Outside the mainland, the phone row is reused for email: its icon and text are
            // swapped, and the phone title and the separate email row are hidden.
            findViewById(R.id.account_phone_title).setVisibility(View.GONE);
            findViewById(R.id.account_other).setVisibility(View.GONE);

            ImageView phoneImage = findViewById(R.id.account_phone_image);
            phoneImage.setImageResource(R.mipmap.ic_account_email);
            TextView textView = findViewById(R.id.account_phone);
            textView.setText(mUser.getSafeEmail());
            if (mUser.isEmailVerified()) {
                findViewById(R.id.phone_not_bind).setVisibility(View.GONE);
                findViewById(R.id.phone_bind).setVisibility(View.VISIBLE);
                findViewById(R.id.phone_bind_in).setVisibility(View.GONE);
                // Once the email is verified, phone_bind_in is hidden and the row stops taking
                // clicks.
                findViewById(R.id.account_bind_layout).setClickable(false);
            } else {
                TextView notBind = findViewById(R.id.phone_not_bind);
                notBind.setVisibility(View.VISIBLE);
                findViewById(R.id.phone_bind).setVisibility(View.GONE);
                notBind.setText(R.string.set_tip_not_verified_button);
            }

        }
    }

    public void onPhoneBind(View view) {

        mUser = new UserDao(this).getUser();

        String phone = mUser.getPhone();

        if (SettingManager.getInstance().isChinaMainland()) {

            // Branches are checked in order: verified opens PhoneActivity, a null or "" phone
            // opens BindPhoneActivity, and any other phone needs a server check first.
            if (mUser.isPhoneVerified()) {
                startActivity(new Intent(this, PhoneActivity.class));
            } else if (phone == null || phone.equals("")) {

                startActivity(new Intent(this, BindPhoneActivity.class));
            } else {

                // The next screen opens only when the HTTP status is successful. super.onResponse
                // runs either way, so BaseCallback still handles every response.
                HttpUtils.getInstance().userSecurity(new BaseCallback(this) {
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.isSuccessful()) {
                            startActivity(new Intent(AccountActivity.this, ChangePhoneVerifyNewActivity.class).putExtra(ExtraKey.BIND_PHONE, phone));
                        }
                        super.onResponse(call, response);
                    }
                });
            }

        } else {

            String email = mUser.getEmail();
            // A verified email, or a null or "" one, makes the tap do nothing; only an unverified,
            // non-empty email starts the check.
            if (!mUser.isEmailVerified()) {
                if (email != null && !email.equals("")) {

                    HttpUtils.getInstance().userSecurity(new BaseCallback(this) {

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            if (response.isSuccessful()) {
                                // The email goes under the BIND_PHONE key to the same screen the
                                // phone flow uses.
                                startActivity(new Intent(AccountActivity.this, ChangePhoneVerifyNewActivity.class).putExtra(ExtraKey.BIND_PHONE, email));
                            }
                            super.onResponse(call, response);
                        }
                    });


                }
            }

        }
    }

    /**
     * Unlike onPhoneBind, this has no region branch and opens ChangePasswordActivity directly.
     */
    public void onChangePassword(View view) {
        startActivity(new Intent(this, ChangePasswordActivity.class));
    }
}
