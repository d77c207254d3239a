/*
 * Profile screen for changing the birth year and month, with the same two-ruler setup as
 * registration, built on ChangeUserInfoActivity. The rulers start from the birth date of the
 * userInfo extra, and onChange saves a new User that carries only the chosen birth through
 * UserDao.updateUser.
 */
package cn.allenex.naptime.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import cn.allenex.naptime.Constants.Constants;
import cn.allenex.naptime.R;
import cn.allenex.naptime.model.User;
import cn.allenex.naptime.persistence.UserDao;
import cn.allenex.naptime.view.TimeRuler;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.Calendar;
import java.util.Date;

public class ChangeBirthAcivity extends ChangeUserInfoActivity {
    private TimeRuler mYear;
    private TimeRuler mMonth;

    @Override
    @Instrumented
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only wraps the parent's handling with VdsAgent reporting.
        VdsAgent.onOptionsItemSelected(this, item);
        boolean handled = super.onOptionsItemSelected(item);
        VdsAgent.handleClickResult(new Boolean(handled));
        return handled;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changebirth);
        initToolBar();
        initViews();
    }

    private void initToolBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.birth_title));
        // A custom icon replaces the default up arrow. The home click still reaches the parent's
        // onOptionsItemSelected.
        toolbar.setNavigationIcon(R.mipmap.ic_toast_fail);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
    }
    private void initViews() {
        mYear = findViewById(R.id.time_year);
        mMonth = findViewById(R.id.time_month);
    }

    @Override
    protected void onPause() {
        super.onPause();
        User user = getIntent().getParcelableExtra("userInfo");
        user.setBirth(mYear.getValue(), mMonth.getValue());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus) {
            User user = getIntent().getParcelableExtra("userInfo");
            Date birth = user.getBirth();
            int year = Constants.BIRTH_YEAR_DEF;
            int month = 5;
            if(null != birth) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(birth);
                year = calendar.get(Calendar.YEAR);
                month = calendar.get(Calendar.MONTH);
            }
            mYear.setValueTo(year);
            // The month ruler runs 1 to 12 while Calendar.MONTH runs 0 to 11, hence the +1. The
            // default month 5 shows as 6.
            mMonth.setValueTo(month + 1);
        }
    }

    @Override
    protected void onChange() {
        // The User passed to updateUser holds only the birth values from the rulers, not the User
        // from the extra.
        User user = new User();
        user.setBirth(mYear.getValue(), mMonth.getValue());
        new UserDao(this).updateUser(user);
    }
}
