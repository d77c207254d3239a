/*
 * Collects a name, an account and a password for sign-up, checks the account with the server, and
 * hands the entered data on to GenderActivity. The layout decides the mode. With a phone field,
 * the account is the phone number and the name is one field; otherwise the account is the e-mail.
 * Watchers on the inputs call updateButtonState, which enables the step button only when a name,
 * an account and a long enough password are present. onStep then checks the account format through
 * the Account helper and calls userCheck. A successful response means the account already exists
 * and is flagged; any other response moves on.
 */
package cn.allenex.naptime.activity;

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
import android.widget.Toast;

import cn.allenex.naptime.Constants.Constants;
import cn.allenex.naptime.R;
import cn.allenex.naptime.http.BaseCallback;
import cn.allenex.naptime.http.HttpUtils;
import cn.allenex.naptime.model.User;
import cn.allenex.naptime.utils.DefTextWatcher;
import cn.allenex.naptime.utils.RegexUtil;
import cn.allenex.naptime.utils.SpecialTextWatcher;
import cn.allenex.naptime.view.ClickableImageView;

import com.growingio.android.sdk.agent.VdsAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

public class RegisterActivity extends BaseActivity {

    private EditText mName;
    private EditText mPassword;
    private EditText mFirstName;
    private EditText mLastName;
    private EditText mPhone;
    private EditText mEmail;
    private Button mButton;
    private View mAccountLayout;

    /**
     * Wraps the name fields, the account field and its format check, so the rest of the activity
     * reads them the same way in either mode.
     */
    private Account mAccount;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_cn);

        initEditText();
        initDefInfo();
    }

    /**
     * Must run after setContentView, since every field is looked up in that layout; ids the layout
     * lacks come back null.
     */
    private void initEditText() {
        mButton = findViewById(R.id.regi_button);
        mName = findViewById(R.id.regi_name);
        mPhone = findViewById(R.id.regi_phone);
        mPassword = findViewById(R.id.regi_password);
        mEmail = findViewById(R.id.regi_email);
        mAccountLayout = findViewById(R.id.regi_account_layout);

        // Starts disabled because all inputs are empty; only updateButtonState turns it on.
        mButton.setEnabled(false);

        List<EditText> names = new ArrayList<>();
        EditText account = null;

        // Without a phone field the layout registers by e-mail
        if (mPhone != null) {
            account = mPhone;
            names.add(mName);
        } else {
            account = mEmail;
            names.add(mFirstName);
            names.add(mLastName);
        }
        // The strategy reads mPhone each time it runs, so it tests the phone pattern when a phone
        // field exists and the e-mail pattern otherwise.
        mAccount = new Account(names, account, new RegexStrategy() {
            @Override
            public boolean isAvailable(String account) {
                return mPhone != null ? RegexUtil.isPhone(account) : RegexUtil.isEmail(account);
            }
        });

        // Null entries are skipped, so no watcher is attached for a name field the layout does not
        // have.
        for (EditText editText : names) {
            if (editText != null) {
                editText.addTextChangedListener(new SpecialTextWatcher(this, editText, RegexUtil.SPECIAL_FORNAME_PATTERN) {
                    @Override
                    public void afterTextChanged(Editable s) {
                        super.afterTextChanged(s);
                        updateButtonState();
                    }
                });
            }
        }


        // The password gets the password pattern of RegexUtil instead of the name pattern, then
        // the button state is rechecked.
        mPassword.addTextChangedListener(new SpecialTextWatcher(this, mPassword, RegexUtil.SPECIAL_FORPWD_PATTERN) {
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                updateButtonState();
            }

        });

        // The account field gets a plain watcher with no pattern, so each edit only refreshes the
        // button state.
        account.addTextChangedListener(new DefTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                updateButtonState();
            }
        });

        // Gaining focus clears the warning background that onStep sets on a bad or taken account.
        account.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mAccountLayout.setBackground(getResources().getDrawable(R.drawable.shape_input));
                }
            }
        });


        // The eye icon switches the password between shown and hidden.
        ClickableImageView eye = findViewById(R.id.regi_clickableimage);
        eye.setOnCheckedChangedListener(new ClickableImageView.OnCheckedChangedListener() {
            @Override
            public void onChanged(boolean isChecked) {
                if (isChecked) {
                    mPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    mPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                // Puts the cursor back at the end of the text after the transformation method
                // changes.
                mPassword.setSelection(mPassword.length());
            }

        });

    }

    /**
     * Prefills the name and phone from a User passed in the "userInfo" extra; without it the
     * fields stay empty.
     */
    private void initDefInfo() {
        User defUser = getIntent().getParcelableExtra("userInfo");
        if (defUser != null) {
            mName.setText(defUser.getName());
            mPhone.setText(defUser.getPhone());
        }
    }

    /**
     * Every edit first resets the account background, so a warning disappears as soon as the user
     * types.
     */
    private void updateButtonState() {
        mAccountLayout.setBackground(getResources().getDrawable(R.drawable.shape_input));

        // Example: the name "Li", a non-empty account and a password one character shorter than
        // Constants.PASSWORD_MIN_LEN leave the button disabled, and one more password character
        // enables it.
        if (mAccount.getName() == null || "".equals(mAccount.getName()) ||
                mAccount.getAccount() == null || "".equals(mAccount.getAccount()) ||
                mPassword.getText() == null || mPassword.getText().length() < Constants.PASSWORD_MIN_LEN) {
            mButton.setEnabled(false);
        } else {
            mButton.setEnabled(true);
        }
    }

    public void onBack(View view) {
        finish();
    }


    /**
     * The format is checked locally first, so the server is asked only about a well-formed
     * account.
     */
    public void onStep(View view) {
        if (!mAccount.isAvailable()) {
            VdsAgent.showToast(Toast.makeText(this, getString(R.string.toast_phone_invalid), Toast.LENGTH_SHORT));
            mAccountLayout.setBackground(getResources().getDrawable(R.drawable.shape_input_warning));
        } else {
            HttpUtils httpUtils = HttpUtils.getInstance();
            httpUtils.userCheck(mAccount.getAccount(), new BaseCallback(this) {
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // A successful userCheck response is read as an account that is already
                    // registered, which blocks sign-up; any other response proceeds.
                    if (response.isSuccessful()) {
                        // The toast and the background change are posted with runOnUiThread, so
                        // they run on the main thread whatever thread delivers the response.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                VdsAgent.showToast(Toast.makeText(RegisterActivity.this, getResources().getString(R.string.toast_account_exist), Toast.LENGTH_SHORT));
                                mAccountLayout.setBackground(getResources().getDrawable(R.drawable.shape_input_warning));
                            }
                        });
                    } else {
                        startGenderActivity();
                    }
                }
            });
        }
    }

    /**
     * Builds on the incoming User when there is one, so fields set by an earlier screen are kept
     * and only the name, password and phone or e-mail are overwritten.
     */
    private void startGenderActivity() {
        Intent intent = new Intent(this, GenderActivity.class);

        User defUser = getIntent().getParcelableExtra("userInfo");
        if (defUser == null) {
            defUser = new User();
        }
        defUser.setName(mAccount.getName());
        defUser.setPassword(mPassword.getText().toString());
        if (mPhone != null) {
            defUser.setPhone(mAccount.getAccount());
        } else {
            defUser.setEmail(mAccount.getAccount());
        }

        // Passed on under the same "userInfo" key this activity reads, so the next screen can keep
        // filling the same object.
        intent.putExtra("userInfo", defUser);

        startActivity(intent);
    }

    /**
     * Toggles the extra options panel, using the arrow's rotation as the only record of whether it
     * is open.
     */
    public void onClickOptions(View v) {
        // v.findViewById searches only the clicked view and its children, so the arrow must sit
        // inside the clicked view.
        ImageView arrow = v.findViewById(R.id.regi_more_image);
        View layout = findViewById(R.id.regi_button_layout);
        int visibility = 0, rotation = 0;
        // A rotation of 0 means closed: the panel is shown and the arrow turns to 180. Any other
        // angle hides the panel and resets the arrow, and INVISIBLE keeps the panel's space in the
        // layout.
        if (0f == arrow.getRotation()) {
            visibility = View.VISIBLE;
            rotation = 180;
        } else {
            visibility = View.INVISIBLE;
            rotation = 0;
        }
        arrow.setRotation(rotation);
        layout.setVisibility(visibility);
    }

    /**
     * Opens the login screen, passing the account typed so far in the "account" extra.
     */
    public void onChangeSign(View v) {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("account", mAccount.getAccount());
        startActivity(intent);
    }


    /**
     * Each policy link opens WebActivity with a title from resources and a fixed page address in
     * the "url" extra.
     */
    public void onPolicyPartOne(View v) {
        Intent intent = new Intent(this, WebActivity.class).putExtra("webTitle", getString(R.string.regi_policy_part_one));
        intent.putExtra("url", "https://www.vendor-cn.example/privacy");
        startActivity(intent);
    }

    public void onPolicyPartTwo(View v) {
        Intent intent = new Intent(this, WebActivity.class).putExtra("webTitle", getString(R.string.regi_policy_part_two));
        intent.putExtra("url", "https://www.vendor-cn.example/term-of-use");
        startActivity(intent);
    }

    private class Account {
        private List<EditText> names;
        private EditText account;
        private RegexStrategy strategy;

        public Account(List<EditText> names, EditText account, RegexStrategy strategy) {
            this.names = names;
            this.account = account;
            this.strategy = strategy;
        }

        public boolean isAvailable() {
            return strategy.isAvailable(getAccount());
        }

        /**
         * Concatenates the text of every name field in list order with no separator. For example,
         * "Ann" and "Lee" give "AnnLee"; with one field, the result is that field's text.
         */
        public String getName(){
            String name="";
            for (EditText editText:names){
                name+=editText.getText().toString();
            }
            return name;
        }

        public String getAccount() {
            return account.getText().toString();
        }

    }

    /**
     * Decides whether an account string has a valid format for the current mode.
     */
    private interface RegexStrategy {
        boolean isAvailable(String account);
    }
}
