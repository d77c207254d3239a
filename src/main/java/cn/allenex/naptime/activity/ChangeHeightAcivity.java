/*
 * Shows a HeightRuler and mirrors its value in centimetres plus a feet conversion, then saves the
 * displayed centimetres through UserDao when the base class calls onChange. The ruler is
 * positioned in onWindowFocusChanged from the "userInfo" intent extra, and onPause writes the
 * shown value back onto that extra's User. The ruler listener and the focus handler set mValue's
 * text, and onPause and onChange read the height from it.
 */
package cn.allenex.naptime.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import cn.allenex.naptime.Constants.Constants;
import cn.allenex.naptime.R;
import cn.allenex.naptime.model.User;
import cn.allenex.naptime.persistence.UserDao;
import cn.allenex.naptime.view.HeightRuler;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.text.DecimalFormat;

public class ChangeHeightAcivity extends ChangeUserInfoActivity {

    private HeightRuler mHeightRuler;
    private TextView mValue;
    private TextView mValueEg;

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
        setContentView(R.layout.activity_changeheight);
        initToolBar();
        initViews();
    }

    private void initToolBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.height_title));// 设置title
        toolbar.setNavigationIcon(R.mipmap.ic_toast_fail);// 设置导航按钮
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // 让导航按钮显示出来
    }

    private void initViews() {
        mHeightRuler = findViewById(R.id.height_ruler);
        mValue = findViewById(R.id.height_value);
        mValueEg = findViewById(R.id.height_value_eg);
        mHeightRuler.setHeightListener(new HeightRuler.HeightListener() {
            @Override
            public void onChange(int value) {
                mValue.setText(String.valueOf(value));
                setHeightFt(value);
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            User user = getIntent().getParcelableExtra("userInfo");
            int height = user.getHeight();
            // A height of 0 means none is set; female gets the female default and every other
            // gender value, alien included, gets the male default.
            if (height == 0) {
                int gender = Integer.valueOf(user.getGender());
                if (gender == Constants.GENDER_FEMALE) {
                    height = Constants.HEIGHT_FEMALE_DEF;// 设置女生默认身高
                } else {
                    height = Constants.HEIGHT_MALE_DEF;// 设置男生默认身高
                }
            }
            // This runs on each focus gain, so the ruler is repositioned to the extra's height
            // whenever the window regains focus, not only on first display.
            mHeightRuler.setValueTo(height);
            mValue.setText(String.valueOf(height));
            setHeightFt(height);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        User user = getIntent().getParcelableExtra("userInfo");
        // Parses the displayed text; the short cast keeps only the low 16 bits, exact for any
        // realistic height.
        int height = Integer.valueOf(mValue.getText().toString());
        user.setHeight((short) height);
    }

    @Override
    protected void onChange() {
        User user = new User();
        user.setHeight(Short.valueOf(mValue.getText().toString()));
        new UserDao(this).updateUser(user);
    }

    /**
     * Example: 170 cm gives 170 × 0.0328 = 5.576, which ##0.00 formats as 5.58, shown as "(5.58"
     * plus the unit string and ")".
     */
    private void setHeightFt(int height) {
        //厘米和英尺转换（1厘米=0.0328英尺）
        float heightFt = height * 0.0328f;
        mValueEg.setText("(" + new DecimalFormat("##0.00").format(heightFt) + getString(R.string.comm_height_unit_eg) + ")");
    }

}
