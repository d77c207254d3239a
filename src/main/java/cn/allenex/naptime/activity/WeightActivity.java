/*
 * Registration step that reads the user's weight from a WeightScale view, shows it in kilograms
 * with a pound equivalent, and stores it in the User passed as the "userInfo" extra before moving
 * on to BirthActivity.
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
import cn.allenex.naptime.view.WeightScale;

import java.text.DecimalFormat;

public class WeightActivity extends BaseActivity {

    private TextView mValue;
    private TextView mValueEg;
    private WeightScale mWeightScale;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weight);

        setHeader();
        mWeightScale = findViewById(R.id.weight_scale);
        mValue = findViewById(R.id.weight_value);
        mValueEg = findViewById(R.id.weight_value_eg);

        mWeightScale.setWeightListener(new WeightScale.WeightListener() {
            @Override
            public void onChange(int value) {
                mValue.setText(String.valueOf(value));
                // Example: a value of 70 gives 154.0, shown as "(154.0" plus the imperial unit and
                // ")".
                float weightlb = value * 2.2f;
                mValueEg.setText("("+new DecimalFormat("##0.0").format(weightlb)+getString(R.string.comm_weight_unit_eg)+")");
            }
        });
    }

    private void setHeader(){
        ((TextView) findViewById(R.id.sign_header_text)).setText(R.string.regi_question_weight);
    }

    @Override
    protected void onResume() {
        super.onResume();

        User user = getIntent().getParcelableExtra("userInfo");
        if(user != null) {
            float weight = user.getWeight();
            // 未设置体重时默认显示60
            if(0 == weight)
                weight = Constants.WEIGHT_DEF;
            // The scale moves smoothly to the stored weight, cut to an int; without a "userInfo"
            // extra the scale keeps its own starting state.
            mWeightScale.setValueSmooth((int)weight);
            mWeightScale.startSwing();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        User user = getIntent().getParcelableExtra("userInfo");
        if(user != null) {
            // The weight is parsed back from mValue, which must hold the integer last written by
            // the scale listener, and narrowed to short.
            int weight = Integer.valueOf(mValue.getText().toString());
            user.setWeight((short) weight);
        }
    }

    public void onStep(View view){
        Intent intent = new Intent(this,BirthActivity.class);
        User user = getIntent().getParcelableExtra("userInfo");
        int weight = Integer.valueOf(mValue.getText().toString());
        // Assumes the "userInfo" extra is present, since user is used with no null check.
        user.setWeight((short) weight);
        intent.putExtra("userInfo",user);

        startActivity(intent);
    }

    public void onBack(View view){
        finish();
    }
}
