/*
 * Lets the user pick one of three gender options and, when the base class calls onChange, saves
 * the choice through UserDao.updateUser. onCreate inflates the layout first, then sets up the
 * toolbar, then finds the option views, then preselects from the "userInfo" intent extra;
 * preselection must come last because it uses the view fields. Every selection, from a touch or
 * from the extra, goes through onChangeGender, which resets all options and then highlights one
 * and records its constant in mGender.
 */
package cn.allenex.naptime.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.allenex.naptime.Constants.Constants;
import cn.allenex.naptime.R;
import cn.allenex.naptime.model.User;
import cn.allenex.naptime.persistence.UserDao;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

public class ChangeGenderAcivity extends ChangeUserInfoActivity {

    private ImageView mFemale;
    private ImageView mMale;
    private View mAlien;
    private ImageView mAlienImage;
    private TextView mAlienText;

    /**
     * Stays at the unselected constant until onChangeGender matches a view.
     */
    private int mGender = Constants.GENDER_IDEL;// 3表示未选择

    /**
     * Reports the menu event to VdsAgent, lets the superclass handle it, then reports and returns
     * the superclass result unchanged.
     */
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
        setContentView(R.layout.activity_changegender);
        initToolBar();
        initViews();
        initDefInfo();
    }

    private void initToolBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.gender_title));// 设置title
        toolbar.setNavigationIcon(R.mipmap.ic_toast_fail);// 设置导航按钮
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // 让导航按钮显示出来
    }

    /**
     * Sends only the gender, as a decimal string, on an otherwise empty User; with no selection
     * the unselected constant is written.
     */
    @Override
    protected void onChange() {
        User user = new User();
        user.setGender(mGender + "");
        new UserDao(this).updateUser(user);
    }

    private void initViews() {
        // One listener serves all three options. It acts on ACTION_DOWN, so the choice changes on
        // press, and it returns true for every event so the view consumes the whole gesture.
        View.OnTouchListener onTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    //按下
                    onChangeGender(v);
                }
                return true;
            }
        };
        mFemale = findViewById(R.id.gender_female);
        mMale = findViewById(R.id.gender_male);
        mAlien = findViewById(R.id.gender_alien);
        // The alien option is a container, so its image and label are found inside it and restyled
        // separately.
        mAlienImage = mAlien.findViewById(R.id.gender_alien_image);
        mAlienText = mAlien.findViewById(R.id.gender_alien_text);
        mFemale.setOnTouchListener(onTouchListener);
        mMale.setOnTouchListener(onTouchListener);
        mAlien.setOnTouchListener(onTouchListener);

    }

    private void initDefInfo() {
        User user = getIntent().getParcelableExtra("userInfo");
        String gender = user.getGender();
        // Null or empty leaves nothing chosen, as does a number matching none of the three cases;
        // a non-numeric string makes Integer.valueOf throw NumberFormatException.
        if (gender != null && !gender.equals("")) {
            switch (Integer.valueOf(gender)) {
                case Constants.GENDER_FEMALE:
                    onChangeGender(mFemale);
                    break;
                case Constants.GENDER_MALE:
                    onChangeGender(mMale);
                    break;
                case Constants.GENDER_ALIEN:
                    onChangeGender(mAlien);
                    break;
            }
        }
    }

    /**
     * Dispatches on view id, so the touch listener and initDefInfo share it; an id outside the
     * three cases leaves every option reset and mGender unchanged.
     */
    public void onChangeGender(View view) {
        resetGender();
        switch (view.getId()) {
            case R.id.gender_female:
                mFemale.setImageResource(R.mipmap.ic_female_checked);
                mGender = Constants.GENDER_FEMALE;// 0表示女生
                break;
            case R.id.gender_male:
                mMale.setImageResource(R.mipmap.ic_male_checked);
                mGender = Constants.GENDER_MALE;// 1表示男生
                break;
            case R.id.gender_alien:
                mAlien.setBackgroundResource(R.drawable.shape_alien_checked);
                mAlienImage.setImageResource(R.mipmap.ic_alien_checked);
                mAlienText.setTextColor(getResources().getColor(R.color.colorButtonText));
                mGender = Constants.GENDER_ALIEN;// 2表示外星人
                break;
        }
    }

    /**
     * Restores every option's unchecked look so that at most one appears checked.
     */
    private void resetGender() {
        mFemale.setImageResource(R.mipmap.ic_female);
        mMale.setImageResource(R.mipmap.ic_male);
        mAlien.setBackgroundResource(R.drawable.shape_alien);
        mAlienImage.setImageResource(R.mipmap.ic_alien);
        mAlienText.setTextColor(getResources().getColor(R.color.colorTextSecondary));
    }

}
