/*
 * Edits the user's name: initViews fills the EditText from the "userInfo" intent extra and places
 * the cursor at the end, and onChange, called by the base class, sends the current text on a fresh
 * User through UserDao.updateUser.
 */
package cn.allenex.naptime.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.EditText;

import cn.allenex.naptime.R;
import cn.allenex.naptime.model.User;
import cn.allenex.naptime.persistence.UserDao;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

public class ChangeNameActivity extends ChangeUserInfoActivity {

    private EditText mName;

    @Override
    @Instrumented
    public boolean onOptionsItemSelected(MenuItem item) {
        VdsAgent.onOptionsItemSelected(this, item);
        boolean handled = super.onOptionsItemSelected(item);
        VdsAgent.handleClickResult(Boolean.valueOf(handled));
        return handled;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changename);
        initToolBar();
        initViews();
    }

    private void initToolBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.name_title));// 设置title
        toolbar.setNavigationIcon(R.mipmap.ic_toast_fail);// 设置导航按钮
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // 让导航按钮显示出来
    }

    private void initViews() {
        mName = findViewById(R.id.name_edit);
        User user = getIntent().getParcelableExtra("userInfo");
        // Without the extra the field keeps whatever text the layout gives it.
        if (user != null) {
            mName.setText(user.getName());
            mName.setSelection(mName.length());// 设置光标在文字的最后方
        }
    }

    @Override
    protected void onChange() {
        User user = new User();
        // The text is sent unchecked, so an empty field saves an empty name.
        user.setName(mName.getText().toString());
        new UserDao(this).updateUser(user);
    }

}
