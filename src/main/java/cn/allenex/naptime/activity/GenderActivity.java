/*
 * Registration step that asks for the user's gender. Three touchable choices behave as one
 * single-select group through a shared handler, and the chosen code is written into the "userInfo"
 * User from the launching intent, which is then passed on to HeightActivity. onCreate must run
 * initViews before initDefInfo, because restoring an earlier answer restyles views that initViews
 * looks up. The next button stays disabled until a choice is made, either by touch or restored
 * from the intent.
 */
package cn.allenex.naptime.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.allenex.naptime.Constants.Constants;
import cn.allenex.naptime.R;
import cn.allenex.naptime.model.User;

public class GenderActivity extends BaseActivity {

    private ImageView mFemale;
    private ImageView mMale;
    private View mAlien;
    private ImageView mAlienImage;
    private TextView mAlienText;

    private Button mButton;

    /**
     * Holds the selected gender code. It stays Constants.GENDER_IDEL until onChangeGender runs,
     * and startHeightActivity stores it as a decimal string.
     */
    private int mGender = Constants.GENDER_IDEL;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gender);

        setHeader();
        initViews();
        initDefInfo();

    }

    private void setHeader() {
        ((TextView)findViewById(R.id.sign_header_text)).setText(R.string.regi_question_gender);
    }

    private void initViews() {
        // One listener serves all three choices. It selects on ACTION_DOWN, so a choice reacts as
        // soon as it is pressed, and it returns true for every action, consuming the whole
        // gesture.
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        onChangeGender(v);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_MOVE:
                        break;
                }
                return true;
            }
        };
        mFemale = findViewById(R.id.gender_female);
        mMale = findViewById(R.id.gender_male);
        mAlien = (findViewById(R.id.gender_alien));
        mAlienImage = mAlien.findViewById(R.id.gender_alien_image);
        mAlienText = mAlien.findViewById(R.id.gender_alien_text);

        mButton = findViewById(R.id.gender_button);
        // Only onChangeGender enables this, so a choice is needed before the button becomes
        // usable.
        mButton.setEnabled(false);

        mFemale.setOnTouchListener(touchListener);
        mMale.setOnTouchListener(touchListener);
        mAlien.setOnTouchListener(touchListener);
    }

    private void initDefInfo(){
        // Restores an earlier answer when the user comes back to this step. The gender is stored
        // as the decimal string of a Constants code, so Integer.valueOf reverses what
        // startHeightActivity wrote. A null or empty value, or a number that matches none of the
        // three cases, leaves everything unselected and the button disabled.
        User userInfo = this.getIntent().getParcelableExtra("userInfo");
        if (userInfo!=null){
            String gender = userInfo.getGender();
            if (gender!=null && !gender.equals("")){
                switch (Integer.valueOf(gender)){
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
    }

    public void onChangeGender(View view){
        // Resetting every choice first leaves at most one styled as checked. The alien choice
        // needs three resets because its frame, image and text are styled separately.
        resetGender();
        switch (view.getId()){
            case R.id.gender_female:
                mFemale.setImageResource(R.mipmap.ic_female_checked);
                mGender = Constants.GENDER_FEMALE;
                break;
            case R.id.gender_male:
                mMale.setImageResource(R.mipmap.ic_male_checked);
                mGender = Constants.GENDER_MALE;
                break;
            case R.id.gender_alien:
                mAlien.setBackgroundResource(R.drawable.shape_alien_checked);
                mAlienImage.setImageResource(R.mipmap.ic_alien_checked);
                mAlienText.setTextColor(getResources().getColor(R.color.colorButtonText));
                mGender = Constants.GENDER_ALIEN;
                break;
        }
        mButton.setEnabled(true);
    }

    private void resetGender(){
        mFemale.setImageResource(R.mipmap.ic_female);
        mMale.setImageResource(R.mipmap.ic_male);
        mAlien.setBackgroundResource(R.drawable.shape_alien);
        mAlienImage.setImageResource(R.mipmap.ic_alien);
        mAlienText.setTextColor(getResources().getColor(R.color.colorTextSecondary));
    }

    public void onStep(View view) {
        startHeightActivity();
    }

    private void startHeightActivity() {
        Intent intent = new Intent(this,HeightActivity.class);
        // The User is read from this activity's intent again, updated and passed on under the same
        // "userInfo" key, so later steps receive the earlier answers along with this one.
        User userInfo = this.getIntent().getParcelableExtra("userInfo");
        userInfo.setGender(String.valueOf(mGender));
        intent.putExtra("userInfo", userInfo);
        startActivity(intent);
    }

    public void onBack(View view) {
        finish();
    }

}
