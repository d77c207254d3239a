package cn.allenex.naptime.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import cn.allenex.naptime.utils.ActivityManager;

/**
 * Base of the sign-in and register screens. Each one stays in ActivityManager while it exists, so
 * that finishActivitysExcept can close them all once the user is in.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityManager.getInstance().add(this);
    }

    @Override
    protected void onDestroy() {
        ActivityManager.getInstance().remove(this);
        super.onDestroy();
    }
}
