/*
 * Shared phone-entry screen built on the change-password layout. It hides the second field,
 * retitles the toolbar and button, and checks the number with RegexUtil before passing it on.
 * Subclasses supply the title and decide what to do with a valid number.
 */
package cn.allenex.naptime.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.allenex.naptime.R;
import cn.allenex.naptime.utils.RegexUtil;

import com.growingio.android.sdk.agent.VdsAgent;

public abstract class BindPhoneBaseActivity extends BaseToolbarActivity {

    private EditText mPhone;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changepassword);
        initToolBar();
        initViews();
    }

    /**
     * Called from onCreate through initToolBar, before initViews runs.
     */
    abstract protected String getToolBarTitle();

    private void initToolBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getToolBarTitle());
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    private void initViews() {
        mPhone = findViewById(R.id.eidt_one);
        mPhone.setInputType(InputType.TYPE_CLASS_PHONE);
        // The layout's second field and its label are hidden because only one number is asked for.
        findViewById(R.id.eidt_two_description).setVisibility(View.GONE);
        findViewById(R.id.eidt_two).setVisibility(View.GONE);
        TextView description = findViewById(R.id.eidt_one_description);
        description.setText(getString(R.string.bind_description));
        Button button = findViewById(R.id.comm_button);
        button.setText(getString(R.string.sign_next));
    }

    private boolean isAccountAvailable() {
        return RegexUtil.isPhone(mPhone.getText().toString());
    }


    /**
     * An invalid number only shows a toast. A valid one is read from the field again and passed to
     * onClick along with the clicked view.
     */
    public void onStep(View view) {
        if (!isAccountAvailable()) {
            VdsAgent.showToast(Toast.makeText(this, getString(R.string.toast_account_invalid), Toast.LENGTH_SHORT));
        } else {
            onClick(mPhone.getText().toString(), view);
        }
    }

    /**
     * Only receives numbers that passed RegexUtil.isPhone.
     */
    abstract protected void onClick(String phone, View view);

}
