/*
 * Lets the user pick a region, China or world, by pressing one of two images, then sends them to
 * the matching registration screen. A press on either image runs onChangeLocation, which swaps the
 * checked and unchecked artwork, records "cn" or "us" in mServer and enables the location button.
 * onStep stores that code in SettingManager and starts RegisterActivity for "cn" and
 * RegisterUsActivity for anything else.
 */
package cn.allenex.naptime.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import cn.allenex.naptime.R;
import cn.allenex.naptime.setting.SettingManager;

public class LocationActivity extends AppCompatActivity {

    private ImageView mChina;
    private ImageView mWorld;
    /**
     * Empty until a region image is pressed; onStep treats any value other than "cn", including
     * this empty default, as the world choice.
     */
    private String mServer = "";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);
        setHeader();
        initViews();
    }

    private void setHeader() {
        ImageView back = findViewById(R.id.sign_header_image);
        back.setImageResource(R.mipmap.ic_close);
    }

    private void initViews() {
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Selection fires on the press itself, not on release; returning true consumes
                // every touch event, so the images get no other touch handling.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    onChangeLocation(v);
                }
                return true;
            }
        };
        mChina = findViewById(R.id.location_china);
        mWorld = findViewById(R.id.location_world);
        mChina.setOnTouchListener(touchListener);
        mWorld.setOnTouchListener(touchListener);
    }

    public void onChangeLocation(View view) {
        findViewById(R.id.location_button).setEnabled(true);
        // Ids other than the two images fall through with no change to mServer, though the button
        // above has already been enabled.
        switch (view.getId()) {
            case R.id.location_china:
                mChina.setImageResource(R.mipmap.ic_china_checked);
                mWorld.setImageResource(R.mipmap.ic_world_unchecked);
                mServer = "cn";
                break;
            case R.id.location_world:
                mChina.setImageResource(R.mipmap.ic_china_unchecked);
                mWorld.setImageResource(R.mipmap.ic_world_checked);
                mServer = "us";
                break;
        }
    }

    public void onStep(View view) {
        SettingManager.getInstance().setServerName(mServer);
        if (mServer.equals("cn")) {
            startActivity(new Intent(this, RegisterActivity.class));
        } else {
            startActivity(new Intent(this, RegisterUsActivity.class));
        }
    }

    public void onBack(View view) {
        finish();
    }

}
