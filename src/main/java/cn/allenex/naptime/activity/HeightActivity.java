/*
 * Registration step for height. A HeightRuler picks the value, a text view shows the number, and a
 * second view shows a converted figure. On moving on, the number is stored in the "userInfo" User
 * from the intent and passed to WeightActivity. The saved value is parsed from mValue's text,
 * which only the ruler listener sets.
 */
package cn.allenex.naptime.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import cn.allenex.naptime.Constants.Constants;
import cn.allenex.naptime.R;
import cn.allenex.naptime.model.User;
import cn.allenex.naptime.view.HeightRuler;

import java.text.DecimalFormat;

public class HeightActivity extends BaseActivity {

    private HeightRuler mHeightRuler;
    private TextView mValueEg;
    private TextView mValue;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_height);

        setHeader();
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

    private void setHeader() {
        ((TextView)findViewById(R.id.sign_header_text)).setText(R.string.regi_question_height);
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // This runs on every gain of window focus, not only the first, and each time moves the
        // ruler back to the height in the intent's User. A height of 0 means none was entered yet,
        // so a default for the stored gender code is used; any code other than female or male gets
        // the alien default.
        if (hasFocus){
            User userInfo = this.getIntent().getParcelableExtra("userInfo");
            if (userInfo!=null){
                int height = userInfo.getHeight();
                if(height==0){
                    int gender = Integer.valueOf(userInfo.getGender());
                    if (gender == Constants.GENDER_FEMALE){
                        height = Constants.HEIGHT_FEMALE_DEF;
                    }else if (Constants.GENDER_MALE == gender){
                         height = Constants.HEIGHT_MALE_DEF;
                    }else{
                         height = Constants.HEIGHT_ALIEN_DEF;
                    }
                }
                mHeightRuler.setValueTo(height);
                setHeightFt(height);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        User userInfo = this.getIntent().getParcelableExtra("userInfo");
        // The height is parsed from the displayed text rather than read from the ruler, then
        // narrowed to short for User.setHeight.
        int height = Integer.valueOf(mValue.getText().toString());
        userInfo.setHeight((short) height);
    }

    public void onStep(View view) {
        Intent intent = new Intent(this, WeightActivity.class);
        User userInfo = this.getIntent().getParcelableExtra("userInfo");
        int height = Integer.valueOf(mValue.getText().toString());
        userInfo.setHeight((short) height);
        intent.putExtra("userInfo", userInfo);
        startActivity(intent);
    }

    public void onBack(View view) {
        finish();
    }
    private void setHeightFt(int height){
        // Example: 170 gives 5.576, which DecimalFormat "##0.00" shows as 5.58. The pattern always
        // prints two decimals and at least one integer digit.
        float ft = height*0.0328f;
        mValueEg.setText("("+new DecimalFormat("##0.00").format(ft)+getString(R.string.comm_height_unit_eg)+")");
    }


}
